package com.lantavel.hype.stubs;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host: Robolectric's ShadowWifiP2pManager does not serve the DNS-SD calls
 * (addLocalService, removeLocalService, addServiceRequest, removeServiceRequest,
 * discoverServices). This plain shadow keeps the local services and service requests as the
 * platform does, and on discoverServices hands the channel's DNS-SD TXT listener the records
 * that nearby devices announce, which the host's part supplies. It also notes whether a group
 * was created and not yet removed.
 */
@Implements(WifiP2pManager.class)
public class ShadowDnsSdWifiP2pManager extends ShadowWifiP2pManager {

    private final List<WifiP2pServiceInfo> localServices = new ArrayList<>();
    private final List<WifiP2pServiceRequest> serviceRequests = new ArrayList<>();
    private final List<Object[]> peerRecords = new ArrayList<>();
    private boolean groupCreated;

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
    }

    /**
     * A nearby device's announcement, heard on every later discoverServices.
     */
    public void addPeerRecord(String fullDomainName, Map<String, String> txtRecord, WifiP2pDevice device) {
        this.peerRecords.add(new Object[]{fullDomainName, txtRecord, device});
    }

    public boolean isGroupCreated() {
        return this.groupCreated;
    }

    /**
     * How many service requests are added and not yet removed.
     */
    public int getServiceRequestCount() {
        return this.serviceRequests.size();
    }

    /**
     * The TXT record of this device's local DNS-SD service, or null when none is announced.
     * The supplicant query of a TXT entry is "bonjour <request> <record>", the request ending in
     * type 0x0010 and version 1, the record a run of length-prefixed "key=value" strings.
     */
    public Map<String, String> getLocalTxtRecord() {
        for (WifiP2pServiceInfo service : this.localServices) {
            for (String query : service.getSupplicantQueryList()) {
                String[] parts = query.split(" ");
                if (parts.length == 3 && parts[1].endsWith("001001")) {
                    Map<String, String> record = new HashMap<>();
                    byte[] data = new byte[parts[2].length() / 2];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = (byte) Integer.parseInt(parts[2].substring(2 * i, 2 * i + 2), 16);
                    }
                    for (int i = 0; i < data.length; i += 1 + (data[i] & 0xff)) {
                        String entry = new String(data, i + 1, data[i] & 0xff);
                        record.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
                    }
                    return record;
                }
            }
        }
        return null;
    }

    @Implementation
    protected void createGroup(Channel channel, ActionListener listener) {
        this.groupCreated = true;
        super.createGroup(channel, listener);
    }

    @Implementation
    protected void removeGroup(Channel channel, ActionListener listener) {
        this.groupCreated = false;
        super.removeGroup(channel, listener);
    }

    @Implementation
    protected void addLocalService(Channel channel, WifiP2pServiceInfo serviceInfo, ActionListener listener) {
        // A null serviceInfo is stored here, unlike Android, which throws
        // IllegalArgumentException.
        this.localServices.add(serviceInfo);
        // This always succeeds, ignores the channel and calls back on the main looper, not the
        // channel's. A null listener throws when the callback runs, unlike Android, which skips
        // it.
        post(listener, -1);
    }

    @Implementation
    protected void removeLocalService(Channel channel, WifiP2pServiceInfo serviceInfo, ActionListener listener) {
        this.localServices.remove(serviceInfo);
        post(listener, -1);
    }

    @Implementation
    protected void addServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
        this.serviceRequests.add(request);
        post(listener, -1);
    }

    @Implementation
    protected void removeServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
        this.serviceRequests.remove(request);
        post(listener, -1);
    }

    /**
     * Fails with NO_SERVICE_REQUESTS while no request is added; otherwise succeeds and hands each
     * peer record to the TXT listener the channel holds.
     */
    @Implementation
    protected void discoverServices(Channel channel, ActionListener listener) {
        if (this.serviceRequests.isEmpty()) {
            post(listener, WifiP2pManager.NO_SERVICE_REQUESTS);
            return;
        }
        post(listener, -1);
        WifiP2pManager.DnsSdTxtRecordListener txtListener = ReflectionHelpers.getField(channel, "mDnsSdTxtListener");
        for (Object[] record : this.peerRecords) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (txtListener != null) {
                    txtListener.onDnsSdTxtRecordAvailable((String) record[0], (Map) record[1], (WifiP2pDevice) record[2]);
                }
            });
        }
    }

    /**
     * Callbacks come on the main looper, as on a channel initialized with it; -1 is success.
     */
    private static void post(ActionListener listener, int reason) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (reason == -1) {
                listener.onSuccess();
            } else {
                listener.onFailure(reason);
            }
        });
    }
}
