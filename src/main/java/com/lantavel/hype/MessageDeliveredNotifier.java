/*
 * Runnable that reports delivery progress for a message id, with a completion flag, to the
 * delegate along with the instance looked up by identifier.
 */
package com.lantavel.hype;

final class MessageDeliveredNotifier implements Runnable
{
    private Bridge bridge;
    private byte[] identifier;
    private int messageId;
    private float progress;
    private boolean complete;

    MessageDeliveredNotifier(Bridge bridge, byte[] identifier, int messageId, float progress, boolean complete)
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
        // The lookup result goes to the delegate with no null check, unlike the sent notifier,
        // which drops unknown instances.
        Instance instance = this.bridge.findInstance(this.identifier);
        this.bridge.getDelegate().onMessageDelivered(instance, this.messageId, this.progress, this.complete);
    }
}
