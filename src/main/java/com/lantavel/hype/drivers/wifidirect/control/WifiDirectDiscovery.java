/*
 * Starting removes any earlier service request, installs the response listeners with a fresh
 * request, adds that request, and then browses on a fixed-rate schedule. The first accepted browse
 * moves the driver to Running. Stopping cancels the browse, removes the request, and ends with
 * Idle and onDiscovererStopped. Failures end either in stopDiscovery, which reports
 * onDiscovererFailed, or in stopWithError, which reports onDiscovererStopped with an error.
 */
package com.lantavel.hype.drivers.wifidirect.control;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;

import com.lantavel.hype.Error;
import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.State;
import com.lantavel.hype.drivers.net.WifiStateHelper;
import com.lantavel.hype.drivers.wifi.WifiDirectReceiver;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;

/**
 * Drives Wi-Fi Direct DNS-SD discovery through the states Idle, Starting, Running and Stopping.
 * The platform calls back on its own thread, and each callback hands its work to the single-thread
 * executor for threadId, so state changes happen on that executor.
 */
public final class WifiDirectDiscovery {

    /**
     * Held weakly, so the driver does not keep the callback alive. getListener returns null once
     * it has been collected.
     */
    private WeakReference listener;
    /**
     * Starting and Stopping are set in this class. Running is set only by DiscoveryCheckTask, and
     * Idle by the constructor, stopWithError and stopDiscovery.
     */
    State state;

    private WifiDirectReceiver controller;
    /**
     * Key passed to GattServiceHelper to pick the executors that callbacks and the browse schedule
     * run on.
     */
    int threadId;

    private Context context;

    private WifiP2pServiceRequest serviceRequest;

    private DnsSdTxtRecordListener txtRecordListener;

    private DnsSdServiceListener dnsSdListener;

    private WifiStateHelper wifiStatus;

    /**
     * Counts consecutive removeServiceRequest failures. RemoveRequestFailureTask increments it,
     * and onServiceRequestRemoved clears it.
     */
    int retryCount;

    /**
     * Browse period in seconds, read when AddRequestSuccessTask creates the schedule.
     */
    int browseInterval;

    /**
     * Non-null only while a browse schedule exists. DiscoveryCheckTask takes null to mean
     * discovery was already stopped.
     */
    ScheduledFuture browseFuture;

    int browseDelay;

    public WifiDirectDiscovery(WifiDirectReceiver controller, Context context, int threadId, int maxRetryInterval, int retryIncrement, DiscoveryCallback listener) {
        this.controller = controller;
        this.threadId = threadId;
        this.listener = new WeakReference(listener);
        this.context = context;
        this.state = State.Idle;
        // By default the first browse comes 1 second after the request is added, and then every 15
        // seconds.
        this.browseInterval = 15;
        this.browseDelay = 1;
    }

    final DiscoveryCallback getListener() {
        if (this.listener == null) {
            return null;
        } else {
            return (DiscoveryCallback)this.listener.get();
        }
    }

    /**
     * Created once and reused, so every registration passes the same listener objects.
     */
    private DnsSdTxtRecordListener getTxtRecordListener() {
        if (this.txtRecordListener == null) {
            this.txtRecordListener = new DnsSdTxtRecordListener(this);
        }

        return this.txtRecordListener;
    }

    private DnsSdServiceListener getDnsSdListener() {
        if (this.dnsSdListener == null) {
            this.dnsSdListener = new DnsSdServiceListener(this);
        }

        return this.dnsSdListener;
    }

    final WifiP2pManager getManager() {
        return this.controller.getManager();
    }

    final WifiP2pManager.Channel getChannel() {
        return this.controller.getChannel();
    }

    public final State getState() {
        return this.state;
    }

    /**
     * Takes effect the next time a schedule is created. A running schedule keeps its period until
     * it is cancelled.
     */
    public final void setBrowseInterval(int browseInterval) {
        this.browseInterval = browseInterval;
    }

    public final void setBrowseDelay(int browseDelay) {
        this.browseDelay = browseDelay;
    }

    /**
     * Created on first use and kept for the driver's lifetime.
     */
    final WifiStateHelper getWifiStatus() {
        if (this.wifiStatus == null) {
            this.wifiStatus = new WifiStateHelper(this.context);
        }

        return this.wifiStatus;
    }

    public final void start() {
        LogLevel level = LogLevel.LevelInfo;
        Object detail = null;
        LogLayer layer = LogLayer.LayerDrivers;
        // A start while Running reports onDiscovererStarted again without involving the platform.
        if (this.state == State.Running) {
            this.getListener().onDiscovererStarted();
        } else {
            // While Starting or Stopping the call is ignored, and the current transition
            // continues.
            if (this.state != State.Idle) {
                return;
            }

            this.state = State.Starting;
            // An existing network connection blocks discovery from the outset: the state goes from
            // Starting straight back to Idle, with onDiscovererFailed.
            if (this.getWifiStatus().isNetworkAvailable()) {
                level = LogLevel.LevelInfo;
                detail = null;
                layer = LogLayer.LayerDrivers;
                this.stopDiscovery();
            } else {
                // Completion continues in onServiceRequestRemoved, which adds the fresh request
                // while Starting.
                this.removeServiceRequest();
                return;
            }
        }

    }

