/*
 * Each run builds a fresh Instance from the stored identifier and announcement and passes it
 * straight to the delegate. Unlike the added and created notifiers, it does no lookup and stores
 * nothing in the bridge's instance map.
 */
package com.lantavel.hype;

/**
 * Runnable that hands the host instance to the delegate, always marked resolved.
 */
final class DomesticInstanceSetNotifier implements Runnable
{
    private Bridge bridge;
    private byte[] identifier;
    private byte[] announcement;

    DomesticInstanceSetNotifier(Bridge bridge, byte[] identifier, byte[] announcement)
    {
        this.bridge = bridge;
        this.identifier = identifier;
        this.announcement = announcement;
    }

    @Override
    public final void run()
    {
        Instance instance = new Instance(this.identifier, this.announcement, true);
        this.bridge.getDelegate().onDomesticInstanceSet(instance);
    }
}
