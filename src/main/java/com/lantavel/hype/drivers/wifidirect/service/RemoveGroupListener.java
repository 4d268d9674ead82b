/*
 * Both replies to removeGroup lead to the same next step for the group manager, createGroup while
 * Starting or reset while Stopping, so removeGroup precedes each group creation and each stop.
 */
package com.lantavel.hype.drivers.wifidirect.service;

import android.net.wifi.p2p.WifiP2pManager.ActionListener;

import com.lantavel.hype.drivers.GattServiceHelper;

/**
 * Sends the result of removeGroup to the executor for threadId.
 */
final class RemoveGroupListener implements ActionListener {
    final WifiDirectGroupManager owner;
    private String tag;

    RemoveGroupListener(WifiDirectGroupManager owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    public final void onSuccess() {
        GattServiceHelper.getSingleThreadExecutor(this.owner.threadId).execute(new RemoveGroupSuccessTask(this));
    }

    public final void onFailure(int reason) {
        // message is built but not logged
        new StringBuilder("onFailure removing group with reason = ").append(reason);
        // Only this failure task receives the reason, which RemoveGroupFailureTask reads for its
        // Busy case.
        GattServiceHelper.getSingleThreadExecutor(this.owner.threadId).execute(new RemoveGroupFailureTask(this, reason));
    }
}
