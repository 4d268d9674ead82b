/*
 * Keeps one Wi-Fi Direct group for this device, moving through Idle, Starting, Running and
 * Stopping. Both start() and stop() begin with removeGroup, and the remove, create and retry tasks
 * then move the state on the threadId executors, while the receiver delivers group and peer events
 * through the GroupListener methods. Running is set only in notifyIfReady, once onGroupFormed has
 * given both group and info; reset() clears them and returns to Idle.
 */
package com.lantavel.hype.drivers.wifidirect.service;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;

import com.lantavel.hype.State;
import com.lantavel.hype.drivers.wifi.GroupListener;
import com.lantavel.hype.drivers.wifi.WifiDirectReceiver;

import java.lang.ref.WeakReference;

public final class WifiDirectGroupManager implements GroupListener {
    /**
     * This is the transport type; it selects the executors used for callbacks.
     */
    int threadId;
    /**
     * Retries of createGroup scheduled so far; CreateGroupFailureTask gives up when it reaches 2,
     * and notifyIfReady clears it.
     */
    int retryCount;
    State state;
    private WifiDirectReceiver receiver;
    /**
     * Set by onGroupFormed and cleared by reset; together with info it must be non-null before the
     * manager becomes Running.
     */
    private WifiP2pGroup group;
    private WifiP2pInfo info;
    /**
     * Held weakly, so the caller must keep the listener alive itself.
     */
    private WeakReference listener;

    public WifiDirectGroupManager(WifiDirectReceiver receiver, int threadId, GroupManagerListener listener) {
        this.receiver = receiver;
        // Registers this object for the group events of the receiver.
        this.receiver.setGroupListener(this);
        this.threadId = threadId;
        this.listener = new WeakReference(listener);
        this.state = State.Idle;
        this.group = null;
        this.info = null;
        this.retryCount = 0;
    }

    private Channel getChannel() {
        return this.receiver.getChannel();
    }

    private WifiP2pManager getManager() {
        return this.receiver.getManager();
    }

    final GroupManagerListener getListener() {
        return (GroupManagerListener)this.listener.get();
    }

    public final void start() {
        // From Running only onGroupChanged is repeated; calls while Starting or Stopping return
        // without effect.
        if (this.state == State.Running) {
            this.notifyIfReady();
        } else {
            if (this.state != State.Idle) {
                return;
            }

            this.state = State.Starting;
            // createGroup follows once the remove reply arrives, from RemoveGroupSuccessTask or
            // RemoveGroupFailureTask.
            this.removeGroup();
        }

    }

    /**
     * Stopping from Idle still resets the state and calls onGroupStopped, so the caller always
     * gets a reply.
     */
    public final void stop() {
        if (this.state == State.Idle) {
            this.reset();
        } else {
            if (this.state != State.Running) {
                return;
            }

            this.state = State.Stopping;
            this.removeGroup();
        }

    }

    private void removeGroup() {
        this.getManager().removeGroup(this.getChannel(), new RemoveGroupListener(this, ""));
    }

    final void createGroup() {
        // message is built but not logged
        new StringBuilder("Attempts = ").append(this.retryCount);
        this.getManager().createGroup(this.getChannel(), new CreateGroupListener(this, ""));
    }

    @Override
    public final void onGroupFormed(WifiP2pGroup group, WifiP2pInfo info) {
        // Stored without checking the state, so non-null values make the manager Running from any
        // state.
        this.group = group;
        this.info = info;
        this.notifyIfReady();
    }

    @Override
    public final void onGroupDissolved() {
        // nothing to do here
    }

    @Override
    public final void onPeerFound(WifiP2pDevice device) {
        // message is built but not logged
        new StringBuilder("Device connected to my network address: ").append(device.deviceAddress);
        this.getListener().onDeviceConnected(device);
    }

    @Override
    public final void onPeerLost(WifiP2pDevice device) {
        // message is built but not logged
        new StringBuilder("Device disconnected from my network address: ").append(device.deviceAddress);
        this.getListener().onDeviceDisconnected(device);
    }

    private void notifyIfReady() {
        // Cleared even when group or info is still null, in which case nothing else changes.
        this.retryCount = 0;
        if (this.group != null && this.info != null) {
            this.state = State.Running;
            this.getListener().onGroupChanged(this.group, this.info);
        }

    }

    final void reset() {
        this.state = State.Idle;
        this.info = null;
        this.group = null;
        this.receiver.clearGroupNotified();
        this.getListener().onGroupStopped();
    }
}
