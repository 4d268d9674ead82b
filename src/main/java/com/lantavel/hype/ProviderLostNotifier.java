/*
 * Runnable that passes a lost provider and its error to the bridge's lostProvider. It does no
 * provider-map check, so the report always goes through.
 */
package com.lantavel.hype;

import com.lantavel.hype.drivers.Provider;

final class ProviderLostNotifier implements Runnable
{
    private Bridge bridge;
    private Provider provider;
    private Error error;

    ProviderLostNotifier(Bridge bridge, Provider provider, Error error)
    {
        this.bridge = bridge;
        this.provider = provider;
        this.error = error;
    }

    @Override
    public final void run()
    {
        this.bridge.lostProvider(this.provider, this.error);
    }
}
