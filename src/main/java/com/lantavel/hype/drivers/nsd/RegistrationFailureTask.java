/*
 * Delivers an NsdManager registration failure to the weakly held RegistrationCallback, on the
 * executor the forwarder posted it to. RegistrationCallback.onRegistrationFailed takes only the
 * service, so the stored error code does not reach the callback.
 */
package com.lantavel.hype.drivers.nsd;

import android.net.nsd.NsdServiceInfo;

final class RegistrationFailureTask implements Runnable {
    private RegistrationForwarder listener;
    private NsdServiceInfo serviceInfo;
    private int errorCode;

    RegistrationFailureTask(RegistrationForwarder listener, NsdServiceInfo serviceInfo, int errorCode){
        this.listener = listener;
        this.serviceInfo = serviceInfo;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        // A callback collected meanwhile has nothing left to tell
        RegistrationCallback callback = (RegistrationCallback) listener.listenerRef.get();
        if (callback != null) {
            callback.onRegistrationFailed(serviceInfo);
        }
    }
}
