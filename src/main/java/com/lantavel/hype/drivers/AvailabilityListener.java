/*
 * Callback pair for something becoming available or unavailable; BluetoothStateListener extends
 * it.
 */
package com.lantavel.hype.drivers;

public interface AvailabilityListener {
    void onAvailable();

    void onUnavailable();
}
