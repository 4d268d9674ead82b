package com.lantavel.hype.drivers.nsd;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.GattServiceHelper;

import java.lang.ref.WeakReference;

/**
 * Moves NsdManager resolve callbacks onto the transport-8 executor. The callback is held weakly,
 * so a collected browser is told nothing.
 */
final class ResolveForwarder implements NsdManager.ResolveListener {
    WeakReference callbackRef;
    /**
     * Stored but unused; the executor is always chosen with TransportType.NetworkServiceDiscovery.
     */
    private int poolId;

    public ResolveForwarder(int poolId, ResolveCallback callback){
        this.poolId = poolId;
        this.callbackRef = new WeakReference(callback);
    }

    @Override
    public final void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        GattServiceHelper.getSingleThreadExecutor(TransportType.NetworkServiceDiscovery)
                .execute(new ResolveFailedTask(this, serviceInfo, errorCode));
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo serviceInfo) {
        GattServiceHelper.getSingleThreadExecutor(TransportType.NetworkServiceDiscovery)
                .execute(new ResolveSucceededTask(this, serviceInfo));
    }
}
