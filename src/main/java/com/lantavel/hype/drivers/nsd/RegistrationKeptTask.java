/*
 * Runs after an unregistration fails and marks the advertiser as still registered, so a later
 * stopDriver sends another unregister instead of reporting the stop directly.
 */
package com.lantavel.hype.drivers.nsd;

import android.net.nsd.NsdServiceInfo;

final class RegistrationKeptTask implements Runnable {
    private NsdAdvertiser advertiser;
    private NsdServiceInfo serviceInfo;
    private String serviceName;

    RegistrationKeptTask(NsdAdvertiser advertiser, NsdServiceInfo serviceInfo, String serviceName) {
        this.advertiser = advertiser;
        this.serviceInfo = serviceInfo;
        this.serviceName = serviceName;
    }

    @Override
    public final void run() {
        // Keep track of registration
        advertiser.registered = true;
    }
}
