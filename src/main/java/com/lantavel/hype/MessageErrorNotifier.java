package com.lantavel.hype;

/**
 * Runnable that reports a failed send, with its messageId and error, for an instance.
 */
final class MessageErrorNotifier implements Runnable
{
    private Bridge bridge;
    private byte[] identifier;
    private int messageId;
    private Error error;

    MessageErrorNotifier(Bridge bridge, byte[] identifier, int messageId, Error error)
    {
        this.bridge = bridge;
        this.identifier = identifier;
        this.messageId = messageId;
        this.error = error;
    }

    @Override
    public final void run()
    {
        // Passed on without a null check; unknown identifiers reach the delegate as null.
        Instance instance = this.bridge.findInstance(this.identifier);
        this.bridge.getDelegate().onMessageFailedSending(instance, this.messageId, this.error);
    }
}
