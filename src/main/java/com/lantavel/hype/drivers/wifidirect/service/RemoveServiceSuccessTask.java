/*
 * After the old service is removed, a starting announcer adds the service again from its current
 * records, while a stopping announcer becomes Idle and reports onAnnouncerStopped.
 */
package com.lantavel.hype.drivers.wifidirect.service;

import com.lantavel.hype.State;

final class RemoveServiceSuccessTask implements Runnable {
    private RemoveServiceListener listener;

    RemoveServiceSuccessTask(RemoveServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (this.listener.owner.state == State.Starting) {
            // message is built but not logged
            new StringBuilder(" addLocalServices with record size = ").append(this.listener.owner.getRecords().size());
            // The records are read when this task runs, so the map update() stores right after
            // calling removeService is the one added here.
            this.listener.owner.getManager().addLocalService(this.listener.owner.getChannel(), this.listener.owner.getServiceInfo(), new AddServiceListener(this.listener.owner, ""));
        } else if (this.listener.owner.state != State.Idle) {
            // Stopping, or any other state but Idle and Starting, ends here as Idle.
            this.listener.owner.state = State.Idle;
            this.listener.owner.getListener().onAnnouncerStopped();
        }

    }
}
