/*
 * Ends a client's prepared-write sequence. With execute true it calls onExecuteWrite with the
 * requestId to answer, and with false it calls onExecuteAborted, which takes no requestId, so the
 * listener can commit or drop the parts gathered by earlier write tasks.
 */
package com.lantavel.hype.drivers.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

final class ExecuteWriteTask implements Runnable {
    private GattServerCallback callback;
    private boolean execute;
    private BluetoothDevice device;
    private int requestId;

    ExecuteWriteTask(GattServerCallback gattServerCallback, boolean execute, BluetoothDevice device, int requestId) {
        this.callback = gattServerCallback;
        this.execute = execute;
        this.device = device;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        if (execute) {
            callback.getCallback().onExecuteWrite(device, requestId);
        } else {
            callback.getCallback().onExecuteAborted(device);
        }
    }
}
