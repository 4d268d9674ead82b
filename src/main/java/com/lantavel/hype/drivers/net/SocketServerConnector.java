/*
 * Adapts a socket handed in at construction to the connector driver: connecting only checks that
 * socket's state, disconnecting closes it, and an error closes it and invalidates the connector.
 * Unlike the client connector, it never retries.
 */
package com.lantavel.hype.drivers.net;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.drivers.Commons.ConnectorDriver;
import com.lantavel.hype.drivers.Connector.State;

import java.io.IOException;
import java.net.Socket;

public final class SocketServerConnector extends ConnectorDriver {
    private Socket socket;

    public SocketServerConnector(String identifier, int transportType, Socket clientSocket) {
        super(identifier, transportType);
        this.socket = clientSocket;
    }

    public final Socket getSocket() {
        return this.socket;
    }

    /**
     * A close failure is printed and swallowed, so onError still goes on to report the
     * disconnection.
     */
    private boolean closeSocket() {
        try {
            this.socket.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final void doConnect() {
        // A null socket fails with a bare NotConnected error, while a socket that exists but is
        // unconnected fails with a message as well.
        if (this.socket == null) {
            super.failedConnecting(this, new Error(ErrorCode.NotConnected));
        } else if (this.socket.isConnected()) {
            super.connected(this);
        } else {
            super.failedConnecting(this, new Error(ErrorCode.NotConnected, "Not connected to device", null, null));
        }
    }

    @Override
    public final void doDisconnect() {
        try {
            this.socket.close();
            super.disconnected(this, null);
        } catch (IOException e) {
            // The close failed: the disconnection is reported with the error.
            super.disconnected(this, new Error(ErrorCode.Unknown, "Problem closing connection", null, null));
        }
    }

    @Override
    public final void onError(Error error) {
        closeSocket();
        // Skips reporting when already disconnected, so an error that follows doDisconnect neither
        // reports a second disconnection nor invalidates the connector.
        if (getState() != State.Disconnected) {
            super.disconnected(this, error);
            getInvalidationDelegate().onInvalidated(this, error);
        }
    }
}
