package com.lantavel.hype.drivers.classic.server;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

/**
 * Tells the listener the accept loop ended without an error, as after shutdown(); the listener
 * drops this server and reports the stop.
 */
final class ServerStoppedRunnable implements Runnable {
    private RfcommServerThread server;
    
    ServerStoppedRunnable(RfcommServerThread server) {
        this.server = server;
    }
    
    /**
     * Unlike ServerErrorRunnable, no socket is closed here; the listener is only told of the stop.
     */
    @Override
    public final void run() {
        LogLevel logLevel = LogLevel.LevelInfo;
        Object placeholder = null;
        LogLayer logLayer = LogLayer.LayerDrivers;
        ((RfcommServerListener) this.server.listener.get()).onServerStopped();
    }
}
