package com.lantavel.hype.drivers.nsd;

import android.net.nsd.NsdServiceInfo;

/**
 * Passes a resolve failure, with its error code, to the weakly held callback.
 */
final class ResolveFailedTask implements Runnable {
    private ResolveForwarder listener;
    private NsdServiceInfo serviceInfo;
    private int errorCode;

    ResolveFailedTask(ResolveForwarder listener, NsdServiceInfo serviceInfo, int errorCode){
        this.listener = listener;
        this.serviceInfo = serviceInfo;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        ((ResolveCallback) listener.callbackRef.get()).onResolveFailed(serviceInfo, errorCode);
    }
}
