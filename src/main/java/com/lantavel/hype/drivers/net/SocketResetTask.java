package com.lantavel.hype.drivers.net;

import com.lantavel.hype.drivers.nsd.DiscoveryControl;

import java.util.ArrayList;

/**
 * Resets every registered socket listener by telling it Wi-Fi is unavailable.
 */
final class SocketResetTask implements Runnable {
    private WifiP2pMonitor monitor;

    SocketResetTask(WifiP2pMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        // Iterates over a copy, so listeners added during the loop do not cause a concurrent
        // modification error.
        for (DiscoveryControl listener : new ArrayList<DiscoveryControl>(this.monitor.getSocketListeners())) {
            listener.onUnavailable();
        }
    }
}
