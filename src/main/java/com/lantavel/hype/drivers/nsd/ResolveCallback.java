/*
 * Receives resolve outcomes from ResolveForwarder's tasks; ResolveTask gives it the NsdBrowser.
 */
package com.lantavel.hype.drivers.nsd;

import android.net.nsd.NsdServiceInfo;

interface ResolveCallback {
    void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode);
    void onServiceResolved(NsdServiceInfo serviceInfo);
}
