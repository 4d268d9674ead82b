/*
 * Hands a descriptor write request to the GattServerListener on the BLE executor, but only when
 * the client asked for a response. A write with responseNeeded false reaches the end of run
 * without calling the listener, unlike CharacteristicWriteTask, which forwards both kinds.
 */
package com.lantavel.hype.drivers.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

final class DescriptorWriteTask implements Runnable {
    private GattServerCallback callback;
    private BluetoothGattDescriptor descriptor;
    private BluetoothDevice device;
    private int offset;
    private boolean preparedWrite;
    private int requestId;
    private boolean responseNeeded;
    private byte[] value;

    DescriptorWriteTask(GattServerCallback gattServerCallback, BluetoothDevice device, boolean responseNeeded, byte[] value, int requestId, int offset,
            BluetoothGattDescriptor descriptor, boolean preparedWrite) {
        this.callback = gattServerCallback;
        this.device = device;
        this.responseNeeded = responseNeeded;
        this.value = value;
        this.requestId = requestId;
        this.offset = offset;
        this.descriptor = descriptor;
        this.preparedWrite = preparedWrite;
    }

    @Override
    public final void run() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        StringBuilder stringBuilder = new StringBuilder("onDescriptorWriteRequest device: ");
        stringBuilder.append(device.toString());
        // The early return keeps the two cases apart: with responseNeeded true the listener is
        // called and the remaining lines are skipped, and otherwise the listener call never
        // happens.
        if (responseNeeded) {
            logLevel = LogLevel.LevelInfo;
            logLayer = LogLayer.LayerDrivers;
            stringBuilder = new StringBuilder("onDescriptorWriteRequest reliable length: ");
            stringBuilder.append(value.length);
            stringBuilder.append(" request id: ");
            stringBuilder.append(requestId);
            stringBuilder.append(" offset: ");
            stringBuilder.append(offset);
            stringBuilder.append(" descriptor: ");
            stringBuilder.append(descriptor.getUuid().toString());
            // preparedWrite and offset are forwarded so the listener can place one part of a long
            // write, and a later ExecuteWriteTask ends that sequence.
            callback.getCallback().onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
            return;
        }
        logLevel = LogLevel.LevelInfo;
        logLayer = LogLayer.LayerDrivers;
        stringBuilder = new StringBuilder("onDescriptorWriteRequest unreliable length ");
        stringBuilder.append(value.length);
    }
}
