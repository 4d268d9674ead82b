package com.lantavel.hype.drivers.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;

/**
 * Descriptor write task.
 * This represents an asynchronous write operation for the given descriptor.
 */

final class WriteDescriptorTask
        implements Runnable {
    // The descriptor to write.
    private BluetoothGattDescriptor descriptor;

    // The controller for the GATT service.
    private GattClient controller;

    /**
     * Constructor.
     *
     * @param controller the controller for the GATT service.
     * @param descriptor the descriptor to write the value into.
     */
    WriteDescriptorTask(GattClient controller, BluetoothGattDescriptor descriptor) {
        this.controller = controller;
        this.descriptor = descriptor;
    }

    /**
     * The operation to be performed when the background execution starts.
     */
    @Override
    public void run() {
        try {
            // The lock keeps this descriptor write from overlapping other GATT operations.
            this.controller.acquireOperationLock();

            // Note: only execute a Write if we are still connected.
            boolean started = false;
            if (this.controller.isConnected()) {
                BluetoothGatt gatt = this.controller.obtainGatt();
                started = gatt.writeDescriptor(descriptor);
            }

            // Note: in case the Write operation did not start, report the failure here.
            if (started == false) {
                // A write that never started is reported as a protocol violation.
                Error error = new Error(ErrorCode.ProtocolViolation, "Subscribe descriptor fail",
                        "", "");
                controller.onDescriptorWriteError(controller.obtainGatt(), descriptor, error);
            }
        } catch (InterruptedException e) {
            Error error = new Error(ErrorCode.Unknown, "Unknown",
                    "", "");
            // An interrupt while waiting for the lock is reported with an unknown error code.
            controller.onDescriptorWriteError(controller.obtainGatt(), descriptor, error);
        }
    }
}
