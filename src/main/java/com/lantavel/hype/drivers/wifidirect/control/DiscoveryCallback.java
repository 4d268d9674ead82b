/*
 * Receives the lifecycle events and found networks that WifiDirectDiscovery reports, and is held
 * weakly by it.
 */
package com.lantavel.hype.drivers.wifidirect.control;

import com.lantavel.hype.Error;
import com.lantavel.hype.drivers.wifi.WifiNetwork;

public interface DiscoveryCallback {
    void onDiscovererStarted();

    void onDiscovererFailed();

    void onDiscovererStopped(Error error);

    void onDeviceFound(WifiNetwork network);

    void onRetriesExhausted();
}
