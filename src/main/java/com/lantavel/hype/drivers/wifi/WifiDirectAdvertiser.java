/*
 * Runs a Wi-Fi Direct advertiser driver in two stages. startDriver checks that Wi-Fi is on and
 * that the current IP is acceptable, then starts the group manager. The group manager reports a
 * group through onGroupChanged, which turns it into a WifiNetwork and starts the service announcer
 * with it; onStartCompleted then marks the driver started. Stopping runs the same chain in
 * reverse, from the group manager to onGroupStopped, the announcer and onAnnouncerStopped, while
 * failures from any stage go through reportFailure. Device connects and disconnects set the
 * enabled flag, notify a weakly held listener, and push refreshed group data to the announcer
 * while the driver is Running.
 */
package com.lantavel.hype.drivers.wifi;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.drivers.Advertiser;
import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateListener;
import com.lantavel.hype.drivers.Commons.AdvertiserDriver;
import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.GattServiceHelper;
import com.lantavel.hype.drivers.net.WifiP2pMonitor;
import com.lantavel.hype.drivers.net.WifiStateHelper;
import com.lantavel.hype.drivers.wifidirect.service.AnnouncerListener;
import com.lantavel.hype.drivers.wifidirect.service.GroupManagerListener;
import com.lantavel.hype.drivers.wifidirect.service.ServiceAnnouncer;
import com.lantavel.hype.drivers.wifidirect.service.WifiDirectGroupManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

final class WifiDirectAdvertiser extends AdvertiserDriver implements BluetoothStateListener, AnnouncerListener, GroupManagerListener {

    /**
     * Maps each connected device's address to its WifiP2pDevice; the map becoming empty is what
     * turns enabled off.
     */
    private HashMap devices;
    /**
     * Stays null until the first onGroupChanged, so each use before that goes through a null check
     * via getGroupInfo.
     */
    private WifiNetwork groupInfo;
    /**
     * Holds the ServiceAnnouncer, which is started with the group map and updated while Running.
     */
    private ServiceAnnouncer groupNegotiator;
    /**
     * Holds the WifiDirectGroupManager that startDriver starts and stopDriver stops.
     */
    private WifiDirectGroupManager serviceAdapter;
    private WifiDirectReceiver receiver;
    /**
     * Last enabled value set; onGroupChanged copies it into each new WifiNetwork.
     */
    private boolean enabled;
    private WifiStateHelper wifiAdapterMonitor;
    /**
     * A weak reference does not keep the listener alive, so notifyCallback must handle it being
     * cleared.
     */
    private WeakReference callbackRef;

    // MARK: - Instantiation

    public WifiDirectAdvertiser(String identifier, int transport, Context context, WifiDirectReceiver receiver, EnabledListener callback) {
        super(identifier, transport, context);

        // The static monitor gets this instance as a listener as soon as it is built, before any
        // start call.
        WifiP2pMonitor.addWifiDirectListener(this);
        this.receiver = receiver;
        // A null callback is still wrapped; get() then returns null and notifyCallback tells
        // nobody.
        this.callbackRef = new WeakReference(callback);
        this.enabled = false;

    }

    // MARK: - Getter / Setter

    private WifiStateHelper getWifiAdapterMonitor() {

        // Created lazily on first use with the driver's context; later calls reuse the same
        // instance.
        if (wifiAdapterMonitor == null) {

            wifiAdapterMonitor = new WifiStateHelper(getContext());

        }

        return wifiAdapterMonitor;
    }

    private ServiceAnnouncer getGroupNegotiator() {

        if (groupNegotiator == null) {

            // Passes this as the AnnouncerListener, so the announcer's results return to
            // onStartCompleted, onAnnouncerFailed and onAnnouncerStopped.
            groupNegotiator = new ServiceAnnouncer(this.receiver, this.getTransportType(), this);

        }

        return groupNegotiator;
    }

    private WifiDirectGroupManager getServiceAdapter() {

        if (serviceAdapter == null) {

            // Passes this as the GroupManagerListener, so the manager's results return to
            // onGroupChanged, onGroupFailed and onGroupStopped.
            serviceAdapter = new WifiDirectGroupManager(this.receiver, this.getTransportType(), this);

        }

        return serviceAdapter;
    }

    /**
     * getGroupInfo first sets the flag from network availability, and this call then overwrites it
     * with the given value; the next getGroupInfo call resets it to network availability.
     */
    private void updateEnabled(boolean enabled) {

        if (getGroupInfo() != null) {

            getGroupInfo().setEnabled(enabled);

        }

        this.enabled = enabled;
    }

    /**
     * Each call resyncs the group's enabled flag with network availability, so any map built from
     * the result carries availability rather than the listener value.
     */
    private WifiNetwork getGroupInfo() {

        if (groupInfo == null) {

            return null;

        }

        if (getWifiAdapterMonitor().isNetworkAvailable()) {

            groupInfo.setEnabled(true);

        } else if (!getWifiAdapterMonitor().isNetworkAvailable()) {

            groupInfo.setEnabled(false);

        }

        return groupInfo;
    }

