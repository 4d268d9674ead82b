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
	/**
	 * Resets to Idle and reports the failure. The map entry is kept when the saved configuration
	 * could not be removed, so removeStaleNetworks can retry it.
	 */
	@Override public final void run() {
		WifiConnector connector = this.timeoutTask.connector;
		WifiNetwork disconnected;
		boolean removed;
		if (connector.activeNetwork != null) {
			connector.state = State.Idle;

			removed = connector.removeNetwork(connector.activeNetwork);

			WifiNetwork disconnected2 =
					(WifiNetwork) connector.getNetworks().get(connector.activeNetwork.getSsid());
			disconnected = disconnected2;
			connector.activeNetwork = null;
			connector.getListener().onConnectFailed(disconnected);
			if (disconnected != null && removed) {
				WifiNetwork network = disconnected;
				connector.getNetworks().remove(network.getSsid());
			}
		}
	}
}
