package com.lantavel.hype.drivers.wifidirect.service;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;

import com.lantavel.hype.State;
import com.lantavel.hype.drivers.net.NsdConfig;
import com.lantavel.hype.drivers.wifi.WifiDirectReceiver;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Announces a Wi-Fi Direct DNS-SD local service and moves through Idle, Starting, Running and
 * Stopping; platform callbacks are handed to a single-thread executor keyed by threadId.
 */
public final class ServiceAnnouncer {
    State state;
    private WifiDirectReceiver receiver;
    int threadId;
    /**
     * Held weakly, so the owner of the listener decides how long it lives; every callback reads it
     * through getListener().
     */
    private WeakReference listener;
    private HashMap records;
    /**
     * The service info last built, that is the one last added. NsdConfig renews the name it
     * carries when the LAN advertiser resets, so removal takes this one as it was added.
     */
    private WifiP2pDnsSdServiceInfo serviceInfo;

    public ServiceAnnouncer(WifiDirectReceiver receiver, int threadId, AnnouncerListener listener) {
        this.receiver = receiver;
        this.threadId = threadId;
        this.listener = new WeakReference(listener);
        this.state = State.Idle;
    }

    final WifiP2pManager getManager() {
        return this.receiver.getManager();
    }

    final Channel getChannel() {
        return this.receiver.getChannel();
    }

    /**
     * Creates the map lazily, so the service info always gets a non-null map, empty when no
     * records were set.
     */
    final HashMap getRecords() {
        if (this.records == null) {
            this.records = new HashMap();
        }

        return this.records;
    }

    private void setRecords(HashMap records) {
        if (records != null) {
            String.format("Announcement size = %d", new Object[]{records.size()});
        }

        this.records = records;
    }

    final AnnouncerListener getListener() {
        return (AnnouncerListener)this.listener.get();
    }

    final WifiP2pDnsSdServiceInfo getServiceInfo() {
        if (this.records != null) {
            String.format("Announcement size = %d", new Object[]{this.getRecords().size()});
        }

        // Built fresh on each call from the current records and name, and kept for the removal.
        this.serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(NsdConfig.getServiceName(), NsdConfig.getServiceType(), this.getRecords());
        return this.serviceInfo;
    }

    /**
     * Calls made while Starting or Stopping are ignored. Starting always removes the old service
     * before adding the new one.
     */
    public final void start(HashMap records) {
        if (this.state == State.Running) {
            // makes sure the record map exists
            this.getRecords();
            this.getListener().onStartCompleted();
        } else if (this.state == State.Idle) {
            this.state = State.Starting;
            this.setRecords(records);
            // Removal runs first; its callback sees Starting and then adds the service with the
            // new records.
            this.removeService();
        }

    }

    /**
     * When Idle, this goes through start() and leaves the state Starting, so the Running branch
     * below does not run in the same call.
     */
    public final void update(HashMap records) {
        if (this.state == State.Idle) {
            this.start(records);
        }

        if (this.state == State.Running) {
            // Unchanged records only report onStartCompleted again and do not touch the platform.
            if (!records.equals(this.getRecords())) {
                this.state = State.Starting;
                // Removal uses the records held before this line; the replacement map is stored
                // before the removal callback adds the service again.
                this.removeService();
                this.setRecords(records);
            } else {
                this.getRecords();
                this.getListener().onStartCompleted();
            }
        }

    }

    public final void stop() {
        if (this.state == State.Idle) {
            this.getListener().onAnnouncerStopped();
        } else if (this.state == State.Running) {
            this.state = State.Stopping;
            this.removeService();
        }

    }

    /**
     * Removes the service as it was last added; before any was, one built from what is held now.
     */
    private void removeService() {
        WifiP2pDnsSdServiceInfo added = this.serviceInfo != null ? this.serviceInfo : this.getServiceInfo();
        this.getManager().removeLocalService(this.getChannel(), added, new RemoveServiceListener(this, ""));
    }
}
