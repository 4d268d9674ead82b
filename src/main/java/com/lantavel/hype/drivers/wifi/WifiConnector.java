/*
 * Joins Wi-Fi networks through WifiManager and tracks one attempt at a time. connect adds and
 * enables a network's configuration, moves from Idle to Starting and schedules a 20-second
 * timeout. Events from the receiver move the state to Running, or back to Idle on disconnect.
 * disconnect, the timeout and a disconnect event each remove the saved configuration and notify
 * the listener. Each of them drops the network from the SSID map only when the removal succeeded.
 */
package com.lantavel.hype.drivers.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lantavel.hype.State;
import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.GattServiceHelper;
import com.lantavel.hype.drivers.net.WifiStateHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Main class responsible for connection with WI-FI networks.
 */
@SuppressLint("MissingPermission")
public final class WifiConnector implements NetworkEventListener {

	/**
	 * Current connection state
	 */
	State state;
	/**
	 * Mobile Android application context
	 */
	private Context context;
	/**
	 * Android Wi-Fi manager
	 */
	private WifiManager wifiManager;
	/**
	 * Network listener used for delegating network Wi-Fi notification.
	 */
	private WeakReference listener;
	/**
	 * Helper queried before a network is enabled.
	 */
	private WifiStateHelper guard;
	/**
	 * Network currently being connected or connected
	 */
	WifiNetwork activeNetwork;
	/**
	 * Networks handed to {@link #connect(WifiNetwork)}, keyed by SSID
	 */
	private HashMap networks;
	private WifiDirectReceiver eventRegistry;

