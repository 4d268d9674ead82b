/*
 * Listens for Wi-Fi Direct and Wi-Fi network broadcasts and turns them into callbacks on weakly
 * held device, group and network listeners. start() registers the receiver and moves it from Idle
 * to Starting; the state broadcast reporting P2P enabled then moves it to Running, while stop()
 * unregisters it and returns it to Idle. Each broadcast is passed to an IntentTask on the executor
 * GattServiceHelper returns for threadId. Connection changes drive group formation, a map of known
 * group clients, and group dissolution.
 */
package com.lantavel.hype.drivers.wifi;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;

import com.lantavel.hype.State;
import com.lantavel.hype.core.WifiP2pPeerRegistry;
import com.lantavel.hype.drivers.GattServiceHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class WifiDirectReceiver extends BroadcastReceiver {
    private WifiP2pManager manager;
    private Channel channel;
    /**
     * Listeners are held weakly, so a collected listener stops getting callbacks; each getter
     * returns null both before its setter is called and after collection.
     */
    private WeakReference deviceListener;
    private WeakReference groupListener;
    WeakReference networkListener;
    // group clients reported so far, keyed by device address
    private HashMap peers;
    private int threadId;
    Context context;
    private IntentFilter intentFilter;
    /**
     * Set once onGroupFormed is sent, so later connection broadcasts are treated as membership
     * changes; clearGroupNotified lets the next group be reported as formed again.
     */
    private boolean groupNotified;
    State state;
    /**
     * Filled in by IntentTask from the first this-device broadcast; used to skip this device among
     * group clients.
     */
    WifiP2pDevice thisDevice;
    /**
     * Last Wi-Fi state passed to the network listener; it starts at UNKNOWN so the first CONNECTED
     * or DISCONNECTED is always reported.
     */
    NetworkInfo.State networkState;
    WifiManager wifiManager;
    String ssid;

    public WifiDirectReceiver(WifiP2pManager manager, Channel channel, Context context, int threadId) {
        this.manager = manager;
        this.channel = channel;
        groupNotified = false;
        this.context = context;
        this.threadId = threadId;
        state = State.Idle;
        networkState = NetworkInfo.State.UNKNOWN;
        ssid = null;
        WifiP2pPeerRegistry.getInstance().setReceiver(this);
    }

    final DeviceListener getDeviceListener() {
        return deviceListener == null ? null : (DeviceListener) deviceListener.get();
    }

    private GroupListener getGroupListener() {
        return groupListener == null ? null : (GroupListener) groupListener.get();
    }

    public final WifiP2pManager getManager() {
        return manager;
    }

    public final Channel getChannel() {
        return channel;
    }

    public final void setGroupListener(GroupListener listener) {
        groupListener = new WeakReference(listener);
    }

    public final void setDeviceListener(DeviceListener listener) {
        deviceListener = new WeakReference(listener);
    }

    public final void setNetworkListener(NetworkEventListener listener) {
        networkListener = new WeakReference(listener);
    }

    /**
     * getPeers creates the map on first use, so this never reads a null map.
     */
    public final boolean hasPeers() {
        return getPeers().size() > 0;
    }

    public final State getState() {
        return state;
    }

    public final void clearGroupNotified() {
        groupNotified = false;
    }

    private HashMap getPeers() {
        if (peers == null) {
            peers = new HashMap();
        }

        return peers;
    }

    /**
     * From Running this only repeats the started callback, and from Starting it does nothing;
     * registration happens only from Idle and reuses the filter built the first time.
     */
    public final void start() {
        if (state == State.Running) {
            onStarted();
        } else {
            if (state == State.Idle) {
                state = State.Starting;
                context.registerReceiver(this,
                        intentFilter == null ? this.createIntentFilter() : intentFilter);
            }
        }
    }

    private IntentFilter createIntentFilter() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        return intentFilter;
    }

    /**
     * A Running or Starting receiver is unregistered. From Idle the stopped callback is sent
     * again without touching the registration.
     */
    public final void stop() {
        if (state == State.Idle) {
            onStopped();
        } else {
            // Starting registered the receiver too, so a stop before P2P is enabled ends it as well
            if (state == State.Running || state == State.Starting) {
                context.unregisterReceiver(this);
                // Stopping lasts only until onStopped sets Idle on the next line, so a later
                // start() registers again.
                state = State.Stopping;
                onStopped();
            }
        }
    }

    public final void onReceive(Context context, Intent intent) {
        // With no manager the broadcast is dropped; otherwise it is queued as a task with its
        // action instead of being handled on the broadcast thread.
        if (manager != null) {
            GattServiceHelper.getSingleThreadExecutor(threadId)
                    .execute(new IntentTask(this, intent.getAction(), intent));
        }
    }

    @SuppressLint({"NewApi"})
    void handleConnectionChanged(Intent intent) {
        WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        WifiP2pGroup group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
        // A connection broadcast is ignored if it lacks P2P info or a group, arrives before this
        // device is known, or finds no group listener.
        if (p2pInfo == null || group == null) {
            return;
        }
        if (thisDevice == null) {
            return;
        }
        GroupListener listener = getGroupListener();
        if (listener == null) {
            return;
        }
        // The first broadcast with a named group only reports formation; membership is compared
        // from the next broadcast on.
        if (!groupNotified && group.getNetworkName() != null) {
            listener.onGroupFormed(group, p2pInfo);
            groupNotified = true;
        } else {
            // A dissolved group has no owner; it is let through to the disconnected case below.
            if ((group.getOwner() == null || group.getOwner().deviceAddress != null) && thisDevice != null && thisDevice.deviceAddress != null && networkInfo != null) {
                if (networkInfo.isConnected()) {
                    // A copy of the client list is walked twice, first to add newcomers and then
                    // to find known peers that left.
                    ArrayList devices = new ArrayList(group.getClientList());

                    // report clients that joined the group
                    WifiP2pDevice device;
                    int i;
                    for (i = 0; i < devices.size(); ++i) {
                        device = (WifiP2pDevice) devices.get(i);
                        if (device == null) {
                            continue;
                        }

                        if (device.deviceAddress.equalsIgnoreCase(thisDevice.deviceAddress)) {
                            continue;
                        }

                        listener = this.getGroupListener();
                        if (listener == null) {
                            continue;
                        }

                        // Peers are keyed by the exact address string, so each newcomer is
                        // reported once; e.g. clients A and B with A already known adds and
                        // reports only B.
                        if (getPeers().get(device.deviceAddress) == null) {
                            getPeers().put(device.deviceAddress, device);
                            listener.onPeerFound(device);
                        }
                    }

                    // known peers that are no longer among the group's clients
                    ArrayList<WifiP2pDevice> missingDevices = new ArrayList();
                    Iterator iterator = getPeers().entrySet().iterator();

                    WifiP2pDevice knownDevice;
                    while (iterator.hasNext()) {
                        Map.Entry<String, WifiP2pDevice> peer = (Map.Entry<String, WifiP2pDevice>) iterator.next();
                        boolean found = false;

                        knownDevice = peer.getValue();
                        // Addresses here are compared ignoring case, unlike the map keys; the scan
                        // does not stop at a match, since found only has to turn true once.
                        for (int j = 0; j < devices.size(); ++j) {
                            if (knownDevice.deviceAddress.equalsIgnoreCase(((WifiP2pDevice) devices.get(j)).deviceAddress)) {
                                found = true;
                            }
                        }

                        if (!found) {
                            missingDevices.add(peer.getValue());
                        }
                    }

                    // Removal runs in this second pass because removing from peers while iterating
                    // its entry set would break that iterator.
                    for (i = 0; i < missingDevices.size(); ++i) {
                        knownDevice = missingDevices.get(i);
                        if (knownDevice == null) {
                            continue;
                        }

                        if (knownDevice.deviceAddress.equalsIgnoreCase(thisDevice.deviceAddress)) {
                            continue;
                        }

                        listener = this.getGroupListener();
                        if (listener == null) {
                            continue;
                        }

                        getPeers().remove(knownDevice.deviceAddress);
                        listener.onPeerLost(knownDevice);
                    }
                } else if (networkInfo.isConnectedOrConnecting()) {
                    // still connecting: nothing to do yet
                } else if (!networkInfo.isConnected()) {
                    // Dissolution is reported only when a disconnected event carries a group with
                    // no owner. Its clients went with it, so none is kept as a peer.
                    if (thisDevice != null && group.getOwner() == null) {
                        getPeers().clear();
                        listener.onGroupDissolved();
                    }
                }
            }
        }
    }

    /**
     * Package-private because IntentTask calls it when P2P reports enabled; the state becomes
     * Running before the listener hears of it.
     */
    final void onStarted() {
        state = State.Running;
        DeviceListener listener = this.getDeviceListener();
        if (listener != null) {
            listener.onStarted();
        }

    }

    /**
     * Both branches of stop() end here, leaving the state Idle whether or not a listener is set.
     */
    private void onStopped() {
        state = State.Idle;
        DeviceListener listener = this.getDeviceListener();
        if (listener != null) {
            listener.onStopped();
        }

    }
}
