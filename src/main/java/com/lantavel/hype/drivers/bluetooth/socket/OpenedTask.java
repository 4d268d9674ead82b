/*
 * Calls the reader listener's onOpened on the executor thread.
 */
package com.lantavel.hype.drivers.bluetooth.socket;

final class OpenedTask implements Runnable {
    private BluetoothReader reader;

    OpenedTask(BluetoothReader reader) {
        this.reader = reader;
    }

    @Override
    public final void run() {
        ((ReaderListener)this.reader.listener.get()).onOpened();
    }
}
