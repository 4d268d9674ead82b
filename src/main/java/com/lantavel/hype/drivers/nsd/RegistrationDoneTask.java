package com.lantavel.hype.drivers.nsd;

import android.net.nsd.NsdServiceInfo;

/**
 * Handles a finished registration: a restart's re-registration only clears unregisterRequested,
 * any other reports the advertiser started.
 */
final class RegistrationDoneTask implements Runnable {
    private NsdAdvertiser advertiser;
    private String serviceName;
    private NsdServiceInfo serviceInfo;

    RegistrationDoneTask(NsdAdvertiser advertiser, String serviceName, NsdServiceInfo serviceInfo) {
        this.advertiser = advertiser;
        this.serviceName = serviceName;
        this.serviceInfo = serviceInfo;
    }

    @Override
    public final void run() {
        // The flag is cleared here once the service registers again, completing the stop and
        // re-register cycle.
        if (advertiser.unregisterRequested) {
            advertiser.unregisterRequested = false;
            // So a restart does not report the advertiser started a second time.
            return;
        }

        // Reached only for a registration that was not requested by requestRestart: the
        // advertiser is now started.
        advertiser.onStarted(advertiser);
    }
}
