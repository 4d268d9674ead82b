/*
 * Registers itself as the receiver's device listener as soon as it is built, and start, stop and
 * isRunning go straight to that receiver. Events are passed on only while the observer has not
 * been collected.
 */
package com.lantavel.hype.drivers.wifidirect.control;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.State;
import com.lantavel.hype.drivers.wifi.DeviceListener;
import com.lantavel.hype.drivers.wifi.WifiDirectReceiver;

import java.lang.ref.WeakReference;

/**
 * Thin adapter that delegates start and stop to the WifiDirectReceiver and relays its events to a
 * weakly held observer.
 */
public final class WifiDirectDiscoveryDriver implements DeviceListener {

    /**
     * Held weakly. Events are dropped once the observer has been collected.
     */
    private WeakReference listener;

    private WifiDirectReceiver controller;

    private int threadId;

    private Context context;

    public WifiDirectDiscoveryDriver(WifiDirectReceiver controller, Context context, int threadId, DiscoveryObserver listener) {
        this.controller = controller;
        this.threadId = threadId;
        // Registration happens before the observer field is set, so an event arriving in between
        // finds getListener returning null and is dropped.
        this.controller.setDeviceListener(this);
        this.listener = new WeakReference(listener);
        this.context = context;
    }

    private DiscoveryObserver getListener() {
        if (this.listener == null) {
            return null;
        } else {
            return (DiscoveryObserver)this.listener.get();
        }
    }

    /**
     * Reflects only the receiver's state, so Starting and Stopping both give false.
     */
    public final boolean isRunning() {
        return this.controller.getState() == State.Running;
    }

    public final void start() {
        LogLevel level = LogLevel.LevelInfo;
        Object detail = null;
        LogLayer layer = LogLayer.LayerDrivers;
        // No state is kept here, and repeated calls are not filtered before reaching the receiver.
        this.controller.start();
    }

    public final void stop() {
        LogLevel level = LogLevel.LevelInfo;
        Object detail = null;
        LogLayer layer = LogLayer.LayerDrivers;
        this.controller.stop();
    }

    @Override
    public final void onStarted() {
        LogLevel level = LogLevel.LevelInfo;
        Object detail = null;
        LogLayer layer = LogLayer.LayerDrivers;
        DiscoveryObserver observer;
        // Checked on each event because the observer may be collected at any time.
        if ((observer = this.getListener()) == null) {
            return;
        }

        observer.onScannerStarted();
    }

    @Override
    public final void onStopped() {
        LogLevel level = LogLevel.LevelInfo;
        Object detail = null;
        LogLayer layer = LogLayer.LayerDrivers;
        DiscoveryObserver observer;
        if ((observer = this.getListener()) == null) {
            return;
        }

        observer.onScannerStopped();
    }

    @Override
    public final void onThisDeviceChanged(WifiP2pDevice device) {
        LogLevel level = LogLevel.LevelInfo;
        Object detail = null;
        LogLayer layer = LogLayer.LayerDrivers;
        DiscoveryObserver observer;
        if ((observer = this.getListener()) == null) {
            return;
        }

        observer.onThisDeviceChanged(device);
    }
}
