/*
 * Runnable that HypeCore.notifyMessageDelivered queues on the dispatch executor to pass delivery
 * progress for a message id and receiver to every message observer.
 */
package com.lantavel.hype;

import java.util.ArrayList;

final class MessageDeliveredTask implements Runnable {
    private HypeCore core;
    private boolean done;
    private float progress;
    private Instance instance;
    private int messageId;

    MessageDeliveredTask(HypeCore core, int messageId, Instance receiver, float progress, boolean done) {
        this.core = core;
        this.messageId = messageId;
        this.instance = receiver;
        this.progress = progress;
        this.done = done;
    }

    @Override
    public final void run() {
        ArrayList<MessageObserver> observers = new ArrayList<>(core.getMessageObservers());

        for (MessageObserver observer : observers) {
            // Each observer gets its own new MessageInfo built from the stored id, so no two
            // observers share the same object.
            observer.onHypeMessageDelivered(new MessageInfo(this.messageId), this.instance, this.progress, this.done);
        }
    }
}
