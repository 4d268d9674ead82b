/*
 * Runs the BLE peripheral side of a transport: it publishes a GATT service, advertises it and
 * turns each connecting central into a provider. startDriver checks for an advertiser and starts
 * the GattServerDriver service. onServiceReady then schedules an announcement through
 * AdvertiseStartRunnable, whose callback reports started or failed back here. onDeviceReady
 * creates a GattConnector per device; its connected callback wraps the profile's characteristics
 * in a stream pair, stores the BleConnection under the connector's identifier and reports it
 * found. Disconnection, invalidation and adapter loss remove entries from both maps, which share
 * those identifiers.
 */
package com.lantavel.hype.drivers.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.drivers.Advertiser;
import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateListener;
import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateMonitor;
import com.lantavel.hype.drivers.Commons.AdvertiserDriver;
import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.ConnectorDelegate;
import com.lantavel.hype.drivers.Driver;
import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.bluetooth.gatt.GattServerDriver;
import com.lantavel.hype.drivers.bluetooth.gatt.GattSessionListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * LE advertising and BluetoothLeAdvertiser need API level 21 (Lollipop).
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class BleAdvertiser extends AdvertiserDriver implements BluetoothStateListener, GattSessionListener, ConnectorDelegate {
    /**
     * Package-visible so the advertise runnables can read it. onUnavailable replaces it with a new
     * GattProfile, and the next GATT server is built from that one.
     */
    GattProfile profile;
    private BluetoothLeAdvertiser advertiser;
    private GattServerDriver gattServer;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter adapter;
    /**
     * Both are filled in by AdvertiseStartRunnable: settings once, advertiseData again on each
     * start.
     */
    AdvertiseSettings settings;
    AdvertiseData advertiseData;
    /**
     * One instance serves both start and stop, since stopAdvertising matches the callback given to
     * startAdvertising. onUnavailable drops it so the next start gets a fresh one.
     */
    private AdvertiseCallback callback;
    /**
     * Connection providers keyed by connector identifier; added in connected, removed on
     * disconnect or invalidation.
     */
    private Map providers;
    /**
     * Live GattConnectors keyed by the same random identifier, added in onDeviceReady.
     */
    private Map connectors;
    /**
     * Main-looper handler created on the first scheduleAdvertise, so AdvertiseStartRunnable runs
     * on the main thread.
     */
    private Handler handler;
    private Driver driver;
    
    public BleAdvertiser(Driver driver, BluetoothManager bluetoothManager, int transportType, GattProfile profile, Context context) {
        super(driver.getIdentifier(), transportType, context);
        this.driver = driver;
        this.bluetoothManager = bluetoothManager;
        this.profile = profile;
        // Registers for adapter state changes, which arrive as onAvailable and onUnavailable.
        BluetoothStateMonitor.addListener(this);
    }
    
    private void removeProvider(String identifier) {
        this.getProviders().remove(identifier);
    }
    
    private Map getProviders() {
        if (this.providers == null) {
            this.providers = new HashMap();
        }
        return this.providers;
    }
    
    private Map getConnectors() {
        if (this.connectors == null) {
            this.connectors = new HashMap();
        }
        return this.connectors;
    }
    
    private BluetoothAdapter getAdapter() {
        if (this.adapter == null) {
            this.adapter = this.bluetoothManager.getAdapter();
        }
        return this.adapter;
    }
    
    final AdvertiseCallback getCallback() {
        if (this.callback == null) {
            this.callback = new AdvertiseCallbackImpl(this);
        }
        return this.callback;
    }

    /**
     * Built lazily from the current profile, with this class as its listener so service and device
     * events come back here. onUnavailable clears it so the next call builds a new one.
     */
    private GattServerDriver getGattServer() {
        if(gattServer == null) {
            gattServer = new GattServerDriver(this.profile, this.bluetoothManager, this.getContext());
            this.gattServer.setListener(this);
        }
        return gattServer;
    }
    
    /**
     * Returns null when LE is missing, the adapter is off or multiple advertisement is
     * unsupported. A null result is tried again on the next call, while a found advertiser stays
     * cached.
     */
    final BluetoothLeAdvertiser getAdvertiser() {
        if ((this.advertiser == null) && this.isBleSupported()) {
            if (this.getAdapter().isMultipleAdvertisementSupported()) {
                this.advertiser = this.getAdapter().getBluetoothLeAdvertiser();
            } else {
                LogLevel logLevel = LogLevel.LevelInfo;
                Object placeholder = null;
                LogLayer logLayer = LogLayer.LayerDrivers;
            }
        }
        return this.advertiser;
    }
    
    @SuppressLint("MissingPermission")
    private boolean isBleSupported() {
        return this.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && this.getAdapter().isEnabled();
    }
    
    /**
     * Reports only whether an advertiser can be obtained; the actual start goes through
     * startDriver and scheduleAdvertise.
     */
    public final boolean startAdvertising() {
        if (this.getAdvertiser() == null) {
            LogLevel logLevel = LogLevel.LevelInfo;
            Object placeholder = null;
            LogLayer logLayer = LogLayer.LayerDrivers;
            return false;
        } else {
            LogLevel logLevel = LogLevel.LevelInfo;
            Object placeholder = null;
            LogLayer logLayer = LogLayer.LayerDrivers;
            return true;
        }
    }
    
    @Override
    public final void startDriver() {
        LogLevel logLevel = LogLevel.LevelInfo;
        Object placeholder = null;
        LogLayer logLayer = LogLayer.LayerDrivers;
        // Without an advertiser the driver fails with AdapterNotSupported. With one, only the GATT
        // service is started here, and advertising follows in onServiceReady once the service is
        // added.
        if (this.getAdvertiser() != null) {
            boolean result = this.getGattServer().startService();
            if (!result) {
                LogLevel logLevel1 = LogLevel.LevelError;
                Object placeholder1 = null;
                LogLayer logLayer1 = LogLayer.LayerDrivers;
                Error error = new Error(ErrorCode.AdapterBusy, "Impossible create service", "Service has not been added", "");
                super.onFailedStarting(this, error);
            }
        } else {
            Error error = new Error(ErrorCode.AdapterNotSupported, "Bluetooth LE advertising not supported", "This adapter does not support BLE", "");
            super.onFailedStarting(this, error);
        }
    }
    
    @Override
    public final void stopDriver() {
        // Nothing is stopped when no advertiser is available. The GATT service result does not
        // change what follows, and the stop is reported either way.
        if (this.getAdvertiser() != null) {
            if (this.getGattServer().stopService()) {
                LogLevel logLevel = LogLevel.LevelInfo;
                Object placeholder = null;
                LogLayer logLayer = LogLayer.LayerDrivers;
            } else {
                LogLevel logLevel = LogLevel.LevelInfo;
                Object placeholder = null;
                LogLayer logLayer = LogLayer.LayerDrivers;
            }
            // Stopping is reported through onStopped with a null error.
            this.getAdvertiser().stopAdvertising(this.getCallback());
            super.onStopped(this, null);
        }
    }
    
    /**
     * Count of too-large retries requested by AdvertiseCallbackImpl; being static, all instances
     * share it.
     */
    static int retryCount = 0;
    
    /**
     * With announcement true the payload includes the service data; false, used by retries,
     * advertises the service UUID alone.
     */
    void scheduleAdvertise(boolean announcement) {
        if (this.handler == null) {
            this.handler = new Handler(this.getContext().getMainLooper());
        }
        this.handler.post(new AdvertiseStartRunnable(this, announcement));
    }

    // Reports a successful start on behalf of the advertise callback.
    void notifyStarted() {
        super.onStarted(this);
    }
    
    @Override
    public final void onDeviceReady(BluetoothDevice device) {
        LogLevel logLevel = LogLevel.LevelInfo;
        Object placeholder = null;
        LogLayer logLayer = LogLayer.LayerDrivers;
        StringBuilder message = new StringBuilder("Advertise Connected device ");
        
        String address = device.getAddress();
        message.append(address);
        
        // A fresh random UUID keys both maps for this device, so a device that reconnects gets a
        // new connector and identifier.
        String identifier = UUID.randomUUID().toString();
        int transportType = this.getTransportType();
        GattServerDriver helper = this.getGattServer();
        Connector connector = new GattConnector(identifier, transportType, helper, device, this.profile);
        
        // This class is both delegate and invalidation delegate, so connected, disconnected,
        // failedConnecting and onInvalidated arrive here.
        connector.setDelegate(this);
        connector.setInvalidationDelegate(this);
        connector.connect(null);
        
        this.getConnectors().put(connector.getIdentifier(), connector);
    }
    
    @Override
    public final void onServiceReady(BluetoothGattService service) {
        LogLevel reportingLogLevel = LogLevel.LevelInfo;
        Object reportingPlaceholder = null;
        LogLayer reportingLogLayer = LogLayer.LayerDrivers;
        
        // Other services added to the server are ignored, and advertising is also skipped if the
        // adapter is no longer enabled by now.
        if (service.getUuid().toString().equalsIgnoreCase(GattProfile.getServiceUuid())) {
            
            reportingLogLevel = LogLevel.LevelInfo;
            reportingPlaceholder = null;
            reportingLogLayer = LogLayer.LayerDrivers;
            
            if (this.isBleSupported()) {
                this.scheduleAdvertise(true);
            }
        }
    }
    
    /**
     * Reported as a failed start, the same path startDriver uses when startService returns false.
     */
    @Override
    public final void onServiceFailed() {
        LogLevel logLevel = LogLevel.LevelInfo;
        Object placeholder = null;
        LogLayer logLayer = LogLayer.LayerDrivers;
        Error error = new Error(ErrorCode.AdapterBusy, "Add service has failed", "Adapter failed advertising", "");
        super.onFailedStarting(this, error);
    }
    
    @Override
    public final void connected(Connector connector) {
        // The input stream is bound to the profile's write characteristic and the output stream to
        // its read characteristic, both looked up on this server's service. The casts hold because
        // onDeviceReady creates GattConnectors with this delegate.
        GattInputStream inStream = new GattInputStream(connector.getIdentifier(), this.getTransportType(), true,
                getGattServer(), ((GattConnector) connector).getDevice(),
                getGattServer().getService(profile.getService().getUuid())
                        .getCharacteristic(this.profile.getWriteCharacteristic().getUuid()),
                connector);
        GattOutputStream outStream = new GattOutputStream(connector.getIdentifier(), this.getTransportType(), true,
                getGattServer(), ((GattConnector) connector).getDevice(),
                getGattServer().getService(profile.getService().getUuid())
                        .getCharacteristic(this.profile.getReadCharacteristic().getUuid()),
                connector);
        GattStreamPair streams = new GattStreamPair(connector.getIdentifier(), getTransportType(), inStream, outStream);
        BleTransport channel = new BleTransport(connector.getIdentifier(), getTransportType(), streams, null);
        BleConnection connection = new BleConnection(connector.getIdentifier(), connector.getTransportType(), connector, channel);
        // Registered both here and with the GATT server under the connector's device.
        this.getProviders().put(connector.getIdentifier(), connection);
        this.getGattServer().addProvider(connection, ((GattConnector) connector).getDevice());
        super.onProviderFound(this, connection);
    }
    
    @Override
    public final void disconnected(Connector connector, Error error) {
        // The connector entry goes first. A provider failure is reported only if connected had
        // created a provider.
        this.getConnectors().remove(connector.getIdentifier());
        Provider provider;
        if ((provider = (Provider) this.getProviders().get(connector.getIdentifier())) != null) {
            this.removeProvider(connector.getIdentifier());
            this.getGattServer().removeProvider(provider);
            super.onProviderFailed(this, provider, error);
        }
    }
    
    @Override
    public final void failedConnecting(Connector connector, Error error) {
        LogLevel logLevel = LogLevel.LevelInfo;
        Object placeholder = null;
        LogLayer logLayer = LogLayer.LayerDrivers;
        // Only the connector entry is dropped; no provider failure is reported.
        this.getConnectors().remove(connector.getIdentifier());
    }
    
    @Override
    public final void changedState(Connector connector) {
    }
    
    @Override
    public final void onInvalidated(Connector connector, Error error) {
        LogLevel logLevel = LogLevel.LevelInfo;
        Object placeholder = null;
        LogLayer logLayer = LogLayer.LayerDrivers;
        // Same cleanup as disconnected, for a connector that became invalid.
        this.getConnectors().remove(connector.getIdentifier());
        Provider provider;
        if ((provider = (Provider) this.getProviders().get(connector.getIdentifier())) != null) {
            this.removeProvider(connector.getIdentifier());
            this.getGattServer().removeProvider(provider);
            super.onProviderFailed(this, provider, error);
        }
    }
    
    @Override
    public final void onAvailable() {
        LogLevel logLevel = LogLevel.LevelInfo;
        Object placeholder = null;
        LogLayer logLayer = LogLayer.LayerDrivers;
        // The adapter is back on; readiness is reported unless the driver is already running.
        if (super.getState() != Advertiser.State.Running) {
            super.onAdapterReady(this);
        }
    }

    @Override
    public final void onUnavailable() {
        LogLevel logLevel = LogLevel.LevelInfo;
        Object placeholder = null;
        LogLayer logLayer = LogLayer.LayerDrivers;
        // A stop is reported only if the driver was running or starting. The callback is dropped
        // so a later start registers a new one.
        if (super.getState() == Advertiser.State.Running || super.getState() == Advertiser.State.Starting) {
            Error error = new Error(ErrorCode.AdapterDisabled, "Adapter unavailable", "Adapter is off", "");
            this.callback = null;
            super.onStopped(this, error);
        }
        // Cleared before profile is replaced, so the next getGattServer builds a new server from
        // the new profile.
        gattServer = null;
        profile = new GattProfile();
        if (this.getProviders().size() == 0) {
            return;
        }
        // Identifiers are copied first because disconnected removes entries from both maps during
        // the loop. Each provider is looked up in connectors under the same identifier.
        String[] identifiers = (String[]) this.getProviders().keySet().toArray(new String[this.getProviders().size()]);
        for (int i = 0; i < identifiers.length; i++) {
            Error error = new Error(ErrorCode.AdapterDisabled, "BLE adapter disabled.", "", "");
            this.disconnected((Connector) this.getConnectors().get(identifiers[i]), error);
        }
    }

    @Override
    public final void dispose() {
        // Keys are copied so the loop does not walk the live key set while connectors disconnect.
        String[] identifiers = (String[]) this.getConnectors().keySet().toArray(new String[this.getConnectors().size()]);
        for (int i = 0; i < identifiers.length; i++) {
            new Error(ErrorCode.AdapterDisabled, "BLE adapter destroyed", "", "");
            ((Connector) this.getConnectors().get(identifiers[i])).disconnect();
        }
    }
}
