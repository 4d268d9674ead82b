package com.lantavel.hype.drivers.nsd;

import android.net.nsd.NsdServiceInfo;

/**
 * Receives registration outcomes from RegistrationForwarder's tasks; unlike NsdManager's listener,
 * the failure methods carry no error code.
 */
interface RegistrationCallback {
    void onRegistrationFailed(NsdServiceInfo serviceInfo);
    void onUnregistrationFailed(NsdServiceInfo serviceInfo);
    void onServiceRegistered(NsdServiceInfo serviceInfo);
    void onServiceUnregistered(NsdServiceInfo serviceInfo);
}
