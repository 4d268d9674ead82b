/*
 * Reports whether the GATT server accepted a service, calling onServiceAdded on GATT_SUCCESS and
 * onServiceAddFailed otherwise, both with the service object from the platform callback.
 */
package com.lantavel.hype.drivers.bluetooth.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

final class ServiceAddedTask implements Runnable {
    private GattServerCallback callback;
    private BluetoothGattService service;
    private int status;

    ServiceAddedTask(GattServerCallback gattServerCallback, int status, BluetoothGattService service) {
        this.callback = gattServerCallback;
        this.status = status;
        this.service = service;
    }

    @Override
    public final void run() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        StringBuilder stringBuilder = new StringBuilder("onServiceAdded status: ");
        stringBuilder.append(status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.getCallback().onServiceAdded(service);
        } else {
            // The failing status itself is not passed on, so the listener learns only which
            // service failed.
            callback.getCallback().onServiceAddFailed(service);
        }
    }
}