    public final void stop() {
        LogLevel level = LogLevel.LevelInfo;
        Object detail = null;
        LogLayer layer = LogLayer.LayerDrivers;
        // Stopping while already Idle reports onDiscovererStopped with a null error rather than
        // onDiscovererFailed.
        if (this.state == State.Idle) {
            this.getListener().onDiscovererStopped(null);
        } else {
            // A stop during Starting or Stopping is ignored here.
            if (this.state != State.Running) {
                return;
            }

            // Stopping is set first so that onServiceRequestRemoved takes the stop path instead of
            // adding a request.
            this.state = State.Stopping;
            this.cancelBrowse();
            this.removeServiceRequest();
        }

    }

    /**
     * The response listeners are always cleared first, which also drops serviceRequest; the
     * request held before is the one removed. They are reinstalled together with a fresh request
     * only while Starting. When there is no request to remove, completion is reported
     * synchronously.
     */
    final void removeServiceRequest() {
        Object detail = null;
        String TAG = "";
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        WifiP2pServiceRequest request = this.serviceRequest;
        this.clearDnsSdListeners();
        // While Starting, the fresh request created here is the one addServiceRequest later
        // submits.
        if (this.state == State.Starting) {
            this.setDnsSdListeners();
        }

        if (request == null) {
            level = LogLevel.LevelInfo;
            layer = LogLayer.LayerDrivers;
            // This path runs during stopWithError, for example. serviceRequest is already null
            // there, so onServiceRequestRemoved runs at once, and its call to stopWithError
            // returns at the Idle check.
            this.onServiceRequestRemoved();
        } else {
            this.getManager().removeServiceRequest(this.getChannel(), request,
                    new RemoveRequestListener(this, TAG));
        }
    }

    final void onServiceRequestRemoved() {
        // Cleared on every success, so a later failure gets its full retries again.
        this.retryCount = 0;
        if (this.state == State.Starting) {
            this.addServiceRequest();
        } else {
            // Outside Starting this finishes the stop. For example, from Stopping it sets Idle and
            // reports onDiscovererStopped(null). When the driver is already Idle it does nothing.
            this.stopWithError(null);
        }
    }

    private void addServiceRequest() {
        Object detail = null;
        String TAG = "";
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        // serviceRequest here is the one setDnsSdListeners created during the same start.
        this.getManager().addServiceRequest(this.getChannel(), this.serviceRequest,
                new AddRequestListener(this, TAG));
    }

    private void cancelBrowse() {
        if (this.browseFuture != null) {
            // cancel(false) lets a browse round that is already running finish. Clearing the field
            // lets AddRequestSuccessTask schedule again on a later start.
            this.browseFuture.cancel(false);
            this.browseFuture = null;
        }

    }

    private void clearDnsSdListeners() {
        LogLevel level = LogLevel.LevelInfo;
        Object detail = null;
        LogLayer layer = LogLayer.LayerDrivers;
        this.getManager().setDnsSdResponseListeners(this.getChannel(), null, null);
        this.serviceRequest = null;
    }

    private void setDnsSdListeners() {
        LogLevel level = LogLevel.LevelInfo;
        Object detail = null;
        LogLayer layer = LogLayer.LayerDrivers;
        this.getManager().setDnsSdResponseListeners(this.getChannel(), this.getDnsSdListener(), this.getTxtRecordListener());
        // newInstance() with no arguments requests all DNS-SD services. Filtering by type happens
        // in the response listeners.
        this.serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
    }

    /**
     * For a normal stop from Running: the state becomes Stopping, the removal succeeds,
     * onServiceRequestRemoved calls this with null, and the callback receives
     * onDiscovererStopped(null).
     */
    void stopWithError(Error error) {
        LogLevel level = LogLevel.LevelInfo;
        Object detail = null;
        LogLayer layer = LogLayer.LayerDrivers;
        // Idle is set before removeServiceRequest, so the nested onServiceRequestRemoved call
        // returns at this same check instead of recursing.
        if (this.state != State.Idle) {
            this.state = State.Idle;
            this.cancelBrowse();
            this.removeServiceRequest();
            this.getListener().onDiscovererStopped(error);
        }

    }

    /**
     * The browse schedule is cancelled even when already Idle, but onDiscovererFailed is only
     * reported on a transition out of a non-Idle state.
     */
    final void stopDiscovery() {
        LogLevel level = LogLevel.LevelInfo;
        Object detail = null;
        LogLayer layer = LogLayer.LayerDrivers;
        this.cancelBrowse();
        if (this.state != State.Idle) {
            this.state = State.Idle;
            this.getListener().onDiscovererFailed();
        }

    }

}
