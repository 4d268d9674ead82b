/*
 * Delivers a resolved service to the weakly held ResolveCallback on the forwarder's executor. For
 * NsdBrowser, that queues a ConnectTask for the resolved host and port.
 */
package com.lantavel.hype.drivers.nsd;

import android.net.nsd.NsdServiceInfo;

final class ResolveSucceededTask implements Runnable {
    private ResolveForwarder listener;
    private NsdServiceInfo serviceInfo;

    ResolveSucceededTask(ResolveForwarder listener, NsdServiceInfo serviceInfo){
        this.listener = listener;
        this.serviceInfo = serviceInfo;
    }

    @Override
    public final void run() {
        // A callback collected meanwhile has nothing left to tell
        ResolveCallback callback = (ResolveCallback) listener.callbackRef.get();
        if (callback != null) {
            callback.onServiceResolved(serviceInfo);
        }
    }
}
