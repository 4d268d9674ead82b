/*
 * Callbacks a BluetoothReader makes through its tasks on the executor thread.
 */
package com.lantavel.hype.drivers.bluetooth.socket;

import com.lantavel.hype.Error;

public interface ReaderListener {
    void onData(byte[] bytes);

    void onError(Error error);

    void onClosed(Error error);

    void onOpened();

    void onInvalidated(Error cause);
}
