/*
 * Delivers one socket accepted by RfcommServerThread to the server's listener through onConnected,
 * on the BluetoothClassic executor rather than the accepting thread.
 */
package com.lantavel.hype.drivers.classic.server;

import android.bluetooth.BluetoothSocket;

final class ServerConnectionRunnable implements Runnable {
    private BluetoothSocket socket;
    private RfcommServerThread server;
    
    ServerConnectionRunnable(RfcommServerThread server, BluetoothSocket socket) {
        this.server = server;
        this.socket = socket;
    }
    
    @Override
    public final void run() {
        ((RfcommServerListener) this.server.listener.get()).onConnected(this.socket);
    }
}
