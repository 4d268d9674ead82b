/*
 * Runs Wi-Fi Direct browsing as a BrowserDriver. startBrowsing starts a scanner, or the discoverer
 * directly if the scanner is already running, and each discovered peer network is kept in a map
 * keyed by SSID. Once readyToConnect is set and the discoverer stops, the browser walks that map
 * through a WifiConnector and drops each network whose connect call fails. When none is left, it
 * restores the default discovery timing and restarts discovery. Callbacks from the scanner,
 * discoverer, connector and Wi-Fi state all change the shared running and readyToConnect flags and
 * the network map, while the helpers are created lazily on first use.
 */
package com.lantavel.hype.drivers.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;

import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.drivers.Browser;
import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateListener;
import com.lantavel.hype.drivers.Commons.BrowserDriver;
import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.net.WifiP2pMonitor;
import com.lantavel.hype.drivers.net.WifiStateHelper;
import com.lantavel.hype.drivers.wifidirect.control.DiscoveryCallback;
import com.lantavel.hype.drivers.wifidirect.control.DiscoveryObserver;
import com.lantavel.hype.drivers.wifidirect.control.WifiDirectDiscovery;
import com.lantavel.hype.drivers.wifidirect.control.WifiDirectDiscoveryDriver;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class WifiDirectBrowser extends BrowserDriver implements BluetoothStateListener, DiscoveryCallback, DiscoveryObserver, WifiNetworkListener {

    /**
     * Initial browse delay given to the discoverer; resetConnectionState restores it after
     * startConnecting has raised it.
     */
    private static final int DEFAULT_DISCOVERER_BROWSE_DELAY = 1;

    /**
     * Browse interval that resetConnectionState restores.
     */
    private static final int DEFAULT_DISCOVERER_BROWSE_INTERVAL = 15;
    /**
     * Discoverer timeout, also the base of the longer connecting timing: delay 15 * 2 = 30 and
     * interval 15 + 5 = 20.
     */
    private static final int DEFAULT_DISCOVERER_TIMEOUT = 15;

    private WifiDirectReceiver receiver;
    /**
     * Held weakly, so this browser does not keep the listener alive and getListener may return
     * null.
     */
    private WeakReference<WifiAdapterListener> listenerRef;
    private WifiDirectDiscoveryDriver scanner = null;
    private WifiDirectDiscovery discoverer = null;
    private WifiConnector connectionManager = null;
    private WifiStateHelper connectionChecker = null;
    /**
     * Raw map from SSID to WifiNetwork; getNetworks creates it on first use, so callers always get
     * a non-null map.
     */
    private HashMap networks = null;
    private WifiManager wifiManager;
    private WifiP2pDevice thisDevice;
    /**
     * True from startBrowsing until endBrowsing or onUnavailable; gates startConnecting and the
     * restart of discovery in resetConnectionState.
     */
    private boolean running;
    /**
     * When set, a stopped discoverer leads to connectToNextNetwork instead of the stop path.
     */
    private boolean readyToConnect;

    public WifiDirectBrowser(String name, int transportType, Context context, WifiDirectReceiver receiver, WifiAdapterListener listener) {
        super(name, transportType, context);
        // Registers with WifiP2pMonitor at construction, before any browsing starts.
        WifiP2pMonitor.addWifiDirectListener(this);
        this.receiver = receiver;
        listenerRef = new WeakReference<WifiAdapterListener>(listener);
        running = false;
    }

    private WifiStateHelper getConnectionChecker() {
        if (connectionChecker == null)
            connectionChecker = new WifiStateHelper(getContext());
        return connectionChecker;
    }

    private HashMap getNetworks() {
        if (networks == null) {
            networks = new HashMap();
        }
        return networks;
    }

    private WifiAdapterListener getListener() {
        if (listenerRef == null) {
            return null;
        }
        return (WifiAdapterListener) listenerRef.get();
    }

    private WifiDirectDiscoveryDriver getScanner() {
        if (scanner == null)
            scanner = new WifiDirectDiscoveryDriver(this.receiver, getContext(), getTransportType(), this);
        return this.scanner;
    }

    /**
     * Built with the default timeout and delay; the interval is only changed later through
     * setBrowseInterval.
     */
    private WifiDirectDiscovery getDiscoverer() {
        if (this.discoverer == null) {
            this.discoverer = new WifiDirectDiscovery(this.receiver, getContext(), getTransportType(), DEFAULT_DISCOVERER_TIMEOUT, DEFAULT_DISCOVERER_BROWSE_DELAY, this);
        }
        return this.discoverer;
    }

    /**
     * The WifiManager comes from the application context, and this browser is set as the
     * connector's listener before the connector is first returned.
     */
    private WifiConnector getConnectionManager() {
        if (this.connectionManager == null) {
            if (this.wifiManager == null) {
                this.wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }
            this.connectionManager = new WifiConnector(this.wifiManager, this.receiver, getContext());
            this.connectionManager.setListener(this);
        }

        return this.connectionManager;
    }

    @Override
    public final void startBrowsing() {
        this.running = true;
        if (getConnectionChecker().isWifiEnabled()) {
            // With the scanner already running, the discoverer is started here rather than from
            // onScannerStarted; a false result means a network is already available and is
            // reported as AdapterBusy.
            if (getScanner().isRunning()) {
                if (!tryStartDiscoverer()) {
                    reportError(new com.lantavel.hype.Error(ErrorCode.AdapterBusy, "Could not browse.", "The WiFi adapter is busy.", ""));
                }
                return;
            }
            // Starting the scanner leads to onScannerStarted, which starts the discoverer while
            // the browser is Starting.
            getScanner().start();
        } else {
            this.onFailedStarting(this, new com.lantavel.hype.Error(ErrorCode.AdapterDisabled, "Adapter is off", "", ""));
        }
    }

    @Override
    public final void endBrowsing() {
        this.running = false;
        // readyToConnect is cleared first so the later onDiscovererStopped goes to the stop path
        // instead of connecting.
        if (this.getScanner().isRunning()) {
            this.readyToConnect = false;
            this.stopScanner();
        } else {
            finishStopping();
        }
    }

    /**
     * Stopping the discoverer with the flag set makes onDiscovererStopped call
     * connectToNextNetwork.
     */
    public final void markReadyToConnect() {
        this.readyToConnect = true;
        this.stopDiscoverer();
    }

    /**
     * Only acts while running and with at least one known network; it lengthens the discovery
     * timing and tells the listener, but starts no connection itself.
     */
    private void startConnecting() {
        if (!this.running) {
            return;
        }

        if (this.getNetworks() == null || this.getNetworks().size() == 0) {
            return;
        }

        getDiscoverer().setBrowseDelay(DEFAULT_DISCOVERER_TIMEOUT * 2);
        getDiscoverer().setBrowseInterval(DEFAULT_DISCOVERER_TIMEOUT + 5);
        // The listener is held weakly; once collected nobody is told.
        WifiAdapterListener listener = this.getListener();
        if (listener != null) {
            listener.setScanning(true);
        }
    }

    /**
     * Restores the default timing (delay 1, interval 15) and clears readyToConnect; discovery
     * restarts only if Wi-Fi is on and browsing is running.
     */
    private void resetConnectionState() {
        getDiscoverer().setBrowseDelay(DEFAULT_DISCOVERER_BROWSE_DELAY);
        getDiscoverer().setBrowseInterval(DEFAULT_DISCOVERER_BROWSE_INTERVAL);

        this.readyToConnect = false;
        if (getConnectionChecker().isWifiEnabled()) {
            if (this.running) {
                WifiAdapterListener listener = this.getListener();
                if (listener != null) {
                    listener.setScanning(false);
                }
                this.tryStartDiscoverer();
            }
        }
    }

    /**
     * Needs a running scanner, readyToConnect set and an Idle connector; an empty map resets the
     * state, and an already available network leaves everything as is.
     */
    private void connectToNextNetwork() {
        if (!getScanner().isRunning()) {
            return;
        }

        if (!this.readyToConnect) {
            return;
        }

        if (getConnectionManager().getState() != com.lantavel.hype.State.Idle) {
            return;
        }

        if (this.getNetworks() == null || this.getNetworks().size() == 0) {
            this.resetConnectionState();
            return;
        }

        boolean connected = false;
        if (!getConnectionChecker().isNetworkAvailable()) {
            // Drop each network that fails to connect until one succeeds
            Iterator iterator = getNetworks().entrySet().iterator();
            // The assignment in the condition keeps the connect result; the first network whose
            // connect returns true stays in the map and ends the loop.
            while (iterator.hasNext() && (!(connected = getConnectionManager().connect((WifiNetwork) ((Map.Entry) iterator.next()).getValue())))) {
                iterator.remove();
            }
        } else {
            return;
        }

        // Reached with connected false only after every entry was removed, so the map is empty and
        // discovery is restarted.
        if (!connected) {
            resetConnectionState();
        }
    }

    /**
     * Stopping a running scanner leads to onScannerStopped, which stops the discoverer; otherwise
     * the discoverer is stopped here directly.
     */
    private void stopScanner() {
        if (getScanner().isRunning()) {
            getScanner().stop();
        } else {
            this.stopDiscoverer();
        }
    }

    /**
     * Returns false without starting anything when a network is already available; callers report
     * that as AdapterBusy.
     */
    private boolean tryStartDiscoverer() {
        if (getConnectionChecker().isNetworkAvailable())
            return false;
        else {
            getDiscoverer().start();
            return true;
        }
    }

    public final void stopDiscoverer() {
        this.getDiscoverer().stop();
    }

    @Override
    public final void onInvalidated(Connector connector, com.lantavel.hype.Error error) {
    }

    /**
     * Errors are sent through onFailedStarting with this browser as the source.
     */
    private void reportError(com.lantavel.hype.Error error) {
        super.onFailedStarting(this, error);
    }

    /**
     * Compares addresses case-insensitively and lexicographically; for example, own "aa:01"
     * against peer "bb:02" gives a negative result, so true.
     */
    private boolean isMacBelow(String netMac) {
        String myMac = this.getMacAddress();

        if (myMac.compareToIgnoreCase(netMac) < 0)
            return true;
        else {
            return false;
        }
    }

    /**
     * Stays empty until onThisDeviceChanged supplies a device with an address.
     */
    private String getMacAddress() {
        if (this.thisDevice == null)
            return "";

        if (this.thisDevice.deviceAddress == null)
            return "";


        return this.thisDevice.deviceAddress;
    }

    /**
     * Each network is removed from the connector before it leaves the map; the early return on an
     * empty map avoids creating the connector.
     */
    private void clearNetworks() {
        if (getNetworks().size() == 0)
            return;

        Iterator iterator = this.getNetworks().entrySet().iterator();

        while (iterator.hasNext()) {
            getConnectionManager().removeNetwork((WifiNetwork) ((Map.Entry) iterator.next()).getValue());
            iterator.remove();
        }
    }

    @Override
    public final void onDiscovererStarted() {
        // Ignores the callback unless the discoverer really is Running; then reports started and
        // connects to networks already found.
        if (getDiscoverer().getState() != com.lantavel.hype.State.Running)
            return;

        super.onStarted(this);

        if (getNetworks().size() > 0) {
            startConnecting();
        }
    }


    @Override
    public final void onDiscovererStopped(com.lantavel.hype.Error error) {
        // Without readyToConnect, a discoverer that stopped with no error while the scanner still
        // runs is reported as an AdapterBusy stop; any other case finishes stopping.
        if (readyToConnect)
            connectToNextNetwork();
        else {
            if (getScanner().isRunning() && error == null) {
                if (getScanner().isRunning() && error == null) {
                    this.reportStopped(new com.lantavel.hype.Error(ErrorCode.AdapterBusy, "The adapter is busy.", "The device is connected to another device.", ""));
                }
                return;
            }
            finishStopping();
        }
    }

    @Override
    public final void onDiscovererFailed() {
        reportError(new com.lantavel.hype.Error(ErrorCode.Unknown,
                "Impossible start discovering", "", ""));
    }

    @Override
    public final void onRetriesExhausted() {
    }

    /**
     * Drops peers with no device or address, this device itself, peers excluded by the address
     * rule and SSIDs already known, then may begin connecting.
     */
    @Override
    public final void onDeviceFound(WifiNetwork deviceNetwork) {
        if (deviceNetwork.getDevice() == null) {
            return;
        }

        if (deviceNetwork.getDevice() == null || deviceNetwork.getDevice().deviceAddress == null) {
            return;
        }

        if (deviceNetwork.getDevice().deviceAddress.equalsIgnoreCase(this.getMacAddress())) {
            return;
        }

        // A running peer with a lower address and no other connections is left alone
        if (!isMacBelow(deviceNetwork.getDevice().deviceAddress) && deviceNetwork.getSecondaryState() == com.lantavel.hype.State.Running && !deviceNetwork.isEnabled()) {
            return;
        }

        // A duplicate SSID is ignored, so the first network seen for it is kept.
        if (this.getNetworks().get(deviceNetwork.getSsid()) != null) {
            return;
        }
        this.getNetworks().put(deviceNetwork.getSsid(), deviceNetwork);

        // Connecting begins only when the connector is Idle, no connect round is pending and no
        // network is available yet.
        if (this.getConnectionManager().getState() == com.lantavel.hype.State.Idle && !this.readyToConnect && !this.getConnectionChecker().isNetworkAvailable()) {
            this.startConnecting();
        }
    }

    ////////////////////////////////////////////////////
    //                  Private methods               //
    ////////////////////////////////////////////////////
    private void reportStopped(com.lantavel.hype.Error error) {
        super.onStopped(this, error);
    }

    /**
     * Does nothing once Idle; otherwise it reports stopped, with an AdapterDisabled error if Wi-Fi
     * is off.
     */
    private void finishStopping() {
        if (getState() == Browser.State.Idle) {
            return;
        }

        if (!getConnectionChecker().isWifiEnabled()) {
            reportStopped(new com.lantavel.hype.Error(ErrorCode.AdapterDisabled, "Could not browse.", "The WiFi adapter is off.", ""));
        } else {
            reportStopped(null);
        }
    }

    @Override
    public final void onAvailable() {
        this.getConnectionManager().removeStaleNetworks();

        super.onAdapterReady();
    }

    @Override
    public final void onUnavailable() {
        this.running = false;
        if (getConnectionManager().getState() != com.lantavel.hype.State.Idle)
            getConnectionManager().disconnect();

        if (getState() == Browser.State.Running || getState() == Browser.State.Starting) {
            this.readyToConnect = false;
            stopScanner();
            clearNetworks();
        } else if (getState() == Browser.State.Idle) {
            finishStopping();
        }
    }

    @Override
    public final void onSocketPaused() {
        if (getConnectionManager().getState() != com.lantavel.hype.State.Idle && getState() == Browser.State.Idle) {
            getConnectionManager().disconnect();
        } else {
            resetConnectionState();
        }
    }

    @Override
    public final void onSocketResumed() {
    }

    @Override
    public final void onScannerStarted() {
        if (getState() == Browser.State.Starting && getConnectionManager().getState() != com.lantavel.hype.State.Idle) {
            super.onStarted(this);
        } else if (getState() == Browser.State.Starting) {
            boolean canBrowse = tryStartDiscoverer();
            if (!canBrowse)
                reportError(new com.lantavel.hype.Error(ErrorCode.AdapterBusy, "Could not browse.", "The WiFi adapter is busy.", ""));
        }
    }

    @Override
    public final void onScannerStopped() {
        this.stopDiscoverer();
    }

    @Override
    public final void onThisDeviceChanged(WifiP2pDevice thisDevice) {
        this.thisDevice = thisDevice;
    }

    @Override
    public final void onConnected(WifiNetwork network) {
        if (this.getNetworks().get(network.getSsid()) == null) {
            this.getNetworks().put(network.getSsid(), network);
        }

        if (this.getScanner().isRunning() && getDiscoverer().getState() == com.lantavel.hype.State.Running) {
            this.readyToConnect = true;
            this.getDiscoverer().stop();
        }
    }

    @Override
    public final void onDisconnected(WifiNetwork network) {
        if (network != null) {
            this.getNetworks().remove(network.getSsid());
        }
        this.connectToNextNetwork();
    }

    @Override
    public final void onConnectFailed(WifiNetwork network) {
        this.getNetworks().remove(network.getSsid());
        this.connectToNextNetwork();
    }

    @Override
    public final void dispose() {
        if (getConnectionManager().getState() != com.lantavel.hype.State.Idle)
            getConnectionManager().disconnect();
        getConnectionManager().removeStaleNetworks();
    }

}
