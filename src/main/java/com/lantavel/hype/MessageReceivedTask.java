/*
 * Runnable that HypeCore.notifyMessageReceived queues on the dispatch executor to hand an incoming
 * message and its sender to every message observer.
 */
package com.lantavel.hype;

import java.util.ArrayList;

final class MessageReceivedTask implements Runnable {
    private Message message;
    private Instance instance;
    private HypeCore core;

    MessageReceivedTask(HypeCore core, Message msg, Instance sender) {
        this.core = core;
        this.message = msg;
        this.instance = sender;
    }

    @Override
    public final void run() {
        // Copying first lets observers register or unregister during the callback without
        // affecting this loop.
        ArrayList<MessageObserver> observers = new ArrayList<>(core.getMessageObservers());

        for (MessageObserver observer : observers) {
            observer.onHypeMessageReceived(this.message, this.instance);
        }
    }
}
