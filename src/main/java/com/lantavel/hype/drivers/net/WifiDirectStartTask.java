/*
 * Queued by the monitor's onStarted on the Wi-Fi Direct executor when the receiver sees that Wi-Fi
 * is on.
 */
package com.lantavel.hype.drivers.net;

import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateListener;

import java.util.ArrayList;

/**
 * Starts every registered Wi-Fi Direct listener.
 */
final class WifiDirectStartTask implements Runnable {
    private WifiP2pMonitor monitor;

    WifiDirectStartTask(WifiP2pMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        // Copying the list first keeps the loop valid if listeners are added while it runs.
        for (BluetoothStateListener listener : new ArrayList<BluetoothStateListener>(this.monitor.getWifiDirectListeners())) {
            listener.onAvailable();
        }
    }
}
