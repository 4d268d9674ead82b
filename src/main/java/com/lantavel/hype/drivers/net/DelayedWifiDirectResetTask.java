package com.lantavel.hype.drivers.net;

import static com.lantavel.hype.drivers.GattServiceHelper.getSingleThreadExecutor;

import com.lantavel.hype.TransportType;

/**
 * Runs on the scheduled executor and hands the reset off to single-thread executor 4, keeping it
 * in order with other Wi-Fi Direct tasks.
 */
final class DelayedWifiDirectResetTask implements Runnable {
    /**
     * Package-visible so the WifiDirectResetTask posted below can reach the monitor's listeners.
     */
    final WifiP2pMonitor monitor;

    DelayedWifiDirectResetTask(WifiP2pMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        // Nothing runs on the scheduled thread but this hand-off.
        getSingleThreadExecutor(TransportType.WifiDirect).execute(new WifiDirectResetTask(this));
    }
}
