/*
 * Runnable that passes a newly found provider to the bridge's foundProvider, with no lookup or
 * guard, unlike the connector and stream notifiers.
 */
package com.lantavel.hype;

import com.lantavel.hype.drivers.Provider;

final class ProviderFoundNotifier implements Runnable
{
    private Bridge bridge;
    private Provider provider;

    ProviderFoundNotifier(Bridge bridge, Provider provider)
    {
        this.bridge = bridge;
        this.provider = provider;
    }

    @Override
    public final void run()
    {
        this.bridge.foundProvider(this.provider);
    }
}
