/*
 * Runs when the connect timer fires. Only if the connector is still Starting does it pass the
 * timeout work to the single-thread Wi-Fi Direct executor.
 */
package com.lantavel.hype.drivers.wifi;

import com.lantavel.hype.State;
import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.GattServiceHelper;

/**
 * Handle connect time out.
 */
final class ConnectTimeoutCheck implements Runnable {
	final WifiConnector connector;

	ConnectTimeoutCheck(WifiConnector connector) {
		this.connector = connector;
	}

	@Override public final void run() {
		// A connection that already reached Running, or went back to Idle, makes this timer do
		// nothing.
		if (connector.getState() == State.Starting) {
			GattServiceHelper.getSingleThreadExecutor(TransportType.WifiDirect)
					.execute(new ConnectTimeoutHandler(this));
		}
	}
}
