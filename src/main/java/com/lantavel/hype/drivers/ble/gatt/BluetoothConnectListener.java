package com.lantavel.hype.drivers.ble.gatt;

import com.lantavel.hype.Error;

/**
 * This interface defines the signal handlers for
 * GATT-level signaling.
 */
public interface BluetoothConnectListener {
    /**
     * Signals that we are ready to receive new operations.
     */
    void onConnected();

    /**
     * Signals that a GATT operation has failed.
     *
     * @param error the error which caused the failure.
     */
    void onFailed(Error error);
}
