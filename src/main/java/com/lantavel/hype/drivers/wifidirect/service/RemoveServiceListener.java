package com.lantavel.hype.drivers.wifidirect.service;

import android.net.wifi.p2p.WifiP2pManager.ActionListener;

import com.lantavel.hype.drivers.GattServiceHelper;

/**
 * Turns the result of removeLocalService into a task on the single-thread executor for
 * threadId, so state changes happen one at a time.
 */
final class RemoveServiceListener implements ActionListener {
    final ServiceAnnouncer owner;
    private String tag;

    RemoveServiceListener(ServiceAnnouncer owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    public final void onSuccess() {
        GattServiceHelper.getSingleThreadExecutor(this.owner.threadId).execute(new RemoveServiceSuccessTask(this));
    }

    /**
     * Failure is handled like success: the follow-up task runs either way.
     */
    public final void onFailure(int reason) {
        // message is built but not logged
        new StringBuilder("onFailure remove local service with reason = ").append(reason);
        GattServiceHelper.getSingleThreadExecutor(this.owner.threadId).execute(new RemoveServiceFailureTask(this));
    }
}
