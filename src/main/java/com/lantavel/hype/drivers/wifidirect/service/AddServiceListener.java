/*
 * Each platform reply to addLocalService becomes one task on the announcer's executor: success
 * makes the announcer Running, failure makes it Idle, and each then calls the announcer's
 * listener.
 */
package com.lantavel.hype.drivers.wifidirect.service;

import android.net.wifi.p2p.WifiP2pManager.ActionListener;

import com.lantavel.hype.drivers.GattServiceHelper;

/**
 * Sends the result of addLocalService to the single-thread executor for threadId.
 */
final class AddServiceListener implements ActionListener {
    final ServiceAnnouncer owner;
    private String tag;

    AddServiceListener(ServiceAnnouncer owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    public final void onSuccess() {
        GattServiceHelper.getSingleThreadExecutor(this.owner.threadId).execute(new AddServiceSuccessTask(this));
    }

    public final void onFailure(int reason) {
        // message is built but not logged
        new StringBuilder("onFailure adding Local service with reason = ").append(reason);
        // The reason code goes no further; AddServiceFailureTask acts the same for every code.
        GattServiceHelper.getSingleThreadExecutor(this.owner.threadId).execute(new AddServiceFailureTask(this));
    }
}
