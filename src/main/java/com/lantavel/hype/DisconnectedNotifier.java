/*
 * Runnable that tells the bridge a connector disconnected, passing the connector identifier and
 * the error captured at construction.
 */
package com.lantavel.hype;

import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.Provider;

final class DisconnectedNotifier implements Runnable
{
    private Bridge bridge;
    private Connector connector;
    private Error error;

    DisconnectedNotifier(Bridge bridge, Connector connector, Error error)
    {
        this.bridge = bridge;
        this.connector = connector;
        this.error = error;
    }

    @Override
    public final void run()
    {
        // The provider found here serves only as a guard: without a registered provider, the
        // disconnect is not reported.
        Provider provider = this.bridge.getProviders().get(this.connector.getIdentifier());
        if (provider == null) {
            return;
        }
        this.bridge.disconnected(this.connector.getIdentifier(), this.error);
    }
}
