package com.lantavel.hype.drivers.ble.gatt;

import android.bluetooth.BluetoothGatt;

import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.GattServiceHelper;

/**
 * Service discovery operation to be performed by the service.
 * This will perform service discovery on the current GATT. If the discovery
 * operation cannot be started, the failure is reported from a background executor.
 */

final class DiscoverServicesTask
        implements Runnable {
    // The controller for the GATT service.
    final GattClient controller;

    /**
     * Constructor.
     *
     * @param controller the controller for the GATT service.
     */
    DiscoverServicesTask(GattClient controller) {
        this.controller = controller;
    }

    /**
     * The operation to be performed when the background execution starts.
     */
    @Override
    public void run() {
        boolean started = false;

        if (this.controller.isConnected()) {
            BluetoothGatt gatt = this.controller.obtainGatt();
            // Discovery is started only while connected; otherwise it is treated as not started.
            started = gatt.discoverServices();
        }

        if (started == false) {
            // The failure is reported from a separate executor rather than from inside this task.
            GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new DiscoverFailedTask(this));
            return;
        }

        // Success here means discovery was started; its results arrive later through the GATT
        // callback.
        this.controller.scheduleDiscoveryTimeout();
    }
}
