package com.lantavel.hype;

/**
 * Runnable that reports a resolving failure, even for identifiers that were never registered.
 */
final class InstanceFailedNotifier implements Runnable
{
    private Bridge bridge;
    private byte[] identifier;
    private Error error;

    InstanceFailedNotifier(Bridge bridge, byte[] identifier, Error error)
    {
        this.bridge = bridge;
        this.identifier = identifier;
        this.error = error;
    }

    @Override
    public final void run()
    {
        Instance instance = this.bridge.findInstance(this.identifier);
        if (instance == null) {
            // A temporary unresolved instance without an announcement is made so the delegate never
            // receives null; it is not stored.
            instance = new Instance(this.identifier, null, false);
        }
        this.bridge.getDelegate().onInstanceFailResolving(instance, this.error);
    }
}
