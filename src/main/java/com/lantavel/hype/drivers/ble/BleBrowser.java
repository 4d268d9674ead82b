/*
 * Scans for BLE devices that advertise the profile's service UUID, wraps each acceptable device in
 * a GattClientConnector, and connects them one at a time from a pending queue. When a connection
 * succeeds, it builds a BleTransport over the read and write characteristics and reports a
 * BleConnection provider. Disconnects, invalidations and failures remove the matching provider and
 * connector, and most of them also blacklist the device address for a short time. Scanning
 * restarts after 900 seconds, or after a GATT failure that leaves no providers: the code sets
 * restartRequested and calls endBrowsing, whose reportError then calls startBrowsing instead of
 * reporting a stop.
 */
package com.lantavel.hype.drivers.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.HexUtils;
import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateListener;
import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateMonitor;
import com.lantavel.hype.drivers.Browser;
import com.lantavel.hype.drivers.Commons.BrowserDriver;
import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.ConnectorDelegate;
import com.lantavel.hype.drivers.Driver;
import com.lantavel.hype.drivers.ExpiryTracker;
import com.lantavel.hype.drivers.GattServiceHelper;
import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.ble.gatt.GattClient;
import com.lantavel.hype.drivers.ble.gatt.GattFailureListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class BleBrowser extends BrowserDriver implements BluetoothStateListener, GattFailureListener, ConnectorDelegate {

	private Driver driver;
	BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothLeScanner leScanner;
	private ScheduledFuture scanTimeoutFuture;
	private ScanSettings.Builder scanSettings;
	private ArrayList<ScanFilter> scanFilters;
	private ScanCallback scanCallback;
	GattProfile profile;
	/**
	 * Held through a WeakReference, so the browser does not keep the filter reachable by itself.
	 */
	private WeakReference filterRef;

	/**
	 * FIFO of connectors waiting to connect. The head is the one currently being connected, and
	 * onConnectorFinished removes it.
	 */
	private LinkedList pendingConnectors;
	/**
	 * Keyed by provider identifier. disconnected and onInvalidated look entries up with the
	 * connector identifier.
	 */
	private Map providers;
	/**
	 * Keyed by connector identifier. Holds pending and connected connectors alike.
	 */
	private Map connectors;
	/**
	 * Keyed by device address. An address stays here until forgetDevice removes it, and
	 * onDeviceFound skips any address already present.
	 */
	private Map foundDevices;
	/**
	 * Addresses forgotten after a disconnect or failure. onDeviceFound ignores such an address
	 * until isExpired reports true for it.
	 */
	private ExpiryTracker blacklist;
	private final int scanModeLowLatency = 1;
	private final int scanModeBalanced = 2;

	/**
	 * Caps the pending queue: 2 on Android N and later, otherwise 1.
	 */
	private final int maxPendingConnections = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 2 : 1;
	private static final Long BLACKLIST_TIMEOUT_MS = 5000L;
	private final int callbackTypeAll = 2;
	private final int matchModeSticky = 3;
	/**
	 * onDeviceFound uses a strict greater-than against this value. On N, a new device is still
	 * accepted while 3 providers exist, and rejected only from 4.
	 */
	private final int maxFoundDevices = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 3 : 2;
	/**
	 * When true, the next reportError restarts scanning instead of reporting onStopped.
	 * reportError always clears it.
	 */
	boolean restartRequested;

	public BleBrowser(
		Driver driver,
		BluetoothManager bluetoothManager,
		int transportType,
		GattProfile gattProfile,
		Context context,
		ConnectionFilter filter
	) {
		super(driver.getIdentifier(), transportType, context);
		this.driver = driver;
		this.bluetoothManager = bluetoothManager;
		profile = gattProfile;
		// Adapter on/off events arrive through onAvailable and onUnavailable.
		BluetoothStateMonitor.addListener(this);
		filterRef = new WeakReference(filter);
	    restartRequested = false;
	}

	final LinkedList getPendingConnectors() {

		if (pendingConnectors == null) {
			pendingConnectors = new LinkedList();
		}

		return pendingConnectors;
	}

	final BluetoothAdapter getAdapter() {

		if (bluetoothAdapter == null) {
			bluetoothAdapter = bluetoothManager.getAdapter();
		}

		return bluetoothAdapter;
	}

	private BluetoothLeScanner getLeScanner() {

		if (leScanner == null) {
			leScanner = getAdapter().getBluetoothLeScanner();
		}

		return leScanner;
	}

	/**
	 * Created once and reused until clearScanCallback drops it, so the stopScan in endBrowsing
	 * receives the same instance that startScan registered.
	 */
	private ScanCallback getScanCallback() {

		if (scanCallback == null) {

			final BleBrowser browser = this;
			scanCallback = new ScanCallback() {

				@Override
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				public final void onScanResult(int callbackType, final ScanResult result) {
					// Ignore our own advertisement
					if (getAdapter().getAddress().equalsIgnoreCase(result.getDevice().getAddress())) {
						return;
					}

					onDeviceFound(result.getDevice(), result.getScanRecord());

				}

				@Override
				public final void onBatchScanResults(final List<ScanResult> results) {

					// Single results call onDeviceFound on the callback thread. Batch results are
					// re-dispatched one by one to the transport's single-thread executor.
					// onDeviceFound is synchronized either way.
					for (final ScanResult result : results) {

						if (getAdapter().getAddress().equalsIgnoreCase(result.getDevice().getAddress())) {
							continue;
						}

						GattServiceHelper.getSingleThreadExecutor(browser.getTransportType()).execute(
							new Runnable() {
								@Override
								public final void run() {
									onDeviceFound(result.getDevice(), result.getScanRecord());
								}
							}
						);

					}
				}

				@Override
				public final void onScanFailed(int errorCode) {

					// A scan already running with this callback is not reported as a start
					// failure.
					if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
						return;
					}

					Error error = new Error(ErrorCode.Unknown, "BLE Adapter fail browsing", "", "");
					browser.onFailedStarting(browser, error);
				}

			};
		}

		return scanCallback;
	}

	private ExpiryTracker getBlacklist() {

		if (blacklist == null) {
			blacklist = new ExpiryTracker(BLACKLIST_TIMEOUT_MS);
		}

		return blacklist;
	}

	final Map getFoundDevices() {

		if (foundDevices == null) {
			foundDevices = new HashMap();
		}

		return foundDevices;
	}

	private void removeProvider(String deviceIdentifier) {
		getProviders().remove(deviceIdentifier);
	}

	private void removeConnector(String identifier) {
		getConnectors().remove(identifier);
	}

	/**
	 * Map of the providers created for connected devices
	 *
	 * @return Map of providers
	 */
	private Map getProviders() {

		if (providers == null) {
			providers = new HashMap();
		}

		return providers;
	}

	/**
	 * The list of all inicializated connectors, even the ones not finished the gattCallback yet.
	 *
	 * @return The list of all inicializated connectors, even the ones not finished the gattCallback yet.
	 */
	final Map getConnectors() {

		if (connectors == null) {
			connectors = new HashMap();
		}

		return connectors;
	}

	@Override
	public final void startBrowsing() {

		// Without location permission the start fails and the delegate is asked for coarse
		// location. No scan or restart timer is set up.
		if (!GattServiceHelper.hasLocationPermission(getContext())) {

			onFailedStarting(this, new Error(ErrorCode.AdapterUnauthorized, "Bluetooth adapter need the location permission to discovery devices.","",""));
			getDelegate().onPermissionRequired(Manifest.permission.ACCESS_COARSE_LOCATION);
			return;
		}

		if (getAdapter().isEnabled()) {

			try {

				restartRequested = false;

				// On N and later, the scan is filtered by the profile's service UUID in balanced
				// mode. Older versions scan unfiltered and rely on hasServiceUuid in
				// onDeviceFound.
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

					final BluetoothLeScanner scanner = getLeScanner();

					// Filters and settings are built once and reused on every restart.
					if (scanFilters == null) {

						scanFilters = new ArrayList<>();

						ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(profile.getService().getUuid().toString())).build();
						scanFilters.add(filter);
					}

					if (scanSettings == null) {

						scanSettings = new ScanSettings.Builder();
						scanSettings.setScanMode(ScanSettings.SCAN_MODE_BALANCED);

						//Android version 6 have those
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							scanSettings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
						}

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							scanSettings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
						}

					}

					scanner.startScan(scanFilters, scanSettings.build(), getScanCallback());

				} else {

					getLeScanner().startScan(getScanCallback());
				}

			} catch (NullPointerException e) {

				Error adapterError = new Error(ErrorCode.AdapterDisabled, " BLE Adapter Error", "Unable to start BLE Adapter", "Restart BLE Adapter");
				if (restartRequested) {
					reportError(adapterError);
					return;

				} else {

					super.onFailedStarting(this, adapterError);
					return;
				}
			}

			super.onStarted(this);

		} else {

			Error error = new Error(ErrorCode.AdapterDisabled, "BLE Adapter is off","BLE Adapter disabled", "");
			// A restart request is routed through reportError. Otherwise the start fails, but this
			// path falls through, so the restart timer below is still scheduled.
			if (restartRequested) {
				reportError(error);
				return;

			} else {

				super.onFailedStarting(this, error);
			}
		}

		// Restart the scan cycle periodically
		if (scanTimeoutFuture == null) {

			scanTimeoutFuture = GattServiceHelper.getScheduledExecutor(getTransportType()).schedule(
					new Runnable() {
						@Override
						public final void run() {

							cancelScanTimeout();

							if (getState() == Browser.State.Running) {

								restartRequested = true;
								endBrowsing();

							}

						}
					},
					900L,
					TimeUnit.SECONDS
			);
		}

	}

	/**
	 * cancel(false) lets a task that is already running finish. Nulling the field lets
	 * startBrowsing schedule again.
	 */
	final void cancelScanTimeout() {

		if (scanTimeoutFuture == null)	return;
		scanTimeoutFuture.cancel(false);
		scanTimeoutFuture = null;
	}

	@Override
	public final void endBrowsing() {

		// The scan is stopped only while the adapter is enabled. With Bluetooth off, the scanner
		// is not touched.
		if (getAdapter().isEnabled()) {
			getLeScanner().stopScan(getScanCallback());
		}

		// A null error still reaches onStopped unless a restart was requested through
		// restartRequested.
		reportError(null);
	}

	private void reportError(Error error) {
		 // Read and cleared first, so each request causes at most one restart, and the
		 // startBrowsing call below sees the flag as false.
		 boolean restart = restartRequested;
		 restartRequested = false;
		 // Dropping the callback makes the next start create a new ScanCallback. endBrowsing has
		 // already stopped the old one.
		 clearScanCallback();
		 cancelScanTimeout();
		if (restart) {

			 startBrowsing();

		 } else {

			 super.onStopped(this, error);
		 }
	}

	private void clearScanCallback() {

		scanCallback = null;
	}

	private boolean hasServiceUuid(ScanRecord record) {

		// A record without service UUIDs gives null and counts as no match. UUIDs are compared as
		// strings, ignoring case.
		List<ParcelUuid> uuids = record.getServiceUuids();

		if (uuids == null) return false;

		int size = uuids.size();

			for (int i = 0; i < size; i++) {
			String uuid = uuids.get(i).getUuid().toString();
			if (uuid.equalsIgnoreCase(profile.getService().getUuid().toString())) {
				return true;
			}
		}

		return false;
	}

	private boolean hasServiceData(ScanRecord record) {

		// At least 4 bytes are required because onDeviceFound compares exactly the first 4 bytes
		// against GattProfile.getServiceData().
		byte[] hypeUuidServiceData = record.getServiceData(ParcelUuid.fromString(GattProfile.getServiceDataUuid().toLowerCase()));

		if (hypeUuidServiceData == null || hypeUuidServiceData.length < 4) {

			return false;
		}

		return true;
	}

	final void processNextConnector() {

		// Runs on the transport's single-thread executor. The head is connected only while it is
		// Disconnected, so a call made while the head is connecting or connected does nothing.
		GattServiceHelper.getSingleThreadExecutor(getTransportType()).execute(
			new Runnable() {

				@Override
				public final void run() {

					Connector peekedConnector = null;
					try {
						peekedConnector = (Connector) getPendingConnectors().peek();

					} catch (EmptyStackException emptyStack) {
						return;
					}

					if (peekedConnector == null) {
						return;
					}

					if (peekedConnector.getState() != Connector.State.Disconnected) {
						return;
					}

					peekedConnector.connect(null);
				}
			}
		);
	}

	/**
	 * Handles a device found while scanning that announces the service of interest. The service data
	 * prefix is checked to tell whether the device advertises GATT.
	 */
	private synchronized void onDeviceFound(final BluetoothDevice device, final ScanRecord scanRecord) {

		// Cheap rejections come first: the provider cap, an already-known address, and a full
		// pending queue.
		if (device == null || device.getAddress() == null) return;

		if (getProviders().size() > maxFoundDevices) {

			return;
		}

		if (getFoundDevices().get(device.getAddress()) != null) {

			return;
		}

		if (getPendingConnectors().size() >= maxPendingConnections) {

			return;
		}

		//Check if it has GATT
		boolean hasHype = this.hasServiceData(scanRecord);
		// The filter is asked on every device that passes the caps, and its answer is also passed
		// on to the connector.
		boolean filterAccepts = ((ConnectionFilter)filterRef.get()).accepts();
		//Filter the discovered device
		if (!this.hasServiceUuid(scanRecord)) {

			return;
		}

		// Matching service data, or no service data, lets the device through. Mismatching data
		// drops it only when the filter accepts. Example: hasHype true, prefix differs,
		// filterAccepts false → the device continues to the blacklist check.
		if (hasHype) {

			byte[] data = scanRecord.getServiceData(ParcelUuid.fromString(GattProfile.getServiceDataUuid().toLowerCase()));
			byte[] gattData = Arrays.copyOfRange(data, 0, 4);
			boolean isHype = false;
			if (HexUtils.compareBytes(GattProfile.getServiceData(), gattData, gattData.length) == 0) {
				isHype = true;
			}

			if (!isHype) {

				if (filterAccepts) {

					return;
				}
			}
		}

		if (!getBlacklist().isExpired(device.getAddress())) {
			return;
		}

		// Short pause before scheduling the connection
		try {
			// The sleep happens while the method's lock is held, so other scan results wait about
			// 500 ms.
			Thread.sleep(500);

		} catch (InterruptedException exc) {

			// Go on without the pause
		}

		//Register the device and create its connector on the transport's executor.
		GattServiceHelper.getSingleThreadExecutor(getTransportType()).execute(
			new Runnable() {

				@Override
				public final void run() {

					// Checked again on the executor because another queued task may have
					// registered the same address after the check above.
					if (getFoundDevices().get(device.getAddress()) == null) {

						getFoundDevices().put(device.getAddress(), device);

						GattClient gattClient = new GattClient(device, profile, bluetoothManager, getContext());
						gattClient.setFailureListener(BleBrowser.this);

						Connector connector = new GattClientConnector(UUID.randomUUID().toString(), getTransportType(), getContext(), gattClient, profile, getAdapter(), hasHype, filterAccepts);
						connector.setDelegate(BleBrowser.this);
						connector.setInvalidationDelegate(BleBrowser.this);

						getPendingConnectors().addLast(connector);

						// Processing is kicked off only when this is the sole pending connector.
						// Otherwise the current head's completion, through onConnectorFinished,
						// starts the next one.
						if (getPendingConnectors().size() == 1) {
							processNextConnector();
						}

						getConnectors().put(connector.getIdentifier(), connector);

					}

				}
			}
		);
	}

	/**
	 * Once the device is lost, I am forgeting it.
	 */
	private void forgetDevice(BluetoothDevice device) {

		this.getFoundDevices().remove(device.getAddress());

		getBlacklist().track(device.getAddress());

	}

	@Override
	public final void connected(Connector connector) {

		// The finished head is dequeued and the next connector started before the provider is
		// built.
		onConnectorFinished();

		//Create Provider for the DeviceId
		BleTransport channel = new BleTransport(
			connector.getIdentifier(),
			getTransportType(),
			new GattStreamPair(
				connector.getIdentifier(),
				getTransportType(),
				new BleCharacteristicStream(
					connector.getIdentifier(),
					getTransportType(),
					true,
					((GattClientConnector) connector).getGattClient(),
					((GattClientConnector) connector).getGattClient().obtainGatt().getService(this.profile.getService().getUuid()).getCharacteristic(profile.getReadCharacteristic().getUuid()),
					connector
				),
				new BleWriteStream(
					connector.getIdentifier(),
					getTransportType(),
					true,
					((GattClientConnector) connector).getGattClient(),
					((GattClientConnector) connector).getGattClient().obtainGatt().getService(this.profile.getService().getUuid()).getCharacteristic(profile.getWriteCharacteristic().getUuid()),
					connector
				)
			),
			null
		);

		Provider deviceProvider = new BleConnection(connector.getIdentifier(), getTransportType(), connector, channel);
		this.getProviders().put(deviceProvider.getIdentifier(), deviceProvider);
		super.onProviderFound(this, deviceProvider);
	}

	@Override
	public final void disconnected(Connector connector, Error error) {

		// The device is forgotten and blacklisted even when no provider exists for the connector.
		this.forgetDevice(((GattClientConnector)connector).getGattClient().getDevice());

		//initiate Provider clean
		Provider provider = (Provider) this.getProviders().get(connector.getIdentifier());

		if (provider == null) {

			return;
		}

		this.removeProvider(provider.getIdentifier());
		this.removeConnector(provider.getConnector().getIdentifier());
		super.onProviderFailed(this, provider, error);

	}

	@Override
	public final void failedConnecting(Connector connector, Error error) {

		//Mark connecting flag as complete.
		onConnectorFinished();

		//Stop connecting attempts and forget device.
		BluetoothDevice device = ((GattClientConnector)connector).getGattClient().getDevice();

		// For NotConnectable, only the connector is removed. The address stays in foundDevices and
		// is not blacklisted, so onDeviceFound keeps skipping that device.
		if (error.getCode() == ErrorCode.NotConnectable.getValue()) {

			///forget it by removing connector
			this.removeConnector(connector.getIdentifier());

			return;
		}

		// Any other failure frees the address for a retry once its blacklist entry expires.
		this.forgetDevice(device);

		//remove the connector from the connectors list
		this.removeConnector(connector.getIdentifier());
	}

	@Override
	public final void changedState(Connector connector) {

		// State changes need no handling here.
	}

	@Override
	public final void onInvalidated(Connector connector, Error error) {

		this.forgetDevice(((GattClientConnector)connector).getGattClient().getDevice());

		//initiate Provider clean
		Provider provider = (Provider) this.getProviders().get(connector.getIdentifier());

		if (provider == null) {
			return;
		}

		this.removeProvider(connector.getIdentifier());
		this.removeConnector(connector.getIdentifier());
		super.onProviderFailed(this, provider, error);

	}

	@Override
	public final void onAvailable() {
		// Adapter availability only matters here while the browser is not already running.
		if (super.getState() != Browser.State.Running) {
			super.onAdapterReady();
		}
	}

	@Override
	public final void onUnavailable() {

		// A running or starting browser is stopped with an AdapterDisabled error, or restarted if
		// a restart was pending.
		if (super.getState() == Browser.State.Running || super.getState() == Browser.State.Starting) {
			reportError(new Error(ErrorCode.AdapterDisabled, "Adapter unavailable","Adapter is off", ""));
		}

		//Remove all providers
		String[] keys = (String[]) this.getProviders().keySet().toArray(new String[this.getProviders().keySet().size()]);

		for (int i = 0; i < keys.length; i++) {

			String key = keys[i];
			Connector connector = (Connector) this.getConnectors().get(key);
			Error error = new Error(ErrorCode.AdapterDisabled, "BLE adapter disabled.", "", "");

			//onProviderFailed callback will be made & clean up all the iteration variables
			this.disconnected(connector, error);

		}

	}

	@Override
	public final void dispose() {

		//Clear all the connections
		String[] keys = (String[]) this.getConnectors().keySet().toArray(new String[this.getConnectors().keySet().size()]);

		for (int i = 0; i < keys.length; i++) {

			GattClientConnector connector = (GattClientConnector) this.getConnectors().get(keys[i]);
			connector.disconnect();
		}
	}

	@Override
	public final void onGattFailure() {

		// With a provider still present, the failure is ignored and scanning goes on.
		if (this.getProviders().size() > 0) {
			return;
		}

		// No providers left: restart scanning
		restartRequested = true;
		endBrowsing();
	}

	private void onConnectorFinished() {

		//if there are no more instances to process
		if (getPendingConnectors().size() == 0) {
			return;
		}

		//Assumption: the first of the list is the one being processed.
		getPendingConnectors().removeFirst();
		processNextConnector();

	}
}
