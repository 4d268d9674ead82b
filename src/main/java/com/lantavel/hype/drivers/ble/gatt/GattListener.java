package com.lantavel.hype.drivers.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.List;

/**
 * Receives the events queued by GattCallbackHandler. Success and failure arrive through separate
 * methods. Only onDisconnected and onServicesDiscoveryFailed receive the raw status code.
 */
interface GattListener {
    void onCharacteristicChanged(BluetoothGattCharacteristic bluetoothGattCharacteristic);

    /**
     * A characteristic write completed with a non-zero status; success goes to
     * onCharacteristicWritten.
     */
    void onCharacteristicWriteFailed(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic);

    void onCharacteristicWritten(BluetoothGattCharacteristic bluetoothGattCharacteristic);

    void onConnected(BluetoothGatt bluetoothGatt);

    void onDescriptorWriteError(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, com.lantavel.hype.Error error);

    void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor);

    /**
     * The link dropped or a connection attempt failed: a non-zero status, or STATE_DISCONNECTED.
     * status is 0 for a clean disconnect and a GATT error code otherwise.
     */
    void onDisconnected(BluetoothGatt bluetoothGatt, int status);

    void onMtuChangeFailed(BluetoothGatt bluetoothGatt, int mtu);

    void onMtuChanged(int mtu);

    void onServicesDiscovered(List services);

    void onServicesDiscoveryFailed(int status);
}
