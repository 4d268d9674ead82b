/*
 * Runnable that tells the bridge a stream has room to write, choosing the reliable or unreliable
 * callback from the stream's own flag.
 */
package com.lantavel.hype;

import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.Stream;

final class HasSpaceAvailableNotifier implements Runnable
{
    private Bridge bridge;
    private Stream stream;

    HasSpaceAvailableNotifier(Bridge bridge, Stream stream)
    {
        this.bridge = bridge;
        this.stream = stream;
    }

    @Override
    public final void run()
    {
        // Streams whose identifier has no registered provider are ignored.
        Provider provider = this.bridge.getProviders().get(this.stream.getIdentifier());
        if (provider == null) {
            return;
        }
        // Reliability is read when run executes, and both branches pass the stream's identifier.
        if (this.stream.isReliable()) {
            this.bridge.reliableHasSpaceAvailable(this.stream.getIdentifier());
        } else {
            this.bridge.unreliableHasSpaceAvailable(this.stream.getIdentifier());
        }
    }
}
