package com.lantavel.hype.drivers.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

/**
 * Notifies when a device or a GATT service is ready, and offers release for teardown.
 */
public interface GattSessionListener {
    void onDeviceReady(BluetoothDevice bluetoothDevice);

    void onServiceReady(BluetoothGattService bluetoothGattService);

    void onServiceFailed();
}
