/*
 * Delivers an NsdManager resolve failure, with its error code, to the weakly held ResolveCallback
 * on the forwarder's executor. For NsdBrowser this removes the name from its found services so the
 * service can be resolved again.
 */
package com.lantavel.hype.drivers.nsd;

import android.net.nsd.NsdServiceInfo;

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
        // A callback collected meanwhile has nothing left to tell
        ResolveCallback callback = (ResolveCallback) listener.callbackRef.get();
        if (callback != null) {
            callback.onResolveFailed(serviceInfo, errorCode);
        }
    }
}
