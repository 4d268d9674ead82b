package com.lantavel.hype.drivers.wifidirect.service;

/**
 * Does nothing: Running is reached through onGroupFormed and not here.
 */
final class CreateGroupSuccessTask implements Runnable {
    private CreateGroupListener listener;

    CreateGroupSuccessTask(CreateGroupListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // nothing to do here
    }
}
