package com.lantavel.hype.drivers.BluetoothCommons;

import com.lantavel.hype.drivers.AvailabilityListener;
import com.lantavel.hype.drivers.net.WifiP2pSocketListener;

/**
 * Combines availability callbacks with the WifiP2pSocketListener callbacks.
 */
public interface BluetoothStateListener extends WifiP2pSocketListener, AvailabilityListener {
    // Bluetooth and BLE listeners get no socket events: these do nothing unless a listener overrides them.
    default void onSocketPaused() {}

    default void onSocketResumed() {}
}
