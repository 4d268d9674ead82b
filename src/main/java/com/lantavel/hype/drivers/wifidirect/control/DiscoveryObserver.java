/*
 * Receives scanner start, scanner stop and local device changes relayed by
 * WifiDirectDiscoveryDriver.
 */
package com.lantavel.hype.drivers.wifidirect.control;

import android.net.wifi.p2p.WifiP2pDevice;

public interface DiscoveryObserver {
    void onScannerStarted();

    void onScannerStopped();

    void onThisDeviceChanged(WifiP2pDevice device);
}
