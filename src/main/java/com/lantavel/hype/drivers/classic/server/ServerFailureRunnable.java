/*
 * Reports that RfcommServerThread could not open its listening socket, passing the error to the
 * listener's onServerFailedStarting on the BluetoothClassic executor; run() then ends without a
 * start report.
 */
package com.lantavel.hype.drivers.classic.server;

import com.lantavel.hype.Error;
import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

final class ServerFailureRunnable implements Runnable {
    private Error error;
    private RfcommServerThread server;
    
    ServerFailureRunnable(RfcommServerThread server, Error error) {
        this.server = server;
        this.error = error;
    }
    
    @Override
    public final void run() {
        LogLevel logLevel = LogLevel.LevelInfo;
        Object placeholder = null;
        LogLayer logLayer = LogLayer.LayerDrivers;
        ((RfcommServerListener) this.server.listener.get()).onServerFailedStarting(this.error);
    }
}
