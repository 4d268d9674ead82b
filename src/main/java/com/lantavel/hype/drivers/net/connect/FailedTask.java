/*
 * Runs on the executor after a connect attempt fails. It closes any socket the thread created,
 * cancels the thread, then passes the error to the listener.
 */
package com.lantavel.hype.drivers.net.connect;

import com.lantavel.hype.Error;

import java.io.IOException;

/**
         * Closes the socket, stops the connecting thread and notifies the
         * listener of the failure.
         */

 final class FailedTask implements Runnable {
    private SocketConnectThread thread;
    private Error error;

    FailedTask(SocketConnectThread thread, Error error) {
        this.thread = thread;
        this.error = error;
    }

    public void run() {
        if((this.thread.getSocket() != null)){
            try {
                thread.getSocket().close();
            } catch (IOException e) {
                // A close failure is only printed, so the listener is still notified.
                e.printStackTrace();
            }
        }
        this.thread.cancel();
        ((ConnectionListener)this.thread.listener.get()).onFailed(error);
    }
}
