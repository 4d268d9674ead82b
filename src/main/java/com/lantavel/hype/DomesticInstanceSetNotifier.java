package com.lantavel.hype;

/**
 * Runnable that hands the host instance to the delegate, always marked resolved.
 */
final class DomesticInstanceSetNotifier implements Runnable
{
    private Bridge bridge;
    private byte[] identifier;
    private byte[] publicKey;

    DomesticInstanceSetNotifier(Bridge bridge, byte[] identifier, byte[] publicKey)
    {
        this.bridge = bridge;
        this.identifier = identifier;
        this.publicKey = publicKey;
    }

    @Override
    public final void run()
    {
        // The instance is not added to the bridge's table.
        Instance instance = new Instance(this.identifier, this.publicKey, true);
        this.bridge.getDelegate().onDomesticInstanceSet(instance);
    }
}
