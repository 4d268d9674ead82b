/*
 * Delivers one characteristic write request, captured by GattServerCallback, to the
 * GattServerListener on the BLE executor. Every write reaches the listener with all seven values
 * as received, whatever responseNeeded is. preparedWrite and offset let the listener place the
 * queued parts of a long write, which a later ExecuteWriteTask either commits or aborts.
 */
package com.lantavel.hype.drivers.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

/**
 * Forwards characteristic writes to the listener, whether or not the client asked for a response.
 */
final class CharacteristicWriteTask implements Runnable {
    private GattServerCallback callback;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothDevice device;
    private int offset;
    private boolean preparedWrite;
    private int requestId;
    private boolean responseNeeded;
    /**
     * The array is stored as passed in, with no copy made here, and is read only when run
     * executes.
     */
    private byte[] value;

    CharacteristicWriteTask(GattServerCallback gattServerCallback, boolean responseNeeded, byte[] value, int requestId, int offset,
            BluetoothGattCharacteristic characteristic, BluetoothDevice device, boolean preparedWrite) {
        this.callback = gattServerCallback;
        this.responseNeeded = responseNeeded;
        this.value = value;
        this.requestId = requestId;
        this.offset = offset;
        this.characteristic = characteristic;
        this.device = device;
        this.preparedWrite = preparedWrite;
    }

    @Override
    public final void run() {
        // Only the log text differs for writes without a response; the listener gets them too.
        if (responseNeeded) {
            LogLevel logLevel = LogLevel.LevelInfo;
            LogLayer logLayer = LogLayer.LayerDrivers;
            StringBuilder stringBuilder = new StringBuilder("onCharacteristicWriteRequest length: ");
            stringBuilder.append(value.length);
            stringBuilder.append(" responseNeeded: ");
            stringBuilder.append(responseNeeded);
            stringBuilder.append(" request id: ");
            stringBuilder.append(requestId);
            stringBuilder.append(" offset: ");
            stringBuilder.append(offset);
            stringBuilder.append(" characteristic: ");
            stringBuilder.append(characteristic.getUuid().toString());
        } else {
            LogLevel logLevel2 = LogLevel.LevelInfo;
            LogLayer logLayer2 = LogLayer.LayerDrivers;
            StringBuilder stringBuilder2 = new StringBuilder("onCharacteristicWriteRequest unreliable length: ");
            stringBuilder2.append(this.value.length);
        }
        // The argument order differs from the constructor's and follows the listener's signature:
        // requestId comes before characteristic, and offset and value go last, so two adjacent
        // booleans or ints swapped here would still compile.
        this.callback.getCallback().onCharacteristicWriteRequest(this.device, this.requestId, this.characteristic, this.preparedWrite, this.responseNeeded,
                this.offset, this.value);
    }
}
