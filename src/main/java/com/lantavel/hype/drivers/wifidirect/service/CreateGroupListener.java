/*
 * Each createGroup reply becomes a task for the group manager: success runs an empty task, and
 * failure runs CreateGroupFailureTask, which either schedules a retry or gives up.
 */
package com.lantavel.hype.drivers.wifidirect.service;

import android.net.wifi.p2p.WifiP2pManager.ActionListener;

import com.lantavel.hype.drivers.GattServiceHelper;

/**
 * Sends the result of createGroup to the executor for threadId.
 */
final class CreateGroupListener implements ActionListener {
    final WifiDirectGroupManager owner;
    final String tag;

    CreateGroupListener(WifiDirectGroupManager owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    public final void onSuccess() {
        GattServiceHelper.getSingleThreadExecutor(this.owner.threadId).execute(new CreateGroupSuccessTask(this));
    }

    public final void onFailure(int reason) {
        // message is built but not logged
        new StringBuilder("onFailure creating group reason = ").append(reason);
        // The reason is not passed on, so every failure code is retried the same way.
        GattServiceHelper.getSingleThreadExecutor(this.owner.threadId).execute(new CreateGroupFailureTask(this));
    }
}
