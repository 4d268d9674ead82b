/*
 * Runs one reconnect attempt on the transport's executor by calling the owning connector's
 * doConnect, which also counts the attempt.
 */
package com.lantavel.hype.drivers.net;

final class ReconnectAttemptTask implements Runnable {
    private ReconnectTask task;

    ReconnectAttemptTask(ReconnectTask reconnectTask) {
        this.task = reconnectTask;
    }

    @Override
    public final void run() {
        this.task.owner.doConnect();
    }
}
