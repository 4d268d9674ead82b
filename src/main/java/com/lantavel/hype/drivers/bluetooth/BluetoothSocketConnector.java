/*
 * Wraps a Bluetooth socket that is already open, with no connect step of its own. doConnect only
 * checks that the socket exists and is connected, then reports connected or failedConnecting.
 * Disconnecting closes the socket and reports disconnected either way. onError closes the socket
 * and, unless already disconnected, reports disconnected and then invalidation.
 */
package com.lantavel.hype.drivers.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.drivers.Commons.ConnectorDriver;
import com.lantavel.hype.drivers.Connector.State;

import java.io.IOException;

public final class BluetoothSocketConnector extends ConnectorDriver {

	private BluetoothSocket socket;

	public BluetoothSocketConnector(String identifier, int transportType, BluetoothSocket socket) {
		super(identifier, transportType);
		this.socket = socket;
	}

	public final BluetoothSocket getSocket() {
		return socket;
	}

	private boolean closeSocket() {

		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public final void doConnect() {

		// A missing socket fails with the error code alone, while an unconnected socket adds a
		// message.
		if (socket == null) {
			super.failedConnecting(this, new Error(ErrorCode.NotConnected));
			return;
		}

		if (!socket.isConnected()) {
			super.failedConnecting(this, new Error(ErrorCode.NotConnected, "Not connected to device", "", ""));
			return;
		}

		super.connected(this);
	}

	@Override
	public final void doDisconnect() {

		// disconnected is reported with no error if close succeeds, and with one otherwise.
		try {
			socket.close();
			super.disconnected(this, null);
		} catch (IOException e) {
			Error error = new Error(ErrorCode.Unknown, "Problem closing connection", "", "");
			super.disconnected(this, error);
		}
	}

	@Override
	public final void onError(Error error) {

		closeSocket();

		// A connector that is already disconnected reports nothing further.
		if (getState() != State.Disconnected) {
			super.disconnected(this, error);
			getInvalidationDelegate().onInvalidated(this, error);
		}
	}
}
