package com.lantavel.hype.drivers.nsd;

import android.net.nsd.NsdServiceInfo;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.drivers.AdvertiserDelegate;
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

        NsdAdvertiser advertiser = this.advertiser;
        // Registration failed, so any earlier recorded registration is dropped before deciding
        // whether to report.
        advertiser.registered = false;

        // Only a failure whose service name equals the configured service type reaches the
        // delegate; other failures only clear the flag.
        if (serviceInfo.getServiceName().equals(NsdConfig.getServiceType())) {
            AdvertiserDelegate delegate = advertiser.getDelegate();

            delegate.onStopFailed(advertiser, new Error(ErrorCode.Unknown, "Problem publishing service", null, null));
        }
    }
}
