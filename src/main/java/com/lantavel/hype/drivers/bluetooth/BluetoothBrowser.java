/*
 * Discovers classic Bluetooth devices and opens an outgoing link to each, one device at a time,
 * turning every link that comes up into a provider reported to the base BrowserDriver. Scan
 * results arrive from BluetoothDiscoveryReceiver as onDeviceFound. Each new device that is not
 * blacklisted gets a BluetoothDeviceConnector, which is appended to a connect queue, and only the
 * head of that queue connects. Connector callbacks advance the queue and keep the maps that link
 * connector identifiers, device addresses and providers. BrowseRunnable, queued on a single-thread
 * executor, starts a new scan once the queue is empty and no scan is running, so discovery repeats
 * while the browser runs.
 */
package com.lantavel.hype.drivers.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.drivers.Browser.State;
import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateListener;
import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateMonitor;
import com.lantavel.hype.drivers.Commons.BrowserDriver;
import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.ConnectorDelegate;
import com.lantavel.hype.drivers.ConnectorInvalidationDelegate;
import com.lantavel.hype.drivers.ExpiryTracker;
import com.lantavel.hype.drivers.GattServiceHelper;
import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.bluetooth.socket.BluetoothReader;
import com.lantavel.hype.drivers.bluetooth.socket.BluetoothWriter;

