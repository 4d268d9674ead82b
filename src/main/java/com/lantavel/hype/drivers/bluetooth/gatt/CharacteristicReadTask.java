/*
 * Carries one characteristic read request from the GATT server callback onto the BLE executor and
 * hands it, unchanged, to the current GattServerListener. GattServerCallback builds it with the
 * device, requestId, offset and characteristic it received, and run passes the same four values
 * on, so the listener must answer that requestId itself.
 */
package com.lantavel.hype.drivers.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

/**
 * Forwards a characteristic read to the listener with the device, requestId and offset to answer.
 */
final class CharacteristicReadTask implements Runnable {
    private GattServerCallback callback;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothDevice device;
    private int offset;
    private int requestId;

    CharacteristicReadTask(GattServerCallback gattServerCallback, BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        this.callback = gattServerCallback;
        this.device = device;
        this.requestId = requestId;
        this.offset = offset;
        this.characteristic = characteristic;
    }

    @Override
    public final void run() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        StringBuilder stringBuilder = new StringBuilder("onCharacteristicReadRequest device: ");
        stringBuilder.append(device.getAddress());
        stringBuilder.append(" requestId: ");
        stringBuilder.append(requestId);
        stringBuilder.append(" offset: ");
        stringBuilder.append(offset);
        // The listener is fetched when the task runs, not when it was created, so a listener set
        // in between receives the request.
        callback.getCallback().onCharacteristicReadRequest(device, requestId, offset, characteristic);
    }
}
