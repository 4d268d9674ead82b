package com.lantavel.hype.drivers.nsd;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.lantavel.hype.drivers.GattServiceHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

/**
 * Moves NsdManager resolve callbacks onto the transport-8 executor. The callback is held weakly,
 * so a collected browser is told nothing.
 */
final class ResolveForwarder implements NsdManager.ResolveListener {
    WeakReference callbackRef;
    /**
     * Stored but unused; the executor is always chosen with 8.
     */
    private int poolId;

    public ResolveForwarder(int poolId, ResolveCallback callback){
        this.poolId = poolId;
        this.callbackRef = new WeakReference(callback);
    }

    @Override
    public final void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Executor executor = GattServiceHelper.getSingleThreadExecutor(8);
        Runnable resolveFailed =  new ResolveFailedTask(this, serviceInfo, errorCode);
        executor.execute(resolveFailed);
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo serviceInfo) {
        Executor executor = GattServiceHelper.getSingleThreadExecutor(8);
        Runnable resolveFailed =  new ResolveSucceededTask(this, serviceInfo);
        executor.execute(resolveFailed);
    }
}
