package com.lantavel.hype.drivers.net;

import static com.lantavel.hype.drivers.GattServiceHelper.getScheduledExecutor;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.drivers.Commons.ConnectorDriver;
import com.lantavel.hype.drivers.Connector.State;
import com.lantavel.hype.drivers.ConnectorDelegate;
import com.lantavel.hype.drivers.net.connect.ConnectionListener;
import com.lantavel.hype.drivers.net.connect.SocketConnectThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * Connects on a background thread and retries failures until three attempts have been made.
 */
public final class SocketClientConnector extends ConnectorDriver implements ConnectionListener {
    private InetAddress address;
    private int port;
    private SocketConnectThread socketThread;
    /**
     * Counts calls to doConnect. It is never reset, so the attempt limit applies across the whole
     * life of the connector.
     */
    int attemptCount = 0;

    public SocketClientConnector(String identifier, int transportType, InetAddress address, int port) {
        super(identifier, transportType);
        this.address = address;
        this.port = port;
    }

    /**
     * Null before the first doConnect, while a retry waits, and after an error or a clean
     * disconnect.
     */
    public final Socket getSocket() {
        if (this.socketThread == null) {
            return null;
        }
        return this.socketThread.getSocket();
    }

    @Override
    public final void doConnect() {
        // Counted before the thread starts, so onFailed already sees this attempt: after the third
        // doConnect the count is 3.
        this.attemptCount++;
        // A fresh thread per attempt; the previous one was dropped in onFailed.
        this.socketThread = new SocketConnectThread(this.address, this.port, this);
        this.socketThread.start();
    }

    @Override
    public final void doDisconnect() {
        try {
            // If closeSocket throws, the thread reference stays and the disconnection is reported
            // with the error.
            this.socketThread.closeSocket();
            this.socketThread = null;
            super.disconnected(this, null);
        } catch (IOException e) {
            super.disconnected(this, new Error(ErrorCode.Unknown, "Problem closing connection", null, null));
        }
    }

    @Override
    public final void setDelegate(ConnectorDelegate delegate) {
        super.setDelegate(delegate);
    }

    /**
     * Stops at once rather than queued, so the socket is closed (the peer sees the link end too)
     * and the disconnection reported before anything else, and no reconnect follows.
     */
    @Override
    public final void disconnect() {
        getStateManager().stop();
    }

    @Override
    public final void onConnected() {
        super.connected(this);
    }

    @Override
    public final void onFailed(Error error) {
        // Dropped first, so getSocket returns null while the retry waits.
        this.socketThread = null;
        // Up to three attempts, retried four seconds apart
        boolean shouldAttemptReconnect = this.attemptCount < 3;
        if (shouldAttemptReconnect) {
            // The delay runs on the scheduled executor for this transport. The retry then moves to
            // the single-thread executor.
            getScheduledExecutor(getTransportType()).schedule(new ReconnectTask(this), 4L, TimeUnit.SECONDS);
        } else {
            // Reached once attemptCount is 3: only the last attempt's error reaches the delegate.
            super.failedConnecting(this, error);
        }
    }

    /**
     * Returns false only when close threw; a missing thread or socket counts as success.
     */
    private boolean closeSocket() {
        try {
            if (getSocket() != null) {
                getSocket().close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Closes the socket before dropping the thread reference, since getSocket reads the socket
     * from the thread.
     */
    @Override
    public final void onError(Error error) {
        closeSocket();
        this.socketThread = null;
        // An already Disconnected connector gets neither a second disconnected report nor an
        // invalidation.
        if (getState() != State.Disconnected) {
            super.disconnected(this, error);
            getInvalidationDelegate().onInvalidated(this, error);
        }
    }
}
