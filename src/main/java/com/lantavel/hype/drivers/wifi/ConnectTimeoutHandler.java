/*
 * Abandons a timed-out connection attempt. It resets the connector to Idle, removes the saved
 * configuration and reports the failure to the listener. The network is dropped from the SSID map
 * only when that removal succeeded.
 */
package com.lantavel.hype.drivers.wifi;

import com.lantavel.hype.State;

/**
 * Handle the time-out.
 */
final class ConnectTimeoutHandler implements Runnable {
	private ConnectTimeoutCheck timeoutTask;
	ConnectTimeoutHandler(ConnectTimeoutCheck timeoutTask) {
		this.timeoutTask = timeoutTask;
	}
	@Override public final void run() {
		WifiConnector connector = this.timeoutTask.connector;
		WifiNetwork network;
		boolean removed;
		// If disconnect or a disconnect event has already cleared the active network, this task
		// does nothing.
		if (connector.activeNetwork != null) {
			connector.state = State.Idle;

			removed = connector.removeNetwork(connector.activeNetwork);

			// The lookup must happen before activeNetwork is cleared on the next line, because its
			// SSID is the key.
			network = (WifiNetwork) connector.getNetworks().get(connector.activeNetwork.getSsid());
			connector.activeNetwork = null;
			connector.getListener().onConnectFailed(network);
			if (network != null && removed) {
				connector.getNetworks().remove(network.getSsid());
			}
		}
	}
}
