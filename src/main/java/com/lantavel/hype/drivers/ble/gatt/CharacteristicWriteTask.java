/*
 * Delivers the outcome of a characteristic write, queued by
 * GattCallbackHandler.onCharacteristicWrite, to the handler's listener on the BLE executor,
 * splitting it into a success call and a failure call.
 */
package com.lantavel.hype.drivers.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

final class CharacteristicWriteTask implements Runnable {
    private int status;
    private GattCallbackHandler owner;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;

    CharacteristicWriteTask(GattCallbackHandler gattCallbackHandler, int status, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        this.owner = gattCallbackHandler;
        this.status = status;
        this.gatt = bluetoothGatt;
        this.characteristic = bluetoothGattCharacteristic;
    }

    public final void run() {
        // Only GATT_SUCCESS (0) counts as written; any other code, such as 133, goes to the
        // failure call, which also gets the connection but not the code.
        if (this.status == BluetoothGatt.GATT_SUCCESS) {
            this.owner.getListener().onCharacteristicWritten(this.characteristic);
        } else {
            this.owner.getListener().onCharacteristicWriteFailed(this.gatt, this.characteristic);
        }
    }
}
