/*
 * Queued by SocketServer's accept loop when accept fails while the server is running. It closes
 * the server socket, then passes the error to the listener's onError.
 */
package com.lantavel.hype.drivers.net.server;

import com.lantavel.hype.Error;

import java.io.IOException;

final class CloseErrorTask implements Runnable {

    private SocketServer server;
    private Error error;

    CloseErrorTask(SocketServer server, Error error) {
        this.server = server;
        this.error = error;
    }

    @Override
    public final void run() {

        try {

            this.server.getServerSocket().close();

        } catch (IOException e) {

            // A failed close is only printed; onError still runs.
            e.printStackTrace();

        }

        //noinspection unchecked
        ((ServerListener)
                this.server.listenerRef.get()).onError(this.error);


    }

}
