package com.lantavel.hype.drivers.ble.gatt;

import com.lantavel.hype.Error;

/**
 * Receives the outcome of a Bluetooth classic (RFCOMM) connect attempt; no GATT is involved.
 */
public interface BluetoothConnectListener {
    /**
     * Signals that the socket connected.
     */
    void onConnected();

    /**
     * Signals that the connect attempt failed.
     *
     * @param error the error which caused the failure.
     */
    void onFailed(Error error);
}
