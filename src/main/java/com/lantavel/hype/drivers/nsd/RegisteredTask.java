/*
 * Runs on the executor after NsdManager reports a successful registration. It passes the service
 * to the RegistrationCallback held weakly by the RegistrationForwarder that queued it.
 */
package com.lantavel.hype.drivers.nsd;

import android.net.nsd.NsdServiceInfo;

final class RegisteredTask implements Runnable {

    private RegistrationForwarder listener;
    private NsdServiceInfo serviceInfo;

    RegisteredTask(RegistrationForwarder listener, NsdServiceInfo serviceInfo){
        this.listener = listener;
        this.serviceInfo = serviceInfo;
    }

    @Override
    public final void run() {
        // A callback collected meanwhile has nothing left to tell
        RegistrationCallback callback = (RegistrationCallback) listener.listenerRef.get();
        if (callback != null) {
            callback.onServiceRegistered(serviceInfo);
        }
    }
}
