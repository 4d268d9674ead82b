/*
 * Runnable that reports a stream's current state value to the bridge, picking one of four
 * callbacks by direction and reliability. Any stream that is not an InputStream is treated as an
 * output stream.
 */
package com.lantavel.hype;

import com.lantavel.hype.drivers.InputStream;
import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.Stream;

final class StreamChangedStateNotifier implements Runnable
{
    private Bridge bridge;
    private Stream stream;

    StreamChangedStateNotifier(Bridge bridge, Stream stream)
    {
        this.bridge = bridge;
        this.stream = stream;
    }

    @Override
    public final void run()
    {
        // Only streams whose identifier still has a registered provider are reported, and the
        // provider itself is not used further.
        Provider provider = this.bridge.getProviders().get(this.stream.getIdentifier());
        if (provider == null) {
            return;
        }
        // The state value and the reliability flag are both read when run executes, not when the
        // notifier was queued.
        if (this.stream instanceof InputStream) {
            if (this.stream.isReliable()) {
                this.bridge.reliableInputStreamChangedState(this.stream.getIdentifier(), this.stream.getState().getValue());
            } else {
                this.bridge.unreliableInputStreamChangedState(this.stream.getIdentifier(), this.stream.getState().getValue());
            }
        } else {
            if (this.stream.isReliable()) {
                this.bridge.reliableOutputStreamChangedState(this.stream.getIdentifier(), this.stream.getState().getValue());
            } else {
                this.bridge.unreliableOutputStreamChangedState(this.stream.getIdentifier(), this.stream.getState().getValue());
            }
        }
    }
}
