/*
 * Reports whether a descriptor write succeeded to the handler's listener on the BLE executor; if
 * the weak reference has been cleared by the time the task runs, the result is dropped.
 */
package com.lantavel.hype.drivers.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.lantavel.hype.ErrorCode;

final class DescriptorWriteTask implements Runnable {
    private int status;
    private GattCallbackHandler owner;
    private BluetoothGatt gatt;
    private BluetoothGattDescriptor descriptor;

    DescriptorWriteTask(GattCallbackHandler gattCallbackHandler, int status, BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor) {
        this.owner = gattCallbackHandler;
        this.status = status;
        this.gatt = bluetoothGatt;
        this.descriptor = bluetoothGattDescriptor;
    }

    public final void run() {
        GattListener listener;
        if ((listener = this.owner.getListener()) != null) {
            if (this.status == BluetoothGatt.GATT_SUCCESS) {
                listener.onDescriptorWrite(this.gatt, this.descriptor);
                return;
            }
            // A failed write is reported as a ProtocolViolation error without the raw status, so
            // every non-zero code looks the same to the listener.
            com.lantavel.hype.Error error = new com.lantavel.hype.Error(ErrorCode.ProtocolViolation, "Subscribe descriptor fail", "Status return insuccess", "");
            listener.onDescriptorWriteError(this.gatt, this.descriptor, error);
        }
    }
}
