/*
 * Calls onOpened. SocketReader queues it once its thread is marked running, before the first read.
 */
package com.lantavel.hype.drivers.net.stream;

final class OpenedNotifier implements Runnable {

    private SocketReader reader;

    OpenedNotifier(SocketReader reader) {
        this.reader = reader;
    }

    @Override
    public final void run() {

        //noinspection unchecked
        ((ReaderListener)
                this.reader.listenerRef.get()).onOpened();

    }

}
