package com.lantavel.hype.drivers.ble.gatt;

/**
 * This interface defines the signal handlers for
 * routine-level signaling.
 */
public interface GattFailureListener {
    /**
     * Performs the current step in the GATT routine.
     */
    void onGattFailure();
}
