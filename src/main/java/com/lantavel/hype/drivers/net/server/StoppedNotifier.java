/*
 * Calls onStopped. SocketServer queues it when the accept loop ends after stopServer with no error
 * recorded.
 */
package com.lantavel.hype.drivers.net.server;

final class StoppedNotifier implements Runnable {

    private SocketServer server;

    StoppedNotifier(SocketServer server) {
        this.server = server;
    }

    @Override
    public final void run() {

        //noinspection unchecked
        ((ServerListener)
                this.server.listenerRef.get()).onStopped();
    }

}
