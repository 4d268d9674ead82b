/*
 * Runs on the announcer's executor after addLocalService fails: the announcer returns to Idle, its
 * record map is made to exist, then onAnnouncerFailed is called.
 */
package com.lantavel.hype.drivers.wifidirect.service;

import com.lantavel.hype.State;

final class AddServiceFailureTask implements Runnable {
    private AddServiceListener listener;

    AddServiceFailureTask(AddServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.owner.state = State.Idle;
        this.listener.owner.getRecords();
        this.listener.owner.getListener().onAnnouncerFailed();
    }
}
