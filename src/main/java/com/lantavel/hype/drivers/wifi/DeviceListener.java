package com.lantavel.hype.drivers.wifi;

import android.net.wifi.p2p.WifiP2pDevice;

/**
 * Receives the WifiDirectReceiver's start and stop notices and this device's updates.
 */
public interface DeviceListener {
    /**
     * Can fire repeatedly: start on a Running receiver sends it again.
     */
    void onStarted();

    void onStopped();

    void onThisDeviceChanged(WifiP2pDevice device);
}
