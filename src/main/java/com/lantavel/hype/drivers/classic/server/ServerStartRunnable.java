/*
 * Tells the server's listener, on the BluetoothClassic executor, that the accept loop has begun.
 */
package com.lantavel.hype.drivers.classic.server;

final class ServerStartRunnable implements Runnable {
    private RfcommServerThread server;
    
    ServerStartRunnable(RfcommServerThread server) {
        this.server = server;
    }
    
    @Override
    public final void run() {
        ((RfcommServerListener) this.server.listener.get()).onServerStarted();
    }
}
