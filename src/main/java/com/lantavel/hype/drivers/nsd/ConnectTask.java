/*
 * Runs on the transport's executor once a service has resolved. It opens a socket client to the
 * resolved host and port under a fresh random identifier and records it in the browser's registry
 * and name map. It then starts connecting, with the browser receiving the connector's callbacks.
 */
package com.lantavel.hype.drivers.nsd;

import android.net.nsd.NsdServiceInfo;

import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.net.SocketClientConnector;

import java.util.UUID;

final class ConnectTask implements Runnable {
    private NsdBrowser browser;
    private NsdServiceInfo serviceInfo;

    ConnectTask(NsdBrowser browser, NsdServiceInfo serviceInfo){
        this.browser = browser;
        this.serviceInfo = serviceInfo;
    }

    @Override
    public final void run() {
       // create a connection to a host
        Connector connector = new SocketClientConnector(UUID.randomUUID().toString(), browser.getTransportType(), serviceInfo.getHost(), serviceInfo.getPort());
        browser.getConnectorRegistry().addConnector(connector);
        // Lets dropConnector map this connector back to the service name it was opened for.
        browser.getConnectorNames().put(connector.getIdentifier(), serviceInfo.getServiceName());
        // Both delegates are attached before connect, so events from the connect attempt reach the
        // browser.
        connector.setDelegate(browser);
        connector.setInvalidationDelegate(browser);
        connector.connect(null);
    }
}