    private HashMap getDevices() {

        if (devices == null) {

            devices = new HashMap();

        }

        return devices;
    }

    // MARK: - Core

    @Override
    public final void startDriver() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        new StringBuilder("(%s) WFD advertiser request adapter to start! thread id: ").append(GattServiceHelper.currentThreadId());
        Object[] arrobject = new Object[1];
        arrobject[0] = super.getIdentifier();
        // With Wi-Fi on, the IP is checked before the group manager starts; with Wi-Fi off, the
        // group manager is never started.
        if (getWifiAdapterMonitor().isWifiEnabled()) {
            LogLevel logLevel2 = LogLevel.LevelInfo;
            LogLayer logLayer2 = LogLayer.LayerDrivers;
            String ip;
            // A null IP skips the checks entirely and goes straight to starting the group manager.
            if ((ip = getWifiAdapterMonitor().getIpAddress()) != null) {

                boolean validIp = true;


                String[] partsIp = ip.split("\\.");

                // Only a four-part dotted address can pass; any other part count counts as
                // invalid.
                if (partsIp.length == 4) {

                    // Addresses in the 192.168.49.0/24 range are rejected
                    if (partsIp[0].equalsIgnoreCase("192") && partsIp[1].equalsIgnoreCase("168") && partsIp[2].equalsIgnoreCase("49")) {


                        validIp = false;
                        LogLevel logLevel9 = LogLevel.LevelInfo;
                        LogLayer logLayer9 = LogLayer.LayerDrivers;
                        new StringBuilder("IP not compatible = ").append(ip);
                    } else {

                        validIp = true;
                        LogLevel logLevel9 = LogLevel.LevelInfo;
                        LogLayer logLayer9 = LogLayer.LayerDrivers;
                        new StringBuilder("IP compatible = ").append(ip);
                    }

                } else {
                    validIp = false;
                    LogLevel logLevel9 = LogLevel.LevelInfo;
                    LogLayer logLayer9 = LogLayer.LayerDrivers;
                    new StringBuilder("IP not valid ip size = ").append(partsIp.length);
                }

                if (!validIp) {

                    // Returning here means the group manager is not started after a rejected IP.
                    reportFailure();
                    return;
                }
            }
            // The outcome comes back through onGroupChanged or onGroupFailed.
            getServiceAdapter().start();
        } else {
            LogLevel logLevel2 = LogLevel.LevelInfo;
            LogLayer logLayer2 = LogLayer.LayerDrivers;
            Object[] arrobject3 = new Object[1];
            arrobject3[0] = super.getIdentifier();
            // A disabled adapter is reported as a failed start, with AdapterDisabled.
            super.onFailedStarting(this, new Error(ErrorCode.AdapterDisabled, "Adapter is off", "", ""));
        }
    }

    @Override
    public final void stopDriver() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        Object[] arrobject = new Object[1];
        arrobject[0] = super.getIdentifier();
        // Only the group manager is stopped here; the announcer is stopped later from
        // onGroupStopped.
        this.getServiceAdapter().stop();
    }

    /**
     * Reports a failed start with ErrorCode.Unknown, then copies the driver state into the group's
     * primary state. The copy uses the state's value as an index into State.values(), so the two
     * enums must keep matching order.
     */
    private void reportFailure() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        super.onFailedStarting(this, new Error(ErrorCode.Unknown, "Could not advertise.", "Unknown", ""));
        if (getGroupInfo() != null) {
            getGroupInfo().setPrimaryState(com.lantavel.hype.State.values()[this.getState().getValue()]);
        }
    }

    /**
     * Outside Running nothing is sent, so updates made before the start completes or after the
     * stop are not announced.
     */
    private void refreshGroupInfo() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        if (super.getState() == Advertiser.State.Running) {
            getGroupNegotiator().update(getGroupInfo().toMap());
        }

    }

    /**
     * Records the new enabled value first and then tells the listener. If the weak reference has
     * been cleared, listener stays null and nobody is told.
     */
    private void notifyCallback(boolean enabled) {

        updateEnabled(enabled);

        EnabledListener listener = null;

        if (callbackRef != null) {

            listener = (EnabledListener) callbackRef.get();
        }

        if (listener != null) {
            listener.onEnabledChanged(this.enabled);
        }

    }

    @Override
    public final void onAvailable() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        // Tells the base class that the adapter is ready.
        super.onAdapterReady(this);
    }

    @Override
    public final void onUnavailable() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        Object[] arrobject = new Object[1];
        arrobject[0] = this.getState();

        // Idle and other states are ignored. The flag is changed through updateEnabled, which does
        // not notify the listener.
        if (this.getState() == Advertiser.State.Running || this.getState() == Advertiser.State.Starting) {
            updateEnabled(false);
            stopDriver();
        }
    }

    /**
     * Socket pause and resume need no action in this driver.
     */
    @Override
    public final void onSocketPaused() {
    }

    @Override
    public final void onSocketResumed() {
    }

    @Override
    public final void onGroupChanged(WifiP2pGroup group, WifiP2pInfo info) {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        new StringBuilder(" Network saved! Name: ").append(group.getNetworkName()).append(" passphrase: ").append(group.getPassphrase());

        WifiP2pDevice groupOwner = group.getOwner();
        String networkName = group.getNetworkName();
        String passphrase = group.getPassphrase();
        // Keeps the group owner's address as a host-address string for the WifiNetwork.
        String ownerIpAddress = info.groupOwnerAddress.getHostAddress();

        // Each group report replaces the previous groupInfo. The current driver state and
        // State.Running are passed as its last two arguments.
        groupInfo = new WifiNetwork(groupOwner, networkName, passphrase, ownerIpAddress, enabled, com.lantavel.hype.State.values()[getState().getValue()], com.lantavel.hype.State.Running);


        LogLevel logLevel2 = LogLevel.LevelInfo;
        LogLayer logLayer2 = LogLayer.LayerDrivers;
        if (this.getGroupInfo() == null) {
            LogLevel logLevel3 = LogLevel.LevelInfo;
            LogLayer logLayer3 = LogLayer.LayerDrivers;
            reportFailure();
            return;
        }
        // Success arrives through onStartCompleted and failure through onAnnouncerFailed.
        this.getGroupNegotiator().start(this.getGroupInfo().toMap());
    }

    @Override
    public final void onGroupFailed() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        // A group that fails to form is reported as a failed start.
        this.reportFailure();
    }

    @Override
    public final void onGroupStopped() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        // The group manager has stopped, so announcing stops too; the announcer then reports the
        // stop through onAnnouncerStopped.
        this.getGroupNegotiator().stop();
    }

    @Override
    public final void onDeviceConnected(WifiP2pDevice device) {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        // Keyed by address, so a device that reconnects replaces its own entry instead of adding a
        // second one.
        this.getDevices().put(device.deviceAddress, device);
        // Every connect notifies the listener with true, even when it was already enabled, and
        // then refreshes the announced data.
        notifyCallback(true);
        refreshGroupInfo();
    }

    @Override
    public final void onDeviceDisconnected(WifiP2pDevice device) {

        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        this.getDevices().remove(device.deviceAddress);
        // Notification happens only when the last device leaves. For example, with two devices,
        // the first disconnect leaves size 1 and sends nothing; the second leaves 0 and sends
        // false.
        if (this.getDevices().size() == 0) {

            this.notifyCallback(false);
            refreshGroupInfo();

        }

    }

    @Override
    public final void onAnnouncerFailed() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;

        reportFailure();

    }

    @Override
    public final void onStartCompleted() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        new StringBuilder(" startedCompleted state = ").append(this.getState().getValue());
        // The guard stops a repeated completion from reporting the start twice. After onStarted
        // the state is used for the primary state, the refresh is sent if the state is Running,
        // and the socket listeners are restarted.
        if (this.getState() != Advertiser.State.Running) {
            super.onStarted(this);
            getGroupInfo().setPrimaryState(com.lantavel.hype.State.values()[this.getState().getValue()]);
            refreshGroupInfo();
            WifiP2pMonitor.restartSocketListeners();
        }
    }

    @Override
    public final void onAnnouncerStopped() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        // With Wi-Fi still on, the stop carries no error. With Wi-Fi off, it is labelled
        // AdapterDisabled.
        if (getWifiAdapterMonitor().isWifiEnabled()) {
            reportStopped(null);

        } else {
            reportStopped(new Error(ErrorCode.AdapterDisabled, "Could not advertise.", "The WiFi adapter is off.", ""));

        }

        // Before any group is reported there is no group info to update.
        if (getGroupInfo() != null) {
            getGroupInfo().setPrimaryState(com.lantavel.hype.State.values()[this.getState().getValue()]);
        }
    }

    private void reportStopped(Error error) {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;

        // Stopped reports are shared by onAnnouncerStopped and pass the given error, which may be
        // null, to the base class.
        new StringBuilder(" stoppedCompleted state = ").append(this.getState().getValue());
        // When the driver is already idle, nothing is reported, so repeated stops are not
        // reported again.
        if (this.getState() != Advertiser.State.Idle) {
            super.onStopped(this, error);
            if (getGroupInfo() != null) {
                getGroupInfo().setPrimaryState(com.lantavel.hype.State.values()[this.getState().getValue()]);
            }
            // This call only sends data if the state is still Running after onStopped.
            this.refreshGroupInfo();
        }

    }

    @Override
    public final void onInvalidated(Connector connector, Error error) {

        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
    }

    /*
     * - Disposal
     */

    @Override
    public final void dispose() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
    }
}
