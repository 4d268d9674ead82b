/*
 * Declares the events that GattServerCallback's tasks deliver, each one on the BLE transport's
 * executor thread. Read and write requests carry a requestId that the implementation answers.
 * Connection, notification and service results arrive already split into success and failure
 * methods.
 */
package com.lantavel.hype.drivers.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.lantavel.hype.Error;

interface GattServerListener {
    /**
     * The implementation answers requestId with the characteristic's value.
     */
    void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic);

    /**
     * The implementation answers requestId with the descriptor's value.
     */
    void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor);

    void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset,
            byte[] value);

    void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset,
            byte[] value);

    void onDeviceConnected(BluetoothDevice device);

    /**
     * gattError uses ErrorCode.NotConnected both for a normal disconnect and for a failed GATT
     * status.
     */
    void onDeviceDisconnected(BluetoothDevice device, Error gattError);

    void onExecuteAborted(BluetoothDevice device);

    void onExecuteWrite(BluetoothDevice device, int requestId);

    void onMtuChanged(BluetoothDevice device, int mtu);

    /**
     * status is never GATT_SUCCESS here, because successful notifications go to
     * onNotificationSent.
     */
    void onNotificationFailed(BluetoothDevice device, int status);

    void onNotificationSent(BluetoothDevice device, int status);

    void onServiceAddFailed(BluetoothGattService service);

    void onServiceAdded(BluetoothGattService service);
}
