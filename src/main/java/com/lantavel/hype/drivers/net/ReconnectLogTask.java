package com.lantavel.hype.drivers.net;

/**
 * Runs the actual retry by calling doConnect again.
 */
final class ReconnectLogTask implements Runnable {
    private ReconnectTask task;

    ReconnectLogTask(ReconnectTask reconnectTask) {
        this.task = reconnectTask;
    }

    @Override
    public final void run() {
        this.task.owner.doConnect();
    }
}
