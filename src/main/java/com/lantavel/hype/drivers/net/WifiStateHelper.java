/*
 * Answers Wi-Fi questions from a context: whether Wi-Fi is on, whether a usable Wi-Fi or Wi-Fi
 * Direct network exists, and the device's DHCP address as text. isNetworkAvailable checks
 * isWifiEnabled and the peer registry before it asks ConnectivityManager, using a check that
 * depends on the API level. The WifiManager is looked up once and cached, while the
 * ConnectivityManager is fetched again on every use.
 */
package com.lantavel.hype.drivers.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.lantavel.hype.core.WifiP2pPeerRegistry;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

public final class WifiStateHelper {
    private Context context;

    public WifiStateHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns false whenever Wi-Fi is off. Otherwise it returns true if the Wi-Fi Direct group has
     * peers, and if not, it checks the active network in a way that depends on the API level.
     */
    @SuppressLint({"MissingPermission"})
    public final boolean isNetworkAvailable() {
        if (!isWifiEnabled()) {
            return false;
        }
        // Known Wi-Fi Direct peers end the check early, so with peers present it returns true even
        // without an active Wi-Fi network.
        if (WifiP2pPeerRegistry.getInstance().hasPeers()) {
            return true;
        }
        ConnectivityManager cm = getConnectivityManager();
        // A missing ConnectivityManager counts as unavailable.
        if (cm == null) {
            return false;
        }
        // API 23 and up: only the active network counts, and it must carry the Wi-Fi transport, so
        // a device on mobile data alone returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = getConnectivityManager().getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }
            NetworkCapabilities networkCapabilities = getConnectivityManager().getNetworkCapabilities(activeNetwork);
            // Any active transport other than Wi-Fi counts as unavailable.
            if (networkCapabilities == null || !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return false;
            }
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API 21 and 22: scans every network and returns true on the first connected one that
            // is Wi-Fi or Wi-Fi Direct; no match gives false.
            for (Network nw : getConnectivityManager().getAllNetworks()) {
                NetworkInfo nwInfo = getConnectivityManager().getNetworkInfo(nw);
                // A connected P2P network also counts.
                if (nwInfo != null && ((nwInfo.getType() == ConnectivityManager.TYPE_WIFI
                        || isWifiP2pNetwork(nwInfo)) && nwInfo.isConnected())) {
                    return true;
                }
            }
            return false;
        } else if (!getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            return false;
        } else {
            return true;
        }
    }

    private static String p2pMarker = "P2P";

    private static boolean isWifiP2pNetwork(NetworkInfo networkInfo) {
        // Stays 0 when the reflected lookup fails; getInt ignores its argument for a static field.
        int TYPE_WIFI_P2P = 0;
        try {
            TYPE_WIFI_P2P = ConnectivityManager.class.getDeclaredField("TYPE_WIFI_P2P").getInt(NetworkInfo.class);
        } catch (Exception e) {
            // Hidden field not available; fall back to matching the description below
        }
        if (networkInfo == null) {
            return false;
        }
        // A non-zero value from the reflected field decides by type alone, without the text
        // fallback.
        if (TYPE_WIFI_P2P != 0) {
            return networkInfo.getType() == TYPE_WIFI_P2P;
        }
        // Fallback: a case-insensitive search for the marker in the NetworkInfo text.
        return networkInfo.toString().toLowerCase().contains(p2pMarker.toLowerCase());
    }

    public final String getIpAddress() {
        // Without DHCP info the address is null.
        if (getWifiManager().getDhcpInfo() == null) {
            return null;
        }
        int ip = getWifiManager().getDhcpInfo().ipAddress;
        // Convert to network byte order on little-endian hosts
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ip = Integer.reverseBytes(getWifiManager().getDhcpInfo().ipAddress);
        }
        // Example: the reversed bytes C0 A8 00 01 form the int -1062731775, whose toByteArray is
        // those four bytes, giving 192.168.0.1. getByAddress accepts only 4- or 16-byte arrays;
        // any other length from toByteArray throws and leaves the result null.
        byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();
        String ipAddress = null;
        try {
            ipAddress = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException e) {
            // Address stays null
        }
        return ipAddress;
    }

    private WifiManager wifiManager;

    @SuppressLint({"WifiManagerLeak"})
    private WifiManager getWifiManager() {
        if (this.wifiManager == null) {
            // Cached after the first lookup; a null result is not cached, so later calls try
            // again.
            this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        }
        return this.wifiManager;
    }

    private ConnectivityManager getConnectivityManager() {
        // Looked up fresh on each call, and isNetworkAvailable calls it several times in one
        // check.
        return (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public final boolean isWifiEnabled() {
        // Without a WifiManager, Wi-Fi counts as off, which also makes isNetworkAvailable return
        // false.
        if (getWifiManager() == null) {
            return false;
        }
        return getWifiManager().isWifiEnabled();
    }
}
