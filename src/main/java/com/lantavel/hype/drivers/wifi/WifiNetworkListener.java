package com.lantavel.hype.drivers.wifi;

/**
 * This interface is responsible for delegate wifi callback at the network.
 */
public interface WifiNetworkListener {

	/**
	 * Define a callback to be executed after a connection has been established.
	 * @param network Current Connected Network.
	 */
	void onConnected(WifiNetwork network);

	/**
	 * Define a callback to be executed after a disconnection.
	 * @param network Disconnected Network.
	 */
	void onDisconnected(WifiNetwork network);

	/**
	 * Define a callback to be executed after a connection has failed.
	 * @param network Network that failed to connect.
	 */
	void onConnectFailed(WifiNetwork network);
}
