package com.lantavel.hype.drivers.nsd;

import android.net.nsd.NsdServiceInfo;

import com.lantavel.hype.drivers.net.NsdConfig;

/**
 * Handles a finished unregistration. During a restart it registers again and leaves the flag set
 * for RegistrationDoneTask to clear.
 */
final class UnregistrationDoneTask implements Runnable {
    private NsdAdvertiser advertiser;
    private String serviceName;
    private NsdServiceInfo serviceInfo;

    UnregistrationDoneTask(NsdAdvertiser advertiser, String serviceName, NsdServiceInfo serviceInfo) {
        this.advertiser = advertiser;
        this.serviceName = serviceName;
        this.serviceInfo = serviceInfo;
    }

    @Override
    public final void run() {
        // Unregistration was requested by requestRestart: register the service again
        if (advertiser.unregisterRequested) {
            advertiser.registerService();
            return;
        }

        // Stop the server when the service of this type was unregistered
        if (serviceInfo.getServiceType().equals(NsdConfig.getServiceType())) {
            // A restart never reaches this line, so the server keeps running.
            advertiser.getServer().stopServer();
        }
    }
}
