package com.lantavel.hype.drivers.net.stream;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.GattServiceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;

/**
 * Runs a blocking read loop on its own thread and hands every event to the listener through
 * executor pool 8, so callbacks never run on the reader thread.
 */
public final class SocketReader extends Thread {

    /**
     * Buffer Size
     */
    private static final int BUFFER_SIZE = 262144;

    /**
     * Executor pool used to notify the delegate.
     */
    private static final int EXECUTOR_DRIVERS_CONTROL = TransportType.NetworkServiceDiscovery;

    /* Remote socket that we are connected to */
    @SuppressWarnings("WeakerAccess")
    private Socket socket;

    /**
     * Weak reference to the delegate
     */
    WeakReference listenerRef;

    /**
     * Input stream related to the socket connection
     */
    private InputStream inputStream;

    /**
     * Internal running state.
     */
    private volatile boolean running;

    /**
     * The socket is stored as given; nothing is read from it until run() starts.
     */
    public SocketReader(Socket socket) {
        this.socket = socket;
    }

    /**
     * Thread safe getter for internal running state.
     *
     * @return True if thread is running, false otherwise.
     */
    private synchronized boolean isRunning() {
        return this.running;
    }

    /**
     * Sets delegate
     *
     * @param listener to set
     */
    public final void setListener(ReaderListener listener) {

        // Only a weak reference is held, so the caller must keep the listener alive; the notifiers
        // dereference it without a null check.
        this.listenerRef = new WeakReference(listener);

    }

    /**
     * Local stream getter. This method lazy loads the input stream based on the socket information.
     *
     * @return inputstream associated with socket.
     */
    private InputStream getInputStream() {
        // The stream is fetched once and cached; on failure null is returned after queuing an
        // error notification.
        if (this.inputStream == null) {
            try {
                this.inputStream = this.socket.getInputStream();
            } catch (IOException e) {

                Error error = new Error(ErrorCode.StreamNotOpen,
                        "Problem opening input stream", "", "");

                // On failure this returns null, so the read in run() throws NullPointerException,
                // which the IOException catch does not handle.
                GattServiceHelper.getSingleThreadExecutor(
                        EXECUTOR_DRIVERS_CONTROL).execute(
                                new ErrorNotifier(this, error));
            }
        }
        return this.inputStream;
    }

    /**
     * Closes connection and reports error/disconnection to delegate.
     *
     * @param error to propagate.
     */
    private void stopWithError(Error error) {

        // cancel thread
        this.setRunning(false);

        // Running is cleared before the close notification is queued, so the loop ends after the
        // current iteration.
        GattServiceHelper.getSingleThreadExecutor(
                EXECUTOR_DRIVERS_CONTROL).execute(
                new ClosedNotifier(this, error));

    }

    /**
     * Internal running state setter.
     *
     * @param isRunning True value sets the thread to running state, false sets its to not running state.
     */
    private synchronized void setRunning(boolean isRunning) {
        this.running = isRunning;
    }

    /**
     * Main thread method. Creates a data buffer that will be filled by stream data until end of stream.
     * Uses callbacks for notify delegate of data received or errors.
     */
    @Override
    public final void run() {

        int bytesRead;

        // Set before the opened notification is queued so the loop below starts in the running
        // state.
        this.setRunning(true);

        //noinspection unchecked
        GattServiceHelper.getSingleThreadExecutor(
                EXECUTOR_DRIVERS_CONTROL).execute(
                new OpenedNotifier(this));

        // A read blocks, so clearing running only takes effect once the read returns or throws.
        while (this.isRunning()) {
            try {
                // A fresh buffer each pass, because the copied bytes go to another thread.
                byte[] buffer = new byte[BUFFER_SIZE];
                bytesRead = this.getInputStream().read(buffer, 0, BUFFER_SIZE);

                // A read of -1 means the peer closed its side; a read of 0 is skipped and the loop
                // reads again.
                if (bytesRead == -1) { // End of stream reached

                    if (this.isRunning()) {
                        this.stopWithError(new Error(ErrorCode.StreamNotOpen, "Problem with stream", "", ""));
                    } else {

                        // Handled by the catch block below.
                        throw new IOException();

                    }
                } else if (bytesRead > 0) {

                    // Only the filled part is copied, e.g. 100 bytes read give a 100-byte array
                    // instead of the 262144-byte buffer.
                    byte[] res = new byte[bytesRead];
                    System.arraycopy(buffer, 0, res, 0, bytesRead);

                    //noinspection unchecked
                    GattServiceHelper.getSingleThreadExecutor(
                            EXECUTOR_DRIVERS_CONTROL).execute(
                            new DataNotifier(this, res));
                }
            } catch (IOException e) {
                // Error Occured reading stream, stream is no longer open
                this.stopWithError(new Error(ErrorCode.StreamNotOpen, "Problem with stream", "", ""));
            }
        }

    }
}
