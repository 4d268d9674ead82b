package com.lantavel.hype.drivers.wifi;

import android.net.wifi.p2p.WifiP2pManager;

/**
 * Disconnect from channel handler
 */
final class ChannelDisconnectListener implements WifiP2pManager.ChannelListener {
	private WifiP2pDriver driver;
	ChannelDisconnectListener(WifiP2pDriver driver) {
		this.driver = driver;
	}
	/**
	 * Losing the channel is not reported to the driver.
	 */
	@Override
	public final void onChannelDisconnected() {
		// Nothing is done when the channel is lost
	}
}
