/*
 * Builds, once per registry, the list of transport drivers this device and app can use, and
 * answers whether every driver is in a given state. For each transport bit, support checks through
 * ExpiryTracker, hardware checks and GattServiceHelper permission checks decide whether a driver
 * is created. Each created driver gets a random UUID identifier and the two delegates given at
 * construction. DriverManager reads the list to start, stop and dispose drivers, and its tasks use
 * allInState to decide when the whole group has stopped or failed.
 */
package com.lantavel.hype.drivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.bluetooth.BluetoothDriver;
import com.lantavel.hype.drivers.ble.BluetoothLeDriver;
import com.lantavel.hype.drivers.nsd.NsdDriver;
import com.lantavel.hype.drivers.wifi.WifiP2pDriver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

final class DriverRegistry {
    /**
     * Null until the first getDrivers call with a context, then fixed: later permission or
     * hardware changes neither add nor remove drivers.
     */
    private List drivers;
    private Context context;
    /**
     * Read when drivers are created; if a referent is gone by then, drivers get a null delegate.
     */
    private WeakReference managerListener;
    private WeakReference driverListener;

    public DriverRegistry(Context context, DriverStateDelegate managerListener, ProviderDelegate driverListener) {
        this.context = context;
        this.managerListener = new WeakReference(managerListener);
        this.driverListener = new WeakReference(driverListener);
    }

    /**
     * False below API 18 (JELLY_BEAN_MR2), so no Bluetooth driver is created there, and false when
     * the device reports no adapter.
     */
    private boolean isBluetoothSupported() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if(bluetoothAdapter != null) {
                return true;
            }
        }

        return false;
    }

    public final List getDrivers() {
        // With no context, null is returned every time and no list is cached.
        if(this.context == null) {
            return null;
        } else {
            if(this.drivers == null) {
                this.drivers = new ArrayList();

                // One driver candidate per transport bit: 1, 2, 4, 8, 16
                for(int transport = 1; transport < 31; transport <<= 1) {
                    Driver driver = null;
                    // The chain stops at its first match, so each bit yields at most one driver,
                    // and a transport that fails its support or permission check simply gets none.
                    if((transport & TransportType.BluetoothLowEnergy) != 0 && ExpiryTracker.isTransportSupported(TransportType.BluetoothLowEnergy) && this.isBluetoothSupported() && GattServiceHelper.canUseBluetoothLe(this.context)) {
                        driver = new BluetoothLeDriver(UUID.randomUUID().toString(), this.context);
                    } else if((transport & TransportType.BluetoothClassic) != 0 && ExpiryTracker.isTransportSupported(TransportType.BluetoothClassic) && this.isBluetoothSupported() && GattServiceHelper.hasBluetoothLePermissions(this.context)) {
                        driver = new BluetoothDriver(UUID.randomUUID().toString(), this.context);
                    } else if((transport & TransportType.WifiDirect) != 0 && ExpiryTracker.isTransportSupported(TransportType.WifiDirect) && this.context.getSystemService(Context.WIFI_P2P_SERVICE) != null && GattServiceHelper.canChangeWifiState(this.context)) {
                        driver = new WifiP2pDriver(UUID.randomUUID().toString(), this.context);
                    } else if((transport & TransportType.NetworkServiceDiscovery) != 0 && ExpiryTracker.isTransportSupported(TransportType.NetworkServiceDiscovery) && GattServiceHelper.hasNetworkStatePermission(this.context)) {
                        driver = new NsdDriver(UUID.randomUUID().toString(), this.context);
                    } else if((transport & 16) != 0) {
                        ExpiryTracker.isTransportSupported(16);
                    }

                    if(driver != null) {
                        driver.setStateDelegate(this.managerListener == null?null:(DriverStateDelegate)this.managerListener.get());
                        driver.setProviderDelegate(this.driverListener == null?null:(ProviderDelegate)this.driverListener.get());
                        driver.getTransportType();
                        this.drivers.add(driver);
                    }
                }
            }

            return this.drivers;
        }
    }

    /**
     * Returns true for an empty list. Example: states Idle, Idle, Running checked against Idle
     * return false at the third driver.
     */
    public final boolean allInState(Driver.DriverState state) {
        List drivers = this.getDrivers();
        Iterator iterator = drivers.iterator();

        while(iterator.hasNext()) {
            Driver driver = (Driver)iterator.next();
            if(driver.getState() != state) {
                return false;
            }
        }

        return true;
    }
}
