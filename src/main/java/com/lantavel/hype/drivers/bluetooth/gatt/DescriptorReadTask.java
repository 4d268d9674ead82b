/*
 * Passes one descriptor read request from the GATT server callback to the GattServerListener on
 * the BLE executor, with the device, requestId, offset and descriptor exactly as received.
 */
package com.lantavel.hype.drivers.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

/**
 * Forwards a descriptor read to the listener with the device, requestId and offset to answer.
 */
final class DescriptorReadTask implements Runnable {
    private GattServerCallback callback;
    private BluetoothDevice device;
    private int requestId;
    private int offset;
    private BluetoothGattDescriptor descriptor;

    DescriptorReadTask(GattServerCallback gattServerCallback, BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        this.callback = gattServerCallback;
        this.device = device;
        this.requestId = requestId;
        this.offset = offset;
        this.descriptor = descriptor;
    }

    @Override
    public final void run() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        // Nothing here sends a response, and answering requestId is left to the listener.
        callback.getCallback().onDescriptorReadRequest(device, requestId, offset, descriptor);
    }
}
