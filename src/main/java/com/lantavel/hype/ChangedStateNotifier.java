/*
 * Runnable that reports a connector's state to the bridge under the connector's identifier.
 */
package com.lantavel.hype;

import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.Provider;

final class ChangedStateNotifier implements Runnable
{
    private Bridge bridge;
    private Connector connector;

    ChangedStateNotifier(Bridge bridge, Connector connector)
    {
        this.bridge = bridge;
        this.connector = connector;
    }

    @Override
    public final void run()
    {
        // When no provider is registered under this identifier, the state change is dropped.
        Provider provider = this.bridge.getProviders().get(this.connector.getIdentifier());
        if (provider == null) {
            return;
        }
        // The state is read when run executes, not when the notifier was built.
        this.bridge.changedState(this.connector.getIdentifier(), this.connector.getState().getValue());
    }
}
