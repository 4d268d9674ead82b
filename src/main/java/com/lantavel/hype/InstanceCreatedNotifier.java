/*
 * Runnable that stores a newly found Instance in the bridge's instance map and reports it to the
 * delegate through onInstanceFound.
 */
package com.lantavel.hype;

final class InstanceCreatedNotifier implements Runnable
{
    private Bridge bridge;
    private byte[] identifier;
    private byte[] announcement;
    private boolean resolved;

    InstanceCreatedNotifier(Bridge bridge, byte[] identifier, byte[] announcement, boolean resolved)
    {
        this.bridge = bridge;
        this.identifier = identifier;
        this.announcement = announcement;
        this.resolved = resolved;
    }

    @Override
    public final void run()
    {
        // Unlike the added notifier, the resolved flag comes from the caller rather than being
        // fixed to true.
        Instance instance = new Instance(this.identifier, this.announcement, this.resolved);

        // Stored under the uppercase hex identifier before the delegate is called.
        this.bridge.getInstances().put(HexUtils.toHex(this.identifier).toUpperCase(), instance);
        this.bridge.getDelegate().onInstanceFound(instance);
    }
}
