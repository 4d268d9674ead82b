/*
 * Runnable that tells the bridge a stream opened, picking one of four callbacks by direction and
 * reliability. Every stream that is not an InputStream counts as output.
 */
package com.lantavel.hype;

import com.lantavel.hype.drivers.InputStream;
import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.Stream;

final class StreamOpenedNotifier implements Runnable
{
    private Bridge bridge;
    private Stream stream;

    StreamOpenedNotifier(Bridge bridge, Stream stream)
    {
        this.bridge = bridge;
        this.stream = stream;
    }

    @Override
    public final void run()
    {
        // Opening events for streams whose identifier has no registered provider are dropped.
        Provider provider = this.bridge.getProviders().get(this.stream.getIdentifier());
        if (provider == null) {
            return;
        }
        // Direction comes from the runtime type and reliability from the stream's own flag, so one
        // of four callbacks fires.
        if (this.stream instanceof InputStream) {
            if (this.stream.isReliable()) {
                this.bridge.reliableInputStreamOpened(this.stream.getIdentifier());
            } else {
                this.bridge.unreliableInputStreamOpened(this.stream.getIdentifier());
            }
        } else {
            if (this.stream.isReliable()) {
                this.bridge.reliableOutputStreamOpened(this.stream.getIdentifier());
            } else {
                this.bridge.unreliableOutputStreamOpened(this.stream.getIdentifier());
            }
        }
    }
}
