/*
 * Runnable that wraps a received payload and its message id into a Message and hands it, with the
 * sending instance, to the delegate.
 */
package com.lantavel.hype;

final class MessageReceivedNotifier implements Runnable
{
    private Bridge bridge;
    private byte[] identifier;
    private int messageId;
    private byte[] payload;

    MessageReceivedNotifier(Bridge bridge, byte[] identifier, int messageId, byte[] payload)
    {
        this.bridge = bridge;
        this.identifier = identifier;
        this.messageId = messageId;
        this.payload = payload;
    }

    @Override
    public final void run()
    {
        // No null check follows, so whatever findInstance returns is passed through to the
        // delegate.
        Instance instance = this.bridge.findInstance(this.identifier);

        MessageInfo info = new MessageInfo(this.messageId);
        Message message = new Message(info, this.payload);
        this.bridge.getDelegate().onMessageReceived(message, instance);
    }
}
