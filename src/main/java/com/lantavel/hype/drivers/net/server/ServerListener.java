/*
 * Callbacks delivered by the tasks SocketServer queues on its pool's single-thread executor.
 */
package com.lantavel.hype.drivers.net.server;

import com.lantavel.hype.Error;

import java.net.Socket;

public interface ServerListener {
    void onConnection(Socket remoteSocket);

    void onListening();

    void onStopped();

    void onError(Error error);


}
