package com.lantavel.hype.drivers.net.stream;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.drivers.GattServiceHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Writes to a socket on a private single-thread executor and checks reachability with a scheduled
 * ping while connected.
 */
public final class SocketWriter {

    /**
     * Shared by the caller, the write executor and the ping thread, so a close on one is seen by
     * the others.
     */
    volatile boolean connected;

    /**
     * Buffer Size
     */
    static final int BUFFER_SIZE = 262144;

    /**
     * Weak reference to the delegate.
     */
    private WeakReference listenerRef;

    /**
     * Remote socket
     */
    Socket socket;

    /**
     * Output stream of socket connection.
     */
    private OutputStream outputStream;

    /**
     * Task executor.
     */
    private ExecutorService executor;

    /**
     * Timeout passed to InetAddress.isReachable by PingTask.
     */
    final int reachTimeoutMs = 5000; // 5 seconds.

    /**
     * Passed with TimeUnit.SECONDS, so pings run every 15 seconds.
     */
    private final int pingInterval = 15; // in seconds.

    private int poolId;

    private ScheduledFuture pingTask;

    /**
     * Creates a writer for the socket.
     *
     * @param socket Remote socket connection
     * @param poolId Pool used for the ping task
     */
    public SocketWriter(Socket socket, int poolId) {

        this.socket = socket;
        this.connected = false;
        this.poolId = poolId;

    }

    /**
     * Gets the delegate reference from the allocated object.
     *
     * @return Listener to use.
     */
    private WriterListener getListener() {

        //noinspection unchecked
        return (WriterListener)
                this.listenerRef.get();

    }

    /**
     * Sets the delegate.
     *
     * @param listener to set
     */
    public final void setListener(WriterListener listener) {

        this.listenerRef = new WeakReference(listener);

    }

    /**
     * Check for output stream and report connection success or error.
     */
    public final void open() {

        // The listener must be set before open(), since both paths here call it.
        if (this.getOutputStream() != null) {

            this.connected = true;
            this.getListener().onConnected();

            // The ping task is scheduled only once; closeWithError clears it so a later open()
            // schedules it again.
            if (this.pingTask == null) {

                this.pingTask = GattServiceHelper.getScheduledExecutor(
                        this.poolId).scheduleAtFixedRate(
                        new PingTask(this),
                        this.pingInterval,
                        this.pingInterval,
                        TimeUnit.SECONDS);

            }
        }

    }

    /**
     * Gets the output stream based on the connection socket.
     *
     * @return outputstream used when writing on socket.
     */
    final OutputStream getOutputStream() {

        // The stream is cached; on failure the listener gets onError and null is returned.
        if (this.outputStream == null) {
            try {
                this.outputStream = this.socket.getOutputStream();
            } catch (IOException e) {

                Error error = new Error(ErrorCode.StreamNotOpen);

                this.getListener().onError(error);
            }
        }
        return this.outputStream;
    }

    /**
     * Closes the output stream, stops the ping task and reports the error to the delegate.
     *
     * @param error Error that caused disconnection to be dispatched
     */
    void closeWithError(Error error) {
        try {
            // The socket's stream is closed directly; closing a socket stream also closes the
            // socket.
            if (!this.socket.isClosed()) {
                this.socket.getOutputStream().close();
            }

            // Clearing connected stops WriteTask loops, later pings and new sends.
            this.connected = false;

            if (this.pingTask != null) {

                this.pingTask.cancel(false);
                this.pingTask = null;

            }

            // The listener hears of the close only when no IOException was thrown above.
            this.getListener().onClosed(error);

        } catch (IOException e) {

            // Closing failed; the delegate is not notified.

        }

    }

    /**
     * Method used for writing data through the socket.
     * Writes data received as parameter in small chunks of data to be transmitted through the socket.
     *
     * @param data Data to write.
     */
    public final int send(byte[] data) {

        // Returns 0 without queuing anything when open() has not succeeded or the writer was
        // closed.
        if (!this.connected) {
            return 0;
        }

        /* initialize executor */
        if (this.executor == null) {
            // Single thread, so queued writes go out in call order and never interleave.
            this.executor =
                    Executors.newSingleThreadExecutor();
        }

        this.executor.execute(
                new WriteTask(this, data));

        // This count is what was queued, not what was written; a later failure shows up only
        // through onClosed.
        return data.length;
    }

    final void reportUnreachable() {

        this.closeWithError(new Error(
                ErrorCode.NotConnected,
                "Device unreachable", "", ""));

    }

}
