/*
 * Callbacks from a BluetoothWriter: start calls onSpaceAvailable or onError, and fail calls
 * onClosed.
 */
package com.lantavel.hype.drivers.bluetooth.socket;

import com.lantavel.hype.Error;

public interface WriterListener {
    void onSpaceAvailable();

    void onError(Error error);

    void onClosed(Error error);
}
