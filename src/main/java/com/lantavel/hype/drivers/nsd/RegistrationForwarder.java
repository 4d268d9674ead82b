/*
 * Implements NsdManager.RegistrationListener and re-posts each of its four callbacks as a task on
 * the executor for TransportType.NetworkServiceDiscovery. Each task reads listenerRef when it
 * runs, not when queued, and skips delivery if the callback has been collected. Holding the
 * callback weakly means this forwarder does not keep it alive.
 */
package com.lantavel.hype.drivers.nsd;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.GattServiceHelper;

import java.lang.ref.WeakReference;

final class RegistrationForwarder implements NsdManager.RegistrationListener {
    /**
     * Package-visible so the four task classes can read it.
     */
    WeakReference listenerRef;

    public RegistrationForwarder(RegistrationCallback listener){
        this.listenerRef = new WeakReference(listener);
    }

    @Override
    public final void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        GattServiceHelper.getSingleThreadExecutor(TransportType.NetworkServiceDiscovery)
                .execute(new RegistrationFailureTask(this, serviceInfo, errorCode));
    }

    @Override
    public final void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        GattServiceHelper.getSingleThreadExecutor(TransportType.NetworkServiceDiscovery)
                .execute(new UnregistrationFailedTask(this, serviceInfo, errorCode));
    }

    @Override
    public final void onServiceRegistered(NsdServiceInfo serviceInfo) {
        GattServiceHelper.getSingleThreadExecutor(TransportType.NetworkServiceDiscovery)
                .execute(new RegisteredTask(this, serviceInfo));
    }

    @Override
    public final void onServiceUnregistered(NsdServiceInfo serviceInfo) {
        GattServiceHelper.getSingleThreadExecutor(TransportType.NetworkServiceDiscovery)
                .execute(new UnregisteredTask(this, serviceInfo));
    }
}
