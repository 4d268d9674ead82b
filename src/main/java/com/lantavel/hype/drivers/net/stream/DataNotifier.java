/*
 * Delivers one read to onData. SocketReader copies each read into an array sized to the bytes
 * read, so the array's length equals the data length.
 */
package com.lantavel.hype.drivers.net.stream;

final class DataNotifier implements Runnable {

    private byte[] data;
    private SocketReader reader;

    DataNotifier(SocketReader reader, byte[] data) {
        this.reader = reader;
        this.data = data;
    }

    @Override
    public final void run() {

        //noinspection unchecked
        ((ReaderListener)
                this.reader.listenerRef.get()).onData(this.data);

    }

}