	public WifiConnector(WifiManager wifiManager, WifiDirectReceiver eventRegistry, Context context) {

		this.wifiManager = wifiManager;

		this.context = context;

		this.eventRegistry = eventRegistry;
		// Registering here makes the receiver deliver onNetworkConnected and onNetworkDisconnected
		// to this connector.
		this.eventRegistry.setNetworkListener(this);

		this.state = State.Idle;

		this.activeNetwork = null;

	}
	public final State getState() {
		return state;
	}
	/**
	 * The listener is held weakly, so this returns null if it was never set or has been collected.
	 */
	final WifiNetworkListener getListener() {
		if (listener == null) {
			return null;
		} else {
			return (WifiNetworkListener) listener.get();
		}
	}
	final HashMap getNetworks() {
		if (networks == null) {
			networks = new HashMap();
		}
		return networks;
	}
	public final void setListener(WifiNetworkListener listener) {
		this.listener = new WeakReference(listener);
	}
	/**
	 * Compares saved configurations with their quotes stripped and ignoring case. For example, a
	 * saved "\"Home\"" matches a network whose SSID is home. Only the first match is acted on.
	 */
	public final boolean removeNetwork(WifiNetwork network) {

		List<WifiConfiguration> savedNetworks = wifiManager.getConfiguredNetworks();

		// A null or empty list of saved configurations means there is nothing to remove, so the
		// result is false.
		if (savedNetworks != null && savedNetworks.size() != 0) {

			for (WifiConfiguration configuration : savedNetworks) {

				String ssid = configuration.SSID.replace("\"", "");

				if (ssid.equalsIgnoreCase(network.getSsid())) {

					if (wifiManager.disableNetwork(configuration.networkId)) {
						wifiManager.saveConfiguration();
						if (wifiManager.removeNetwork(configuration.networkId)) {
							wifiManager.saveConfiguration();
						}
						// Reported as removed once disabled, even if the removal itself fails
						return true;
					} else {
						return false;
					}
				}
			}

			return false;

		} else {
			return false;
		}
	}
	/**
	 * Returns the id given by addNetwork, which is -1 when adding fails; connect treats -1 as
	 * failure.
	 */
	private int saveNetwork(WifiNetwork network) {

		List savedNetworks = wifiManager.getConfiguredNetworks();
		if (savedNetworks != null) {

			for (int i = 0; i < savedNetworks.size(); i++) {

				if (((WifiConfiguration) savedNetworks.get(i)).SSID.toLowerCase()
						.contains(network.getSsid().toLowerCase())) {
					// A matching saved entry is left as it is; the network is added again below
				}
			}
		}

		return wifiManager.addNetwork(network.getConfiguration());
	}
	public final boolean connect(WifiNetwork network) {

		// Only one attempt at a time: Starting or Running refuses a new connect.
		if (state != State.Idle) {
			return false;
		}
		// The network is recorded even if the attempt below fails, so later events for its SSID
		// can still be matched.
		getNetworks().put(network.getSsid(), network);
		boolean connected = false;
		int networkId;
		if ((networkId = saveNetwork(network)) != -1) {

			if (guard == null) {
				guard = new WifiStateHelper(context);
			}
			// The network is enabled only when the helper reports no network available; otherwise
			// connect returns false.
			if (!guard.isNetworkAvailable()) {
				// Passing true asks Android to disable the other configured networks and try this
				// one.
				if (wifiManager.enableNetwork(networkId, true)) {
					connected = true;
				} else {
					connected = false;
				}
			} else {
				connected = false;
			}

			if (connected) {
				// The state and active network are set before the timer is scheduled, so the
				// timeout check sees Starting.
				network.setNetworkId(networkId);
				this.state = State.Starting;
				this.activeNetwork = network;
				// Give up on the connection if it has not completed within 20 seconds
				GattServiceHelper.getScheduledExecutor(TransportType.WifiDirect)
						.schedule(new ConnectTimeoutCheck(this), 20, TimeUnit.SECONDS);
			}
		}
		return connected;
	}
	public final void disconnect() {
		WifiNetwork network = null;
		boolean removed = false;
		if (state != State.Idle) {
			// The system SSID comes back in quotes, so they are stripped before comparing it with
			// the active network.
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			String ssid = null;
			if (connectionInfo != null && connectionInfo.getSSID() != null)
				ssid = connectionInfo.getSSID().replace("\"", "");
			// When the current SSID matches, removal runs twice; the entry is dropped when either
			// removal succeeds, as the second finds nothing once the first has removed it.
			if (ssid != null && ssid.equalsIgnoreCase(activeNetwork.getSsid())) {
				removed = removeNetwork(activeNetwork);
			}
			removed |= removeNetwork(activeNetwork);
			this.state = State.Idle;
			network = (WifiNetwork) getNetworks().get(activeNetwork.getSsid());
			this.activeNetwork = null;
		}
		// The listener is notified even when already Idle; in that case it receives a null
		// network.
		getListener().onDisconnected(network);
		if (network != null && removed) {
			getNetworks().remove(network.getSsid());
		}
	}
	/**
	 * Tries to remove every network still in the map. Removing through the iterator keeps
	 * iteration valid, and entries whose removal fails stay for a later call.
	 */
	public final void removeStaleNetworks() {
		Iterator iterator = getNetworks().entrySet().iterator();
		while (iterator.hasNext()) {

			Map.Entry networkEntry = (Map.Entry)iterator.next();

			boolean removed = removeNetwork((WifiNetwork)networkEntry.getValue());

			if (removed) {
				iterator.remove();
			}

		}
	}
	@Override public final void onNetworkConnected(NetworkInfo info, String ssid) {
		WifiNetwork network;
		// A null info is ignored. An SSID that connect never recorded is ignored too, so unrelated
		// networks don't change the state.
		if (info != null) {

			if ((network = (WifiNetwork) this.getNetworks().get(ssid)) == null) {
				return;
			}
			state = State.Running;
			this.getListener().onConnected(network);
		}
	}
	@Override public final void onNetworkDisconnected(NetworkInfo info, String ssid) {
		WifiNetwork network;
		if (ssid == null) {
			return;
		}
		boolean removed = false;
		// Without extra info the event is ignored. If the SSID is unknown, the listener still gets
		// onDisconnected with null.
		if (info != null && info.getExtraInfo() != null) {
			if ((network = (WifiNetwork) this.getNetworks().get(ssid)) != null) {
				removed = removeNetwork(network);
				state = State.Idle;
				this.activeNetwork = null;
			}
			getListener().onDisconnected(network);
			if (network != null && removed) {
				getNetworks().remove(network.getSsid());
			}
		}
	}
}
