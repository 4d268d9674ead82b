package com.lantavel.hype.drivers.BluetoothCommons;

import com.lantavel.hype.drivers.AvailabilityListener;
import com.lantavel.hype.drivers.net.WifiP2pSocketListener;

/**
 * Combines availability callbacks with the WifiP2pSocketListener callbacks.
 */
public interface BluetoothStateListener extends WifiP2pSocketListener, AvailabilityListener {
}
