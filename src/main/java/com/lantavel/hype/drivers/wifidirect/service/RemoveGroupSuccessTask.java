/*
 * After the old group is removed, a starting manager goes on to create a new one and a stopping
 * manager resets to Idle and calls onGroupStopped; any other state changes nothing.
 */
package com.lantavel.hype.drivers.wifidirect.service;

import com.lantavel.hype.State;

final class RemoveGroupSuccessTask implements Runnable {
    private RemoveGroupListener listener;

    RemoveGroupSuccessTask(RemoveGroupListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (this.listener.owner.state == State.Starting) {
            this.listener.owner.createGroup();
        } else if (this.listener.owner.state == State.Stopping) {
            this.listener.owner.reset();
        } else {
            // message is built but not logged
            new StringBuilder("Unexpected state group state: ").append(this.listener.owner.state);
        }

    }
}
