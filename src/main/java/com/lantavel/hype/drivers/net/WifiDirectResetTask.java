package com.lantavel.hype.drivers.net;

import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateListener;

import java.util.ArrayList;

/**
 * Resets every Wi-Fi Direct listener of the monitor that the delayed reset task holds, through
 * onSocketPaused (which resets a browser's connection state).
 */
final class WifiDirectResetTask implements Runnable {
    private DelayedWifiDirectResetTask task;

    /**
     * Uses the monitor the delayed task was built with.
     */
    WifiDirectResetTask(DelayedWifiDirectResetTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // Iterates over a copy, so listeners added during a reset do not cause a concurrent
        // modification error.
        for (BluetoothStateListener listener : new ArrayList<BluetoothStateListener>(this.task.monitor.getWifiDirectListeners())) {
            // Listeners removed after the copy was taken still get onSocketPaused in this pass.
            listener.onSocketPaused();
        }
    }
}
