/*
 * Runnable that reports a failed send, with its message info, target instance and error, to each
 * message observer of the core.
 */
package com.lantavel.hype;

import java.util.ArrayList;
import java.util.List;

final class MessageFailedNotifier implements Runnable
{
    private Instance instance;
    private Error error;
    private MessageInfo info;
    private HypeCore core;

    MessageFailedNotifier(HypeCore core, MessageInfo info, Instance instance, Error error)
    {
        this.core = core;
        this.info = info;
        this.instance = instance;
        this.error = error;
    }

    @Override
    public final void run()
    {
        // Iterating a copy keeps observers that change the observer list during a callback from
        // affecting this loop.
        List<MessageObserver> observers = new ArrayList<>(this.core.getMessageObservers());
        for (MessageObserver observer : observers) {
            observer.onHypeMessageFailedSending(this.info, this.instance, this.error);
        }
    }
}
