/*
 * Carries a send failure from HypeCore.send, which runs it on its single-thread executor when the
 * receiver is not a known instance.
 */
package com.lantavel.hype;

final class FailedSendTask implements Runnable {
    private Error error;
    private Instance instance;
    private MessageInfo info;
    private HypeCore core;

    FailedSendTask(HypeCore core, MessageInfo info, Instance instance, Error error) {
        this.core = core;
        this.info = info;
        this.instance = instance;
        this.error = error;
    }

    @Override
    public final void run() {
        // Forwarding queues the failure again, this time on the dispatch executor.
        this.core.notifyMessageFailedSending(this.info, this.instance, this.error);
    }
}
