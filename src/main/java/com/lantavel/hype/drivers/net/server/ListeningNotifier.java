/*
 * Calls onListening. SocketServer queues it when its thread starts, and when startServer is called
 * on a server that is already running.
 */
package com.lantavel.hype.drivers.net.server;

final class ListeningNotifier implements Runnable {

    private SocketServer server;

    ListeningNotifier(SocketServer server) {
        this.server = server;
    }

    @Override
    public final void run() {

        //noinspection unchecked
        ((ServerListener)
                this.server.listenerRef.get()).onListening();

    }

}
