package com.lantavel.hype.drivers.ble.gatt;

/**
 * Told when a GATT client's link ends with status GATT_FAILURE.
 */
public interface GattFailureListener {
    /**
     * Signals that the link, or the attempt to make it, ended with status GATT_FAILURE (257).
     */
    void onGattFailure();
}
