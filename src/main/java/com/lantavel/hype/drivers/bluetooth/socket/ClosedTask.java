/*
 * Delivers a reader failure on the executor thread: onClosed first, then onInvalidated, with the
 * same error.
 */
package com.lantavel.hype.drivers.bluetooth.socket;

import com.lantavel.hype.Error;

final class ClosedTask implements Runnable {
    private BluetoothReader reader;
    private Error error;

    ClosedTask(BluetoothReader reader, Error error) {
        this.reader = reader;
        this.error = error;
    }

    @Override
    public final void run() {
        ((ReaderListener)this.reader.listener.get()).onClosed(this.error);
        ((ReaderListener)this.reader.listener.get()).onInvalidated(this.error);
    }
}
