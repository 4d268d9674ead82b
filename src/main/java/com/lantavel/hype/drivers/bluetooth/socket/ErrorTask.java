/*
 * Passes a reader's input-open failure to its listener's onError on the executor thread.
 */
package com.lantavel.hype.drivers.bluetooth.socket;

import com.lantavel.hype.Error;

final class ErrorTask implements Runnable {
    private BluetoothReader reader;
    private Error error;

    ErrorTask(BluetoothReader reader, Error error) {
        this.reader = reader;
        this.error = error;
    }

    @Override
    public final void run() {
        ((ReaderListener)this.reader.listener.get()).onError(this.error);
    }
}
