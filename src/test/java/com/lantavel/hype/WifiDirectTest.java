package com.lantavel.hype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.lantavel.hype.core.WifiP2pPeerRegistry;
import com.lantavel.hype.stubs.ShadowDnsSdWifiP2pManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

/**
 * Transport 4, Wi-Fi Direct: forming and announcing a group, joining another device's group,
 * and taking the group down on stop, through Hype as an app calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDirectTest {

    /**
     * The remote's end of the browsing test's link, closed after each test.
     */
    private Socket socket;

    @After
    public void closeSocket() throws Exception {
        if (this.socket != null) {
            this.socket.close();
        }
    }

    private static WifiP2pDevice device(String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        return device;
    }

    /**
     * Wi-Fi on with no network joined, Wi-Fi Direct enabled on this device, transport 4 chosen.
     */
    private static Host wifiDirectHost() throws Exception {
        Host host = new Host();
        host.grant(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        // Wi-Fi is on with no network joined. This device's Wi-Fi Direct address,
        // 02:00:00:00:00:01, is the one compared with a peer's.
        host.wifiNetwork(false);
        host.broadcast(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION,
                WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        host.broadcast(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION,
                WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device("02:00:00:00:00:01"));
        Hype.setAppIdentifier("8a3c11f0");
        Hype.setTransportType(TransportType.WifiDirect);
        return host;
    }

    private static ShadowDnsSdWifiP2pManager p2p(Host host) {
        // The shadow records the group, the local TXT record and the service requests that the
        // tests check.
        return Shadow.extract(host.app.getSystemService(WifiP2pManager.class));
    }

    /**
     * Starts, waits for the group to be created, then the platform reports the group this device
     * owns.
     */
    private static ShadowDnsSdWifiP2pManager formGroup(Host host) throws Exception {
        Hype.start();
        // until skips any events that come before "start".
        assertEquals("start", host.until("start", 10));
        ShadowDnsSdWifiP2pManager p2p = p2p(host);
        // Waits for the group to be requested before reporting it formed, in the order the
        // platform keeps.
        host.await(p2p::isGroupCreated);

        groupConnected(host, group());
        return p2p;
    }

    /**
     * The group this device owns, as the platform reports it.
     */
    private static WifiP2pGroup group() {
        WifiP2pGroup group = new WifiP2pGroup();
        // The network name and passphrase reappear in the announcement as "ID" and "PS".
        group.setNetworkName("DIRECT-xy-Hype");
        group.setPassphrase("s3cret-pass");
        group.setOwner(device("02:00:00:00:00:01"));
        group.setIsGroupOwner(true);
        return group;
    }

    /**
     * The platform's report of that group connected: formed, owned by this device, at the owner's
     * address.
     */
    private static void groupConnected(Host host, WifiP2pGroup group) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        // Appears in the announcement as "IK".
        info.groupOwnerAddress = InetAddress.getByName("192.168.49.1");
        host.broadcast(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION, WifiP2pManager.EXTRA_WIFI_P2P_INFO, info,
                WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED),
                WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group);
    }

    /**
     * Returns once the announcement shows the advertiser Running.
     */
    private static ShadowDnsSdWifiP2pManager advertise(Host host) throws Exception {
        ShadowDnsSdWifiP2pManager p2p = formGroup(host);
        // Before the group is reported, the record is absent or shows another state.
        host.await(() -> p2p.getLocalTxtRecord() != null && "2".equals(p2p.getLocalTxtRecord().get("AS")));
        return p2p;
    }

    @Test
    public void advertisingFormsAGroupAndAnnouncesIt() throws Exception {
        Host host = wifiDirectHost();
        ShadowDnsSdWifiP2pManager p2p = advertise(host);
        // SSID, passphrase, owner address; advertiser and group Running; no client yet.
        assertEquals(Map.of("ID", "DIRECT-xy-Hype", "PS", "s3cret-pass", "IK", "192.168.49.1",
                "AS", "2", "BS", "2", "iCTP", "0"), p2p.getLocalTxtRecord());
    }

    @Test
    public void browsingJoinsAnotherDevicesGroup() throws Exception {
        Host host = wifiDirectHost();
        // A nearby device announces its group; this device's address sorts lower, so it joins.
        p2p(host).addPeerRecord("peer._hypedv3._tcp.local.", Map.of("ID", "DIRECT-ab-Peer", "PS", "peer-pass",
                "IK", "192.168.49.1", "AS", "2", "BS", "2", "iCTP", "0"), device("02:00:00:00:00:02"));
        // This device still forms its own group; it joins the peer's group once the peer's record
        // is discovered.
        formGroup(host);

        WifiManager wifi = host.app.getSystemService(WifiManager.class);
        // Waits for the join, seen as a network being enabled.
        host.await(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        // SSID and preSharedKey hold text values in double quotes, as WifiConfiguration expects
        // for a name and a passphrase.
        assertEquals("\"DIRECT-ab-Peer\"", joined.SSID);
        assertEquals("\"peer-pass\"", joined.preSharedKey);
        // The enabled network is the one configured for the group.
        assertEquals(joined.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // The platform reports the network joined, with an address the group owner gave (192.168.49.23).
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setSSID("DIRECT-ab-Peer");
        shadowOf(wifi).setConnectionInfo(connection);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 23 << 24 | 49 << 16 | 168 << 8 | 192;
        shadowOf(wifi).setDhcpInfo(dhcp);
        host.broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION, WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The network now being up lets the LAN transport browse on it.
        host.wifiNetwork(true);

        // The LAN transport finds the group owner there: the remote played over loopback.
        try (ServerSocket server = new ServerSocket(0)) {
            server.setSoTimeout(10000);
            // Retried until the browser is running and the service can be reported.
            host.await(() -> host.nsdFound("ffffffff-ffff-ffff-ffff-ffffffffffff"));
            host.await(() -> host.nsdResolved("ffffffff-ffff-ffff-ffff-ffffffffffff", server.getLocalPort()));
            this.socket = server.accept();
        }
        DataInputStream in = new DataInputStream(this.socket.getInputStream());
        DataOutputStream out = new DataOutputStream(this.socket.getOutputStream());
        assertEquals(1, in.readByte());
        in.readFully(new byte[in.readInt()]);
        // HELLO: the remote's identifier (app 8a3c11f0, device 01020304, user 9), announcement none
        out.write(new byte[]{1, 0, 0, 0, 13, 12, (byte) 0x8a, 0x3c, 0x11, (byte) 0xf0, 1, 2, 3, 4, 9, 0, 0, 0});
        assertEquals("found", host.next());
        Instance remote = host.found.take();
        assertEquals("8A3C11F00102030409000000", remote.getStringIdentifier());

        // A message each way; the group is still joined.
        out.write(new byte[]{2, 0, 0, 0, 7, 0, 0, 0, 7, 0, 'h', 'i'});
        assertEquals("received hi from 8A3C11F00102030409000000", host.next());
        // Unreliable, so the send completes without waiting for an acknowledgement, and its frame
        // carries reliability byte 0.
        int mid = Hype.send("yo".getBytes(), remote, false).getIdentifier();
        assertEquals("sent " + mid + " 1.0 true", host.next());
        byte[] frame = new byte[12];
        in.readFully(frame);
        // Only mid's low byte is compared, with the three high bytes zero, so this holds while mid
        // is below 256.
        assertArrayEquals(new byte[]{2, 0, 0, 0, 7, 0, 0, 0, (byte) mid, 0, 'y', 'o'}, frame);
        // Traffic over the link leaves the joined network configured.
        assertEquals(joined.SSID, wifi.getConfiguredNetworks().get(0).SSID);

        // A stop leaves the group; the platform then reports no group and the network gone.
        Hype.stop();
        assertEquals("stop null", host.until("stop", 10));
        // A stop removes the configured network of the joined group.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        host.broadcast(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION, WifiP2pManager.EXTRA_WIFI_P2P_INFO, new WifiP2pInfo(),
                WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI_P2P, 0, false, NetworkInfo.State.DISCONNECTED));
        host.broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION, WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        host.wifiNetwork(false);

        // A later start discovers the peer again and joins its group.
        formGroup(host);
        // Exactly one configured network: rejoining adds no duplicate.
        host.await(() -> wifi.getConfiguredNetworks().size() == 1);
        assertEquals(joined.SSID, wifi.getConfiguredNetworks().get(0).SSID);
    }

    @Test
    public void stopRemovesTheGroupAndWithdrawsTheAnnouncement() throws Exception {
        Host host = wifiDirectHost();
        ShadowDnsSdWifiP2pManager p2p = advertise(host);
        // A device joins the group: the announcement shows a client.
        WifiP2pGroup joined = group();
        joined.addClient(device("02:00:00:00:00:03"));
        groupConnected(host, joined);
        // "iCTP" goes from "0" to "1" once the group reports a client.
        host.await(() -> p2p.getLocalTxtRecord() != null && "1".equals(p2p.getLocalTxtRecord().get("iCTP")));

        // A stop withdraws the announcement and the discovery's service request.
        Hype.stop();
        assertEquals("stop null", host.next());
        // A stop removes the group, clears the TXT record and drops every service request.
        assertFalse(p2p.isGroupCreated());
        assertNull(p2p.getLocalTxtRecord());
        assertEquals(0, p2p.getServiceRequestCount());

        // The platform reports the group dissolved (no owner, disconnected), and the device takes
        // it in, its client gone, before a later start; that start announces the new group with no
        // client.
        host.broadcast(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION, WifiP2pManager.EXTRA_WIFI_P2P_INFO, new WifiP2pInfo(),
                WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI_P2P, 0, false, NetworkInfo.State.DISCONNECTED),
                WifiP2pManager.EXTRA_WIFI_P2P_GROUP, new WifiP2pGroup());
        // Waits until the old client is forgotten, so the next announcement cannot count it.
        host.await(() -> !WifiP2pPeerRegistry.getInstance().hasPeers());
        advertise(host);
        assertEquals("0", p2p.getLocalTxtRecord().get("iCTP"));
    }
}
