/*
 * Runnable that reports send progress for a message id, with a completion flag, to the delegate.
 */
package com.lantavel.hype;

final class MessageSentNotifier implements Runnable
{
    private Bridge bridge;
    private byte[] identifier;
    private int messageId;
    private float progress;
    private boolean complete;

    MessageSentNotifier(Bridge bridge, byte[] identifier, int messageId, float progress, boolean complete)
    {
        this.bridge = bridge;
        this.identifier = identifier;
        this.messageId = messageId;
        this.progress = progress;
        this.complete = complete;
    }

    @Override
    public final void run()
    {
        // When the identifier matches no known instance, the progress update is dropped, so the
        // delegate only hears about known instances.
        Instance instance = this.bridge.findInstance(this.identifier);
        if (instance == null) {
            // No known instance for this identifier
            return;
        }
        this.bridge.getDelegate().onMessageSent(instance, this.messageId, this.progress, this.complete);
    }
}
