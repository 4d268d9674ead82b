package com.lantavel.hype.drivers.net.server;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.drivers.GattServiceHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on a port chosen by the system on its own thread and reports each socket and
 * state change through pool poolId.
 */
public final class SocketServer extends Thread {
    /**
     * Server Socket to listen for connections.
     */
    private ServerSocket serverSocket;

    /**
     * Weak reference to delegate.
     */
    WeakReference listenerRef;

    /**
     * Connection count.
     */
    private int connectionCount;

    /**
     * Internal running state.
     */
    private volatile boolean running;

    /**
     * Working pool id
     */
    int poolId;

    /**
     * Constructors
     *
     * @param listener delegate to notify
     * @param poolId   pool used for notifications
     */
    public SocketServer(ServerListener listener, int poolId) {

        // Only a weak reference is kept; callers must hold the listener, because the notifiers do
        // not check for null.
        this.listenerRef = new WeakReference(listener);

        this.connectionCount = 0;

        this.poolId = poolId;

    }

    /**
     * Thread-safe getter for running state.
     *
     * @return True if running, false otherwise.
     */
    private synchronized boolean isRunning() {

        return this.running;

    }

    /**
     * Thread-safe setter for running state.
     *
     * @param running value to set.
     */
    private synchronized void setRunning(boolean running) {

        this.running = running;
    }

    /**
     * Gets or lazy loads the socket server.
     *
     * @return The allocated server socket.
     */
    @SuppressWarnings("WeakerAccess")
    public final synchronized ServerSocket getServerSocket() {
        // Created once, under the lock: the accept loop and the registration of the advertised port
        // ask for it on two threads and must get the same one. If creation fails, null is returned
        // and the accept loop hits a NullPointerException.
        if (this.serverSocket == null) {
            try {

                // Port 0 makes the system pick a free port; read it from
                // getServerSocket().getLocalPort().
                this.serverSocket =
                        new ServerSocket(0);
                this.serverSocket.setReuseAddress(true);
                // Set before bind-time use so larger TCP windows can apply to accepted sockets.
                this.serverSocket.setReceiveBufferSize(262144);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this.serverSocket;
    }

    /**
     * Starts the server, or notifies listening if it is already running.
     */
    public final void startServer() {

        // A thread can be started only once, so a second start just repeats the listening
        // notification.
        if (!this.isRunning()) {

            this.start();

        } else {

            this.notifyListening();

        }

    }

    /**
     * Stops the service.
     */
    public final void stopServer() {

        // Running is cleared before closing, so the accept failure this causes is treated as a
        // normal stop, not an error.
        this.setRunning(false);
        try {
            this.getServerSocket().close();
        } catch (IOException e) {
            throw new RuntimeException("Error closing server", e);
        }

    }

    /**
     * This method propagates the listening event to the delegate.
     */
    private void notifyListening() {

        /* notificates adapter that server is listening
         */
        GattServiceHelper.getSingleThreadExecutor(
                this.poolId).execute(
                new ListeningNotifier(this));

    }

    /**
     * Thread run method.
     */
    @Override
    public final void run() {

        Socket connection;

        this.setRunning(true);

        this.notifyListening();

        Error error;

        // The body runs at least once: a stopServer that came before this point has closed the
        // socket, so the accept below fails and the stop is still reported.
        do {

            connection = null;
            error = null;

            try {

                // This blocks until a client connects or stopServer closes the socket.
                connection = this.getServerSocket().accept();

                // Set Socket parameters
                connection.setReceiveBufferSize(262144);
                connection.setSendBufferSize(262144);

                if (connection != null) {
                    connection.setKeepAlive(true);

                    //noinspection unchecked
                    GattServiceHelper.getSingleThreadExecutor(this.poolId).execute(new ConnectionTask(this, connection));
                }

            } catch (IOException e) {

                // Running still true here means the failure was not caused by stopServer, so it is
                // reported as an error.
                if (this.isRunning()) {
                    error = new Error(ErrorCode.StreamNotOpen, "Problem with stream", "", "");
                }

                this.setRunning(false);

            }

            // Exactly one of the stopped or error notifications is sent, and only when the loop
            // ends.
            if (!this.isRunning()) {

                if (error == null) {

                    GattServiceHelper.getSingleThreadExecutor(this.poolId).execute(new StoppedNotifier(this));

                } else {

                    GattServiceHelper.getSingleThreadExecutor(this.poolId).execute(new CloseErrorTask(this, error));

                }
            }
        } while (this.isRunning());
    }

}
