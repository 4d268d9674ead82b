/*
 * Relays the end of service discovery to the handler's listener on the BLE executor.
 */
package com.lantavel.hype.drivers.ble.gatt;

import android.bluetooth.BluetoothGatt;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

final class ServicesDiscoveredTask implements Runnable {
    private int status;
    private GattCallbackHandler owner;
    private BluetoothGatt gatt;

    ServicesDiscoveredTask(GattCallbackHandler gattCallbackHandler, int status, BluetoothGatt bluetoothGatt) {
        this.owner = gattCallbackHandler;
        this.status = status;
        this.gatt = bluetoothGatt;
    }

    public final void run() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        StringBuilder sb = new StringBuilder("onServicesDiscovered status: ");
        sb.append(this.status);
        if (this.status == BluetoothGatt.GATT_SUCCESS) {
            // getServices is called when the task runs, on the executor thread, and the list goes
            // to the listener as is; a failure passes the status code alone.
            this.owner.getListener().onServicesDiscovered(this.gatt.getServices());
        } else {
            this.owner.getListener().onServicesDiscoveryFailed(this.status);
        }
    }
}