import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class BluetoothBrowser extends BrowserDriver implements BluetoothStateListener, DiscoveryListener, ConnectorDelegate, ConnectorInvalidationDelegate {

	/**
	 * Resolved once by getBluetoothAdapter; every later method reads it through that getter.
	 */
	private BluetoothAdapter adapter;
	private BluetoothManager manager;
	private BluetoothDiscoveryReceiver scanner;

	/**
	 * True between registerDiscoveryReceiver and unregisterDiscoveryReceiver.
	 */
	private boolean receiverRegistered;
	private IntentFilter intentFilter;
	/**
	 * Connectors waiting to connect; only the head is ever asked to connect, and it is removed by
	 * dequeueConnector once its outcome is known.
	 */
	private LinkedList connectQueue;
	/**
	 * Address to device for links that reached connected().
	 */
	private HashMap connectedDevices;
	/**
	 * Addresses that onDeviceFound skips; an entry lasts until removeConnector drops it after a
	 * failed or invalidated link.
	 */
	private HashMap devicesByAddress;
	/**
	 * Connector identifier to device, so removeConnector can find the address to clear.
	 */
	private HashMap devicesByIdentifier;
	/**
	 * Connector identifier to provider, filled only for connectors that reached connected().
	 */
	private Map providers;
	private HashMap connectorsByAddress;
	/**
	 * Addresses refused after too many attempts, until the tracker reports them expired.
	 */
	private ExpiryTracker blacklist;
	/**
	 * Address to an Integer count of earlier connect attempts; removeConnector leaves it in place,
	 * so the count carries over between sightings.
	 */
	private HashMap attempts;

	/**
	 * Passed to the ExpiryTracker as the value 150,000.
	 */
	private static final Long BLACKLIST_TIMEOUT = 150 * 1000L;

	public BluetoothBrowser(String identifier, int transportType, Context context) {

		super(identifier, transportType, context);

		// Registering here routes adapter changes to onAvailable and onUnavailable for the
		// browser's whole life.
		BluetoothStateMonitor.addListener(this);

		this.receiverRegistered = false;
	}

	public final void onBluetoothStateChanged() {
	}

	/**
	 * Package-private because BrowseRunnable checks its size before starting a scan.
	 */
	final LinkedList getConnectQueue() {

		if (connectQueue == null) {
			connectQueue = new LinkedList();
		}

		return connectQueue;
	}


	/**
	 * Lazily resolves the adapter through the system BluetoothManager. May return null after
	 * reporting AdapterNotSupported; callers other than startBrowsing run only once it started,
	 * so they dereference the result directly.
	 */
	private BluetoothAdapter getBluetoothAdapter() {

		if (this.adapter == null) {

			if (this.manager == null) {

				this.manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
				if (this.manager == null) {
					reportAdapterNotSupported();
					return null;
				}
			}

			this.adapter = manager.getAdapter();
			if (this.adapter == null) {
				reportAdapterNotSupported();
			}
		}

		return this.adapter;
	}

	/**
	 * The receiver is built once and keeps the adapter it was given at its first call;
	 * BrowseRunnable reads it as well.
	 */
	final BluetoothDiscoveryReceiver getScanner() {

		if (scanner == null) {
			scanner = new BluetoothDiscoveryReceiver(this, getBluetoothAdapter(), getContext());
		}

		return scanner;
	}

	private HashMap getDevicesByAddress() {

		if (devicesByAddress == null) {
			devicesByAddress = new HashMap();
		}

		return devicesByAddress;
	}

	private HashMap getAttempts() {

		if (attempts == null) {
			attempts = new HashMap();
		}

		return attempts;
	}

	private Map getProviders() {

		if (providers == null) {
			providers = new HashMap();
		}

		return providers;
	}

	private void reportAdapterNotSupported() {
		super.onFailedStarting(this, new Error(ErrorCode.AdapterNotSupported, "Adapter not supported.", "", ""));
	}

	@Override
	public final void startBrowsing() {

		if (getBluetoothAdapter() != null) {

			if (getBluetoothAdapter().isEnabled()) {

				// On failure the error is reported and browsing does not start
				if (!startDiscovery()) {
					// Couldn't start the scan
					super.onFailedStarting(this, new Error(ErrorCode.Unknown, "Adapter fail starting", "", ""));
					return;
				}

				// onDiscoveryStarted also reports onStarted when the broadcast for the scan
				// arrives.
				super.onStarted(this);

			} else {
				// Bluetooth is disabled
				super.onFailedStarting(this, new Error(ErrorCode.AdapterDisabled, "Adapter is off", "", ""));
			}
		} else {
			// Adapter does not exist
			super.onFailedStarting(this, new Error(ErrorCode.AdapterNotSupported, "Adapter doesn't exist.", "", ""));
		}
	}

	@Override
	public final void endBrowsing() {

		// A stopped browser takes no discovery results, as tearDown() does; a start registers again
		unregisterDiscoveryReceiver();

		// The adapter is used directly, since a stop follows a successful start.
		if (getBluetoothAdapter().isDiscovering()) {
			getBluetoothAdapter().cancelDiscovery();
		}

		super.onStopped(this, null);
	}

	@Override
	public final void onInvalidated(Connector connector, Error error) {
		removeConnector(connector);

		// A provider exists only if the connector reached connected(), so failures before that are
		// not reported as provider failures.
		if (getProviders().get(connector.getIdentifier()) == null) {
			return;
		}

		super.onProviderFailed(this, (Provider) getProviders().get(connector.getIdentifier()), error);
		removeProvider(connector.getIdentifier());
	}

	/**
	 * Built once; it covers discovery start and finish, found devices, UUID results, ACL link
	 * events and pairing requests.
	 */
	private IntentFilter getIntentFilter() {

		if (intentFilter == null) {

			this.intentFilter = new IntentFilter();
			this.intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			this.intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			this.intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
			this.intentFilter.addAction(BluetoothDevice.ACTION_UUID);

			this.intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			this.intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			this.intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

			this.intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		}

		return intentFilter;
	}

	private HashMap getConnectorsByAddress() {

		if (connectorsByAddress == null) {
			connectorsByAddress = new HashMap();
		}

		return connectorsByAddress;
	}

	private HashMap getDevicesByIdentifier() {

		if (devicesByIdentifier == null) {
			devicesByIdentifier = new HashMap();
		}

		return devicesByIdentifier;
	}

	private ExpiryTracker getBlacklist() {

		if (blacklist == null) {
			blacklist = new ExpiryTracker(BLACKLIST_TIMEOUT);
		}

		return blacklist;
	}

	/**
	 * Returns early for an unknown identifier, so a second call for the same connector does
	 * nothing. Attempts and blacklist entries are left in place.
	 */
	private void removeConnector(Connector connector) {

		BluetoothDevice device;
		if ((device = (BluetoothDevice) getDevicesByIdentifier().get(connector.getIdentifier())) == null) {
			return;
		}

		getDevicesByIdentifier().remove(connector.getIdentifier());
		getDevicesByAddress().remove(device.getAddress());
		getConnectorsByAddress().remove(device.getAddress());
	}

	@Override
	public final void onDeviceFound(BluetoothDevice device) {

		// Every early return still schedules a browse, so scanning continues after a skipped
		// device.
		if (getDevicesByAddress().get(device.getAddress()) != null || !getBlacklist().isExpired(device.getAddress())) {
			// Device already seen or blacklisted
			scheduleBrowse();
			return;
		}

		// The stored count is 0 at the first connect attempt, 1 at the second and 2 at the third.
		// At the fourth sighting the count of 2 resets to 0 and the address is blacklisted, so
		// three connectors are created before blacklisting.
		if (getAttemptCount(device) >= 2) {
			// Blacklist this device
			getAttempts().put(device.getAddress(), 0);
			getBlacklist().track(device.getAddress());
			scheduleBrowse();
			return;
		}

		if (getAttempts().get(device.getAddress()) == null) {
			getAttempts().put(device.getAddress(), 0);
		} else {
			getAttempts().put(device.getAddress(), getAttemptCount(device) + 1);
		}

		getDevicesByAddress().put(device.getAddress(), device);

		Connector connector;
		// Create and enqueue connector
		connector = new BluetoothDeviceConnector(UUID.randomUUID().toString(), getTransportType(), device);
		connector.setDelegate(this);
		connector.setInvalidationDelegate(this);

		getConnectorsByAddress().put(device.getAddress(), connector);
		getDevicesByIdentifier().put(connector.getIdentifier(), device);
		getDevicesByAddress().put(device.getAddress(), device);

		getConnectQueue().addLast(connector);

		// A size of 1 means nothing else was queued. Otherwise dequeueConnector reaches this
		// connector once those ahead of it finish.
		if (getConnectQueue().size() == 1) {
			connectNext();
		}
	}

	private int getAttemptCount(BluetoothDevice device) {

		if (getAttempts().get(device.getAddress()) == null) {
			return 0;
		}

		return (Integer) getAttempts().get(device.getAddress());
	}

	/**
	 * Started by onDeviceFound and dequeueConnector. The result comes back through connected or
	 * failedConnecting.
	 */
	private void connectNext() {

		Connector next = null;

		try {
			next = (Connector) getConnectQueue().peek();
		} catch (EmptyStackException e) {
		}

		if (next == null) {
			// Connect queue is empty
			scheduleBrowse();
			return;
		}

		// The head is already connecting or connected, so it is not asked to connect twice.
		if (next.getState() != Connector.State.Disconnected) {
			return;
		}

		next.connect(null);
	}

	@Override
	public final void onDiscoveryStarted() {

		super.onStarted(this);
	}

	@Override
	public final void onDiscoveryFinished() {

		// A scan that ends after the browser left Running completes the stop.
		if (this.getState() != State.Running) {
			tearDown();
			return;
		}

		scheduleBrowse();
	}

	/**
	 * The executor is per transport type, so BrowseRunnables run one after another.
	 */
	private void scheduleBrowse() {

		GattServiceHelper.getSingleThreadExecutor(this.getTransportType()).execute(new BrowseRunnable(this));
	}

	@Override
	public final void onAvailable() {
		super.onAdapterReady();
	}

	@Override
	public final void onUnavailable() {
		// Only a browser that is starting or running has a receiver or scan to stop.
		if (super.getState() == State.Running || super.getState() == State.Starting) {
			tearDown();
		}
	}

	/**
	 * Unregisters the receiver and reports the stop through onStopped, with an error only when
	 * the adapter is off.
	 */
	final void tearDown() {

		unregisterDiscoveryReceiver();

		// The adapter is dereferenced without a null check; an error is attached only when the
		// adapter is off.
		if (!getBluetoothAdapter().isEnabled()) {
			super.onStopped(this, new Error(ErrorCode.AdapterDisabled, "Could not browse.", "The Bluetooth adapter is off.", ""));
			return;
		}

		super.onStopped(this, null);
	}

	/**
	 * Used by startBrowsing and BrowseRunnable; false means no scan was started.
	 */
	final boolean startDiscovery() {

		// If the Bluetooth adapter is already running discovery, it is cancelled
		// and we don't proceed.
		if (getBluetoothAdapter().isDiscovering()) {
			getBluetoothAdapter().cancelDiscovery();
			return false;
		}

		// The receiver is registered before the scan so its start and found broadcasts are
		// received.
		registerDiscoveryReceiver();

		// Results arrive through the registered receiver
		return getBluetoothAdapter().startDiscovery();
	}

	/**
	 * The flag guards against double registration, and unregisterDiscoveryReceiver against
	 * unregistering twice; either would throw.
	 */
	private void registerDiscoveryReceiver() {

		if (!receiverRegistered) {
			getContext().registerReceiver(getScanner(), getIntentFilter());
			receiverRegistered = true;
		}
	}

	private void unregisterDiscoveryReceiver() {

		if (receiverRegistered) {
			getContext().unregisterReceiver(getScanner());
			receiverRegistered = false;
		}
	}

	private void removeProvider(String identifier) {
		getProviders().remove(identifier);
	}

	@Override
	public final void changedState(Connector connector) {
	}

	@Override
	public final void connected(Connector connector) {

		// Done connecting. Now creating the channel to pass to the hype instance.
		// As soon as this connector is done connecting, we dequeue it and prepare the
		// next one to connect
		dequeueConnector();

		BluetoothWriter btWriter = new BluetoothWriter(((BluetoothDeviceConnector) connector).getSocket());
		BluetoothReader btReader = new BluetoothReader(((BluetoothDeviceConnector) connector).getSocket());
		BluetoothStream btStream = new BluetoothStream(connector.getIdentifier(), connector.getTransportType(), true, btReader, connector);
		// Reading goes through a plain stream and writing through a throttled one, both over the
		// connector's socket.
		ThrottledBluetoothStream btThrottledStream = new ThrottledBluetoothStream(connector.getIdentifier(), connector.getTransportType(), true, btWriter, connector);
		BluetoothChannel btChannel = new BluetoothChannel(connector.getIdentifier(), this.getTransportType(), btStream, btThrottledStream);
		BluetoothTransport btTransport = new BluetoothTransport(connector.getIdentifier(), this.getTransportType(), btChannel, null);
		BluetoothProvider provider = new BluetoothProvider(connector.getIdentifier(), this.getTransportType(), connector, btTransport);

		super.onProviderFound(this, provider);
		// Stored under the connector identifier so disconnected, onInvalidated and dispose can
		// find it.
		getProviders().put(connector.getIdentifier(), provider);

		// Remember the connected device
		BluetoothDevice device = ((BluetoothDeviceConnector) connector).getDevice();

		if (connectedDevices == null) {
			connectedDevices = new HashMap();
		}

		connectedDevices.put(device.getAddress(), device);
	}

	/**
	 * The finished connector must be the head, which holds because only the head connects;
	 * removeFirst throws NoSuchElementException on an empty queue.
	 */
	private void dequeueConnector() {
		getConnectQueue().removeFirst();
		connectNext();
	}

	@Override
	public final void disconnected(Connector connector, Error error) {
		Provider provider;

		if ((provider = (Provider) getProviders().get(connector.getIdentifier())) != null) {
			// Removing the provider first means a later onInvalidated for the same connector finds
			// none and reports no second failure.
			removeProvider(connector.getIdentifier());
			super.onProviderFailed(this, provider, error);
		}
	}

	@Override
	public final void failedConnecting(Connector connector, Error error) {
		// The queue moves on first, connecting the next device or scheduling a scan.
		// removeConnector then frees the address so a later sighting retries, counted in attempts.
		dequeueConnector();
		removeConnector(connector);
	}

	/**
	 * Ends the links this browser opened, those that reached connected(); a copy is walked, as
	 * the disconnections remove them from the map.
	 */
	@Override
	public final void dispose() {
		for (Object provider : getProviders().values().toArray()) {
			((Provider) provider).getConnector().disconnect();
		}
	}
}
