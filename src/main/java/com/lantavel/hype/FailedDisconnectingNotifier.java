/*
 * Runnable that reports a failed disconnect to the bridge, with the connector identifier and the
 * error given at construction.
 */
package com.lantavel.hype;

import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.Provider;

final class FailedDisconnectingNotifier implements Runnable
{
    private Bridge bridge;
    private Connector connector;
    private Error error;

    FailedDisconnectingNotifier(Bridge bridge, Connector connector, Error error)
    {
        this.bridge = bridge;
        this.connector = connector;
        this.error = error;
    }

    @Override
    public final void run()
    {
        // The lookup is only a guard: a connector whose identifier has no registered provider
        // produces no report.
        Provider provider = this.bridge.getProviders().get(this.connector.getIdentifier());
        if (provider == null) {
            return;
        }
        this.bridge.failedDisconnecting(this.connector.getIdentifier(), this.error);
    }
}
