/*
 * Handles an accept failure on the BluetoothClassic executor: it closes the server socket, then
 * reports the error to the listener through onServerError.
 */
package com.lantavel.hype.drivers.classic.server;

import com.lantavel.hype.Error;
import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

import java.io.IOException;

final class ServerErrorRunnable implements Runnable {
    private Error error;
    private RfcommServerThread server;
    
    ServerErrorRunnable(RfcommServerThread server, Error error) {
        this.server = server;
        this.error = error;
    }
    
    @Override
    public final void run() {
        try {
            // Posted only after accept() failed on the socket, so getServerSocket() returns that
            // socket.
            this.server.getServerSocket().close();
        } catch (IOException e) {
            // A failed close is only printed; the listener is still told of the original error.
            IOException exception = e;
            e.printStackTrace();
        } 


        LogLevel logLevel = LogLevel.LevelInfo;
        Object placeholder = null;
        LogLayer logLayer = LogLayer.LayerDrivers;
        ((RfcommServerListener) this.server.listener.get()).onServerError(this.error);
    }
}
