/*
 * Runnable that reports a lost instance to the delegate and then drops it from the bridge's
 * instance map.
 */
package com.lantavel.hype;

final class InstanceRemovedNotifier implements Runnable
{
    private Bridge bridge;
    private byte[] identifier;
    private Error error;

    InstanceRemovedNotifier(Bridge bridge, byte[] identifier, Error error)
    {
        this.bridge = bridge;
        this.identifier = identifier;
        this.error = error;
    }

    @Override
    public final void run()
    {
        // The delegate is called before removal, so the instance is still in the map while the
        // callback runs.
        Instance instance = this.bridge.findInstance(this.identifier);
        this.bridge.getDelegate().onInstanceLost(instance, this.error);
        this.bridge.getInstances().remove(instance.getStringIdentifier());
    }
}
