package com.lantavel.hype.drivers.wifidirect.service;

import com.lantavel.hype.State;

/**
 * The state becomes Running before the listener is told, so a start() from inside
 * onStartCompleted takes the Running branch.
 */
final class AddServiceSuccessTask implements Runnable {
    private AddServiceListener listener;

    AddServiceSuccessTask(AddServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.owner.state = State.Running;
        this.listener.owner.getRecords();
        this.listener.owner.getListener().onStartCompleted();
    }
}
