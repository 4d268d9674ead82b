/*
 * Asks NsdManager to resolve a found service, with a ResolveForwarder that holds the browser
 * weakly and reports back through its ResolveCallback methods.
 */
package com.lantavel.hype.drivers.nsd;

import android.net.nsd.NsdServiceInfo;

final class ResolveTask implements Runnable {

    private NsdBrowser browser;
    private String serviceName;
    private NsdServiceInfo serviceInfo;

    ResolveTask(NsdBrowser browser, String serviceName, NsdServiceInfo serviceInfo){
        this.browser = browser;
        this.serviceName = serviceName;
        this.serviceInfo = serviceInfo;
    }

    @Override
    public final void run() {
        // Recording the service first means another onServiceFound for the same name is skipped
        // while it resolves.
        browser.getFoundServices().put(serviceInfo.getServiceName(), serviceInfo);
        browser.getNsdManager().resolveService(serviceInfo, new ResolveForwarder(browser.getTransportType(), browser));
    }
}
