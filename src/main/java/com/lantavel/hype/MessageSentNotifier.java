package com.lantavel.hype;

/**
 * Runnable that reports send progress for a message to a known instance.
 */
final class MessageSentNotifier implements Runnable
{
    private Bridge bridge;
    private byte[] identifier;
    private int id;
    private float progress;
    private boolean complete;

    MessageSentNotifier(Bridge bridge, byte[] identifier, int id, float progress, boolean complete)
    {
        this.bridge = bridge;
        this.identifier = identifier;
        this.id = id;
        this.progress = progress;
        this.complete = complete;
    }

    @Override
    public final void run()
    {
        Instance instance = this.bridge.findInstance(this.identifier);
        // Progress for unknown instances is dropped instead of reaching the delegate with null.
        if (instance == null) {
            // No known instance for this identifier
            return;
        }
        this.bridge.getDelegate().onMessageSent(instance, this.id, this.progress, this.complete);
    }
}
