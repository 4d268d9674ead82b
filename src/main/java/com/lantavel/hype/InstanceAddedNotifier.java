/*
 * Runnable that stores a resolved Instance in the bridge's instance map, then reports it to the
 * delegate through onInstanceResolved.
 */
package com.lantavel.hype;

final class InstanceAddedNotifier implements Runnable
{
    private Bridge bridge;
    private byte[] identifier;
    private byte[] announcement;

    InstanceAddedNotifier(Bridge bridge, byte[] identifier, byte[] announcement)
    {
        this.bridge = bridge;
        this.identifier = identifier;
        this.announcement = announcement;
    }

    @Override
    public final void run()
    {
        Instance instance = new Instance(this.identifier, this.announcement, true);

        // The key is the identifier in uppercase hex, and the entry exists before the delegate
        // callback runs.
        this.bridge.getInstances().put(HexUtils.toHex(this.identifier).toUpperCase(), instance);
        this.bridge.getDelegate().onInstanceResolved(instance);
    }
}
