/*
 * Supplies the NSD transport's advertiser and browser. Each is created on first request with this
 * driver's transport type and context, then reused, so repeated calls return the same instance.
 * The constructor also registers WifiP2pMonitor with the Android context, which NsdBrowser joins
 * as a socket listener.
 */
package com.lantavel.hype.drivers.nsd;

import android.content.Context;

import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.Advertiser;
import com.lantavel.hype.drivers.Browser;
import com.lantavel.hype.drivers.Commons.BaseDriver;
import com.lantavel.hype.drivers.Driver;
import com.lantavel.hype.drivers.net.WifiP2pMonitor;

public final class NsdDriver extends BaseDriver implements Driver {

    private Advertiser advertiser;
    private Browser browser;

    public NsdDriver(String name, Context androidContext) {
        // The NSD transport type, which the forwarders also pass to getSingleThreadExecutor.
        super(name, TransportType.NetworkServiceDiscovery, androidContext);
        WifiP2pMonitor.registerMonitor(androidContext);
    }

    @Override
    public final Advertiser getAdvertiser() {
        if (advertiser == null) {
            advertiser = new NsdAdvertiser(this, getTransportType(),  getContext());
            // The delegate is set once, at creation, so the cached instance keeps reporting to
            // this driver.
            advertiser.setDelegate(this);
        }
        return advertiser;
    }

    @Override
    public final Browser getBrowser() {
        if (browser == null) {
            browser = new NsdBrowser(this, getTransportType(), getContext());
            // Same for the browser: its found and failed providers are reported back to this
            // driver.
            browser.setDelegate(this);
        }
        return browser;
    }
}
