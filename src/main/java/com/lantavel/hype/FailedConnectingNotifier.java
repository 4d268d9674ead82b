/*
 * Runnable that reports a failed connection attempt to the bridge, with the connector identifier
 * and its error.
 */
package com.lantavel.hype;

import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.Provider;

final class FailedConnectingNotifier implements Runnable
{
    private Bridge bridge;
    private Connector connector;
    private Error error;

    FailedConnectingNotifier(Bridge bridge, Connector connector, Error error)
    {
        this.bridge = bridge;
        this.connector = connector;
        this.error = error;
    }

    @Override
    public final void run()
    {
        // If the bridge no longer has a provider under this identifier, the failure is skipped
        // without any report.
        Provider provider = this.bridge.getProviders().get(this.connector.getIdentifier());
        if (provider == null) {
            return;
        }
        this.bridge.failedConnecting(this.connector.getIdentifier(), this.error);
    }
}
