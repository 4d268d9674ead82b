/*
 * Passes one copied chunk from the reader to its listener's onData on the executor thread.
 */
package com.lantavel.hype.drivers.bluetooth.socket;

final class DataTask implements Runnable {
    private BluetoothReader reader;
    private byte[] data;

    DataTask(BluetoothReader reader, byte[] data) {
        this.reader = reader;
        this.data = data;
    }

    @Override
    public final void run() {
        ((ReaderListener)this.reader.listener.get()).onData(this.data);
    }
}
