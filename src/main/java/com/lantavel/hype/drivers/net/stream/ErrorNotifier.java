/*
 * Passes an error to the reader listener's onError. SocketReader queues it on its executor when
 * getting the socket's input stream fails.
 */
package com.lantavel.hype.drivers.net.stream;

import com.lantavel.hype.Error;

final class ErrorNotifier implements Runnable {

    private Error error;

    private SocketReader reader;

    ErrorNotifier(SocketReader reader, Error error) {
        this.reader = reader;
        this.error = error;
    }

    @Override
    public final void run() {

        //noinspection unchecked
        ((ReaderListener)
                this.reader.listenerRef.get()).onError(this.error);

    }

}
