package com.lantavel.hype.drivers.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

/**
 * Notifies when a device or a GATT service is ready, and when adding the service failed.
 */
public interface GattSessionListener {
    void onDeviceReady(BluetoothDevice bluetoothDevice);

    void onServiceReady(BluetoothGattService bluetoothGattService);

    /**
     * Adding the profile's service to the GATT server failed.
     */
    void onServiceFailed();
}
