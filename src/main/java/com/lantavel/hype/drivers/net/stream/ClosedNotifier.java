/*
 * Reports the end of a SocketReader connection. Queued by stopWithError, it passes the same error
 * to onClosed and then onDisconnected, reading the listener from the weak reference for each call.
 */
package com.lantavel.hype.drivers.net.stream;

import com.lantavel.hype.Error;

final class ClosedNotifier implements Runnable {

    private Error error;
    private SocketReader reader;

    ClosedNotifier(SocketReader reader, Error error) {
        this.reader = reader;
        this.error = error;
    }

    @Override
    public final void run() {

        // trigger the onClosed method
        //noinspection unchecked
        ((ReaderListener)
                this.reader.listenerRef.get()).onClosed(this.error);

        ((ReaderListener)
                this.reader.listenerRef.get()).onDisconnected(error);

    }

}
