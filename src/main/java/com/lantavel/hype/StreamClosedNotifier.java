/*
 * Runnable that reports a closed stream and its error to the bridge, picking one of four callbacks
 * by direction and reliability. Anything other than an InputStream takes the output branch.
 */
package com.lantavel.hype;

import com.lantavel.hype.drivers.InputStream;
import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.Stream;

final class StreamClosedNotifier implements Runnable
{
    private Bridge bridge;
    private Stream stream;
    private Error error;

    StreamClosedNotifier(Bridge bridge, Stream stream, Error error)
    {
        this.bridge = bridge;
        this.stream = stream;
        this.error = error;
    }

    @Override
    public final void run()
    {
        // A stream whose identifier no longer maps to a provider is ignored, and the close goes
        // unreported.
        Provider provider = this.bridge.getProviders().get(this.stream.getIdentifier());
        if (provider == null) {
            return;
        }
        // Direction is decided by the runtime type and reliability by the stream's flag, giving
        // input or output crossed with reliable or unreliable.
        if (this.stream instanceof InputStream) {
            if (this.stream.isReliable()) {
                this.bridge.reliableInputStreamClosed(this.stream.getIdentifier(), this.error);
            } else {
                this.bridge.unreliableInputStreamClosed(this.stream.getIdentifier(), this.error);
            }
        } else {
            if (this.stream.isReliable()) {
                this.bridge.reliableOutputStreamClosed(this.stream.getIdentifier(), this.error);
            } else {
                this.bridge.unreliableOutputStreamClosed(this.stream.getIdentifier(), this.error);
            }
        }
    }
}
