/*
 * Handles a failed removeLocalService exactly like a success: while Starting the announcer adds
 * its service, and in any state but Idle it drops to Idle and reports onAnnouncerStopped.
 */
package com.lantavel.hype.drivers.wifidirect.service;

import com.lantavel.hype.State;

final class RemoveServiceFailureTask implements Runnable {
    private RemoveServiceListener listener;

    RemoveServiceFailureTask(RemoveServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (this.listener.owner.state == State.Starting) {
            // message is built but not logged
            new StringBuilder(" addLocalServices with record size = ").append(this.listener.owner.getRecords().size());
            // getServiceInfo builds the info from the current records and keeps it, so the next
            // removeService removes this same one.
            this.listener.owner.getManager().addLocalService(this.listener.owner.getChannel(), this.listener.owner.getServiceInfo(), new AddServiceListener(this.listener.owner, ""));
        } else if (this.listener.owner.state != State.Idle) {
            this.listener.owner.state = State.Idle;
            this.listener.owner.getListener().onAnnouncerStopped();
        }

    }
}
