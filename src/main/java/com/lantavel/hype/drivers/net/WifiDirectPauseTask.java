package com.lantavel.hype.drivers.net;

import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateListener;

import java.util.ArrayList;

/**
 * Runs when a network comes up: pauses every registered Wi-Fi Direct listener (the advertiser
 * and browser) through onSocketPaused, which resets a browser's connection state and keeps a
 * group it has joined; onUnavailable would leave that group.
 */
final class WifiDirectPauseTask implements Runnable {
    private WifiP2pMonitor monitor;

    WifiDirectPauseTask(WifiP2pMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Same per-listener call as WifiDirectResetTask; the two differ only in how the monitor is
     * reached.
     */
    @Override
    public final void run() {
        // Iterates over a copy, so listeners added while a pause is running do not cause a
        // concurrent modification error.
        for (BluetoothStateListener listener : new ArrayList<BluetoothStateListener>(this.monitor.getWifiDirectListeners())) {
            listener.onSocketPaused();
        }
    }
}
