/*
 * Callback through which the Wi-Fi Direct browser reports whether connecting-phase scanning is
 * active.
 */
package com.lantavel.hype.drivers.wifi;

interface WifiAdapterListener {
    void setScanning(boolean scanning);
}
