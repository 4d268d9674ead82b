/*
 * Queued by WifiP2pMonitor.restartSocketListeners on the network service discovery executor; calls
 * requestRestart on each socket listener.
 */
package com.lantavel.hype.drivers.net;

import com.lantavel.hype.drivers.nsd.DiscoveryControl;

import java.util.ArrayList;

/**
 * Asks every registered socket listener to restart.
 */
final class SocketRestartTask implements Runnable {
    private WifiP2pMonitor monitor;

    SocketRestartTask(WifiP2pMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        // Walks a copy, so listeners may register or unregister during requestRestart without
        // breaking the loop.
        for (DiscoveryControl listener : new ArrayList<DiscoveryControl>(this.monitor.getSocketListeners())) {
            listener.requestRestart();
        }
    }
}
