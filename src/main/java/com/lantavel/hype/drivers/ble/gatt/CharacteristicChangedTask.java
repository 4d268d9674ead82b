/*
 * Carries a remote characteristic change from GattCallbackHandler onto the BLE executor; run
 * fetches the handler's listener at that moment, through its weak reference, and passes it only
 * the characteristic, not the connection.
 */
package com.lantavel.hype.drivers.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

final class CharacteristicChangedTask implements Runnable {
    private GattCallbackHandler owner;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;

    CharacteristicChangedTask(GattCallbackHandler gattCallbackHandler, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        this.owner = gattCallbackHandler;
        this.gatt = bluetoothGatt;
        this.characteristic = bluetoothGattCharacteristic;
    }

    public final void run() {
        this.owner.getListener().onCharacteristicChanged(this.characteristic);
    }
}
