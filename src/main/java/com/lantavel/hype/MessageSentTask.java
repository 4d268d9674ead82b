/*
 * Runnable that reports send progress for a message id and receiver to every message observer,
 * mirroring the delivered task but calling onHypeMessageSent.
 */
package com.lantavel.hype;

import java.util.ArrayList;

final class MessageSentTask implements Runnable {
    private boolean done;
    private float progress;
    private HypeCore core;
    private int messageId;
    private Instance instance;

    MessageSentTask(HypeCore core, int messageId, Instance receiver, float progress, boolean done) {
        this.core = core;
        this.messageId = messageId;
        this.instance = receiver;
        this.progress = progress;
        this.done = done;
    }

    @Override
    public final void run() {
        // Loops over a copy, so observer list changes made inside a callback take effect only for
        // later notifications.
        ArrayList<MessageObserver> observers = new ArrayList<>(core.getMessageObservers());

        for (MessageObserver observer : observers) {
            observer.onHypeMessageSent(new MessageInfo(this.messageId), this.instance, this.progress,
                    this.done);
        }
    }
}
