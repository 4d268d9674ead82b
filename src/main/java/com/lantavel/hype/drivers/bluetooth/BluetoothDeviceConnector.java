/*
 * Opens an outgoing link to one discovered device on a BluetoothConnectThread and reports the
 * outcome through the ConnectorDriver callbacks to its delegate. The thread calls back onConnected
 * or onFailed. onError and doDisconnect close the link, report disconnected and then invalidation.
 * The socket is always read through the current thread, so dropping the thread also drops access
 * to the socket.
 */
package com.lantavel.hype.drivers.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.drivers.Commons.ConnectorDriver;
import com.lantavel.hype.drivers.Connector.State;
import com.lantavel.hype.drivers.ConnectorDelegate;
import com.lantavel.hype.drivers.ble.gatt.BluetoothConnectListener;
import com.lantavel.hype.drivers.bluetooth.connect.BluetoothConnectThread;

import java.io.IOException;

final class BluetoothDeviceConnector extends ConnectorDriver implements BluetoothConnectListener {

	private BluetoothDevice device;
	private BluetoothConnectThread connectThread;

	public BluetoothDeviceConnector(String identifier, int transportType, BluetoothDevice device) {
		super(identifier, transportType);
		this.device = device;
	}

	public final BluetoothDevice getDevice() {
		return device;
	}

	/**
	 * Returns null when no thread exists or the thread's getSocket throws IOException.
	 */
	public final BluetoothSocket getSocket() {

		if (connectThread == null) {
			return null;
		}

		try {
			return connectThread.getSocket();
		} catch (IOException e) {
			// Falls through to returning null
		}

		return null;
	}

	@Override
	public final void doConnect() {

		// Each connect builds a new thread.
		connectThread = new BluetoothConnectThread(device, this);
		connectThread.start();
	}

	@Override
	public final void doDisconnect() {

		try {
			connectThread.close();
			connectThread = null;
			super.disconnected(this, null);
			// The browser forgets the device, so a later sighting connects again
			getInvalidationDelegate().onInvalidated(this, null);
		} catch (IOException e) {
			// The link is given up as on an error: thread dropped, disconnected and invalidated
			onError(new Error(ErrorCode.Unknown, "Problem closing connection", "", ""));
		}
	}

	@Override
	public final void onError(Error error) {

		// Closes the thread's socket, then drops the thread.
		closeSocket();

		// This must come after closeSocket, because getSocket reads through connectThread and
		// would return null once it is dropped.
		connectThread = null;

		// A connector that is already disconnected reports nothing, so a link is never reported
		// lost twice.
		if (getState() != State.Disconnected) {
			super.disconnected(this, error);
			getInvalidationDelegate().onInvalidated(this, error);
		}
	}

	@Override
	public final void setDelegate(ConnectorDelegate delegate) {
		super.setDelegate(delegate);
	}

	@Override
	public final void onConnected() {
		super.connected(this);
	}

	@Override
	public final void onFailed(Error error) {
		connectThread = null;

		// A failure that arrives after the state left Connecting is not reported as a failed
		// connect.
		if(getState() == State.Connecting){
			super.failedConnecting(this, error);
		}
	}

	private boolean closeSocket() {

		try {

			if (getSocket() != null) {
				getSocket().close();
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
