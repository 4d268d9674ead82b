package com.lantavel.hype;

/**
 * Runnable that reports a send failure through the connection's core, so it runs off the caller's
 * thread.
 */
final class MessageFailedTask implements Runnable
{
    private HypeServiceConnection connection;
    private Instance instance;
    private Error error;
    private MessageInfo info;

    MessageFailedTask(HypeServiceConnection connection, MessageInfo info, Instance instance, Error error)
    {
        this.connection = connection;
        this.info = info;
        this.instance = instance;
        this.error = error;
    }

    @Override
    public final void run()
    {
        // getCore throws if the core is null, so this task fails loudly rather than silently
        // dropping the notice.
        this.connection.getCore().notifyMessageFailedSending(this.info, this.instance, this.error);
    }
}
