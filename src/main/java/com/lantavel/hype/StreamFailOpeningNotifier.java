/*
 * Runnable that reports a stream that failed to open, with its error, to the bridge, picking one
 * of four callbacks by direction and reliability. Streams that are not InputStream instances are
 * handled as output streams.
 */
package com.lantavel.hype;

import com.lantavel.hype.drivers.InputStream;
import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.Stream;

final class StreamFailOpeningNotifier implements Runnable
{
    private Bridge bridge;
    private Stream stream;
    private Error error;

    StreamFailOpeningNotifier(Bridge bridge, Stream stream, Error error)
    {
        this.bridge = bridge;
        this.stream = stream;
        this.error = error;
    }

    @Override
    public final void run()
    {
        // Without a registered provider for the stream's identifier, the failure is not reported
        // at all.
        Provider provider = this.bridge.getProviders().get(this.stream.getIdentifier());
        if (provider == null) {
            return;
        }
        // The runtime type picks input or output and the stream's flag picks reliable or
        // unreliable, so exactly one callback fires.
        if (this.stream instanceof InputStream) {
            if (this.stream.isReliable()) {
                this.bridge.reliableInputStreamFailOpening(this.stream.getIdentifier(), this.error);
            } else {
                this.bridge.unreliableInputStreamFailOpening(this.stream.getIdentifier(), this.error);
            }
        } else {
            if (this.stream.isReliable()) {
                this.bridge.reliableOutputStreamFailOpening(this.stream.getIdentifier(), this.error);
            } else {
                this.bridge.unreliableOutputStreamFailOpening(this.stream.getIdentifier(), this.error);
            }
        }
    }
}
