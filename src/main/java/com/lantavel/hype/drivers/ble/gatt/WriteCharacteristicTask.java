package com.lantavel.hype.drivers.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Characteristic write task.
 * This represents an asynchronous write operation for the given characteristic.
 */

final class WriteCharacteristicTask
        implements Runnable {
    // The characteristic to write.
    private BluetoothGattCharacteristic characteristic;

    // The value to write.
    private byte[] value;

    // The controller for the GATT service.
    private GattClient controller;

    /**
     * Constructor.
     *
     * @param controller     the controller for the GATT service.
     * @param characteristic the characteristic to write.
     * @param value          the value to write.
     */
    WriteCharacteristicTask(GattClient controller, BluetoothGattCharacteristic characteristic, byte[] value) {
        this.controller = controller;
        this.characteristic = characteristic;
        this.value = value;
    }

    /**
     * The operation to be performed when the background execution starts.
     */
    @Override
    public void run() {
        // A value that cannot be set is never written; only the ready flag is restored.
        if (this.characteristic.setValue(this.value) != false) {
            try {
                // The operation lock serializes GATT operations, since only one may be outstanding
                // at a time.
                this.controller.acquireOperationLock();

                // Note: only execute a Write if we are still connected.
                boolean started = false;
                if (this.controller.isConnected()) {
                    BluetoothGatt gatt = this.controller.obtainGatt();
                    started = gatt.writeCharacteristic(this.characteristic);
                }

                // Note: in case the Write operation did not start, handle it here
                // as a finished write.
                if (started == false) {
                    // A write that never started is handled as a finished write with a null GATT,
                    // so the next operation is not blocked.
                    this.controller.handleWriteFailure(null, this.characteristic);
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting for the lock is also handled as a finished write.
                this.controller.handleWriteFailure(null, this.characteristic);
            }

            // Note: if the value held by the characteristic has a different length
            // than the value set, disconnect.
            if (this.value.length != this.characteristic.getValue().length) {
                // A length mismatch drops the whole connection rather than sending a partial
                // value.
                this.controller.disconnect();
                return;
            }
        } else {
            // Note: the value could not be set, so mark the controller as ready.
            this.controller.setReady(true);
        }
    }
}
