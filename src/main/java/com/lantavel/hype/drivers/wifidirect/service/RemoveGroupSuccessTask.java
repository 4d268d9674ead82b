package com.lantavel.hype.drivers.wifidirect.service;

import com.lantavel.hype.State;

/**
 * Starting continues to createGroup and Stopping finishes with reset(); other states only build a
 * message.
 */
final class RemoveGroupSuccessTask implements Runnable {
    private RemoveGroupListener owner;

    RemoveGroupSuccessTask(RemoveGroupListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.owner.owner.state == State.Starting) {
            this.owner.owner.createGroup();
        } else if (this.owner.owner.state == State.Stopping) {
            this.owner.owner.reset();
        } else {
            // message is built but not logged
            new StringBuilder("Unexpected state group state: ").append(this.owner.owner.state);
        }

    }
}
