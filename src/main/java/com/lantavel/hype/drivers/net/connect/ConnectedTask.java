package com.lantavel.hype.drivers.net.connect;

/**
         * Notifies the listener that the connection was established.
         */

 final class ConnectedTask implements Runnable {
    private SocketConnectThread thread;

    ConnectedTask(SocketConnectThread thread) {
        this.thread = thread;
    }

    /**
     * Runs on the executor thread that SocketConnectThread posted it to.
     */
    public void run() {
        ((ConnectionListener)this.thread.listener.get()).onConnected();
    }
}
