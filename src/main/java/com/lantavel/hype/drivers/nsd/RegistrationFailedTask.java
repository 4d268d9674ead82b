package com.lantavel.hype.drivers.nsd;

import android.net.nsd.NsdServiceInfo;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.drivers.net.NsdConfig;

final class RegistrationFailedTask implements Runnable {
    private NsdAdvertiser advertiser;
    private NsdServiceInfo serviceInfo;
    private String tag;

    RegistrationFailedTask(NsdAdvertiser advertiser, NsdServiceInfo serviceInfo, String tag) {
        this.advertiser = advertiser;
        this.serviceInfo = serviceInfo;
        this.tag = tag;
    }

    @Override
    public final void run() {

        // Registration failed, so any earlier recorded registration is dropped before deciding
        // whether to report.
        advertiser.registered = false;

        // Only a failure for the configured service type fails the start; other failures only
        // clear the flag. It goes through the advertiser's own state, which then tells the
        // delegate.
        if (serviceInfo.getServiceType().equals(NsdConfig.getServiceType())) {
            advertiser.onFailedStarting(advertiser, new Error(ErrorCode.Unknown, "Problem publishing service", null, null));
        }
    }
}
