/*
 * Hands one accepted socket to the listener's onConnection on the server pool's single-thread
 * executor, away from the accept thread.
 */
package com.lantavel.hype.drivers.net.server;

import java.net.Socket;

final class ConnectionTask implements Runnable {

    private SocketServer server;
    private Socket socket;

    ConnectionTask(SocketServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    @Override
    public final void run() {

        //noinspection unchecked
        ((ServerListener)
                this.server.listenerRef.get()).onConnection(this.socket);

    }

}
