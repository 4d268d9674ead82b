/*
 * Delivers a finished MTU negotiation to the handler's listener on the BLE executor: GATT_SUCCESS
 * passes just the mtu to onMtuChanged, and any other status passes the connection and mtu to
 * onMtuChangeFailed without the code.
 */
package com.lantavel.hype.drivers.ble.gatt;

import android.bluetooth.BluetoothGatt;

final class MtuChangedTask implements Runnable {
    private GattCallbackHandler owner;
    private int status;
    private BluetoothGatt gatt;
    private int mtu;

    MtuChangedTask(GattCallbackHandler gattCallbackHandler, int status, BluetoothGatt bluetoothGatt, int mtu) {
        this.owner = gattCallbackHandler;
        this.status = status;
        this.gatt = bluetoothGatt;
        this.mtu = mtu;
    }

    public final void run() {
        if (this.status == BluetoothGatt.GATT_SUCCESS) {
            this.owner.getListener().onMtuChanged(this.mtu);
        } else {
            this.owner.getListener().onMtuChangeFailed(this.gatt, this.mtu);
        }
    }
}
