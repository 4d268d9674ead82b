/*
 * Browses the local network through NsdManager for services of NsdConfig's service type and opens
 * a socket connection to each qualifying one. Found services that pass the name and ordering
 * checks are resolved through ResolveTask and ResolveForwarder; a resolved service gets a
 * ConnectTask, and connected() wraps the socket into a ProviderConnection reported to the
 * BrowserDriver callbacks. Four maps hold the state: foundServices (names being resolved or
 * connected), connectorNames (connector identifier to service name), the connector registry and
 * providers. dropConnector undoes the first three so a service can be found again. WifiP2pMonitor
 * pause and unavailable events tear everything down, and requestRestart cycles discovery using the
 * restarting flag.
 */
package com.lantavel.hype.drivers.nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.drivers.Browser.State;
import com.lantavel.hype.drivers.Commons.BrowserDriver;
import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.ConnectorDelegate;
import com.lantavel.hype.drivers.ConnectorInvalidationDelegate;
import com.lantavel.hype.drivers.Driver;
import com.lantavel.hype.drivers.GattServiceHelper;
import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.net.NsdConfig;
import com.lantavel.hype.drivers.net.ProviderConnection;
import com.lantavel.hype.drivers.net.ReadChannel;
import com.lantavel.hype.drivers.net.SocketClientConnector;
import com.lantavel.hype.drivers.net.SocketStreamChannel;
import com.lantavel.hype.drivers.net.WifiP2pMonitor;
import com.lantavel.hype.drivers.net.WifiStateHelper;
import com.lantavel.hype.drivers.net.WriteChannel;
import com.lantavel.hype.drivers.net.stream.SocketReader;
import com.lantavel.hype.drivers.net.stream.SocketWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Serves as its own discovery listener, connector delegate, resolve callback and invalidation
 * delegate, so NsdManager and connector events all land on this one object.
 */
final class NsdBrowser extends BrowserDriver implements NsdManager.DiscoveryListener, ConnectorDelegate, ResolveCallback, DiscoveryControl, ConnectorInvalidationDelegate {

    // The Hype driver
    private Driver driver;

    // The Nsd Manager
    private NsdManager nsdManager;

    // Service names of the connectors, by connector identifier
    private HashMap connectorNames;

    // The connectors that were created for resolved services
    private ConnectorRegistry connectorRegistry;

    // Tells whether the WiFi network is available
    private WifiStateHelper wifiStateHelper;

    // A list of found services
    private HashMap foundServices;

    // The connected providers, by connector identifier
    private Map<String, Provider> providers;

    // If we're restarting
    private boolean restarting;

    // Create the browser for the given driver
    public NsdBrowser(Driver driver, int transportType, Context androidContext) {
        // The driver's identifier and the transport type are passed on separately; the driver
        // itself is kept for later use.
        super(driver.getIdentifier(), transportType, androidContext);
        this.driver = driver;
        // Registered from creation on so pause and resume events reach it; dispose removes it
        // again.
        WifiP2pMonitor.addSocketListener(this);
    }

    /**
     * Lazily created; filled in connected() and emptied through disconnected() and
     * onInvalidated().
     */
    private Map<String, Provider> getProviders() {
        if (providers == null) {
            providers = new HashMap<>();
        }
        return providers;
    }

    private void removeProvider(String identifier){
        getProviders().remove(identifier);
    }

    // Return the WiFi state helper
    private WifiStateHelper getWifiStateHelper() {
        if (wifiStateHelper == null) {
            wifiStateHelper = new WifiStateHelper(this.getContext());
        }
        return wifiStateHelper;
    }

    // Return a Nsd Manager
    final NsdManager getNsdManager() {
        // Looked up from the Android context once and cached; discovery, stopping and resolving
        // all go through this one manager.
        if (nsdManager == null) {
            nsdManager = (NsdManager) this.getContext().getSystemService(Context.NSD_SERVICE);
        }
        return nsdManager;
    }

    final ConnectorRegistry getConnectorRegistry(){
        if(connectorRegistry == null){
            connectorRegistry = new ConnectorRegistry();
        }
        return connectorRegistry;
    }

    // start the service discovery
    private void startDiscovery(){
        // Passes this as the listener, so start, stop and found events arrive in the methods
        // below; stopServiceDiscovery must be given the same listener object.
        getNsdManager().discoverServices(NsdConfig.getServiceType(), NsdManager.PROTOCOL_DNS_SD, this);
    }


    /**
     * Lets dropConnector find which found service a connector belonged to.
     */
    final HashMap getConnectorNames(){
        if(connectorNames == null){
            connectorNames = new HashMap();
        }
        return connectorNames;
    }

    /**
     * An entry is added by ResolveTask before resolving and keeps onServiceFound from resolving
     * that name again until onResolveFailed or dropConnector removes it.
     */
    final HashMap getFoundServices(){
        if(foundServices == null){
            foundServices = new HashMap();
        }
        return foundServices;
    }

    /**
     * A connector with no recorded name, such as one already dropped, is ignored, so dropping
     * twice does nothing.
     */
    private void dropConnector(Connector connector){
        String serviceName = (String) getConnectorNames().get(connector.getIdentifier());
        if(serviceName == null){
            return;
        }
        getConnectorNames().remove(connector.getIdentifier());
        getFoundServices().remove(serviceName);
        getConnectorRegistry().removeConnector(connector);
    }

    // Start browsing
    @Override
    public final void startBrowsing() {
        // Pause and resume events reach it again after a stop (dispose) removed it
        WifiP2pMonitor.addSocketListener(this);
        boolean available = getWifiStateHelper().isNetworkAvailable();
        if (available) {
            // On success, onStarted is reported later, from onDiscoveryStarted.
            this.startDiscovery();
        } else {
            // Without a network the start fails.
            onFailedStarting(this, new Error(ErrorCode.AdapterDisabled, "Adapter is off", "", ""));
        }
    }

    // Stop browsing, ending the links too, so their peers see them go
    @Override
    public final void endBrowsing() {
        disconnectAll();
        try {
          // NsdManager throws IllegalArgumentException for a listener it has no discovery for, for
          // example when discovery never started or was already stopped. Swallowing it lets
          // endBrowsing run more than once.
          getNsdManager().stopServiceDiscovery(this);
        } catch (IllegalArgumentException e){
            // ignored
        }
    }

    @Override
    public final void onInvalidated(Connector connector, Error error) {
        // The bookkeeping is dropped first so the service can be rediscovered; only a connector
        // that reached connected() is reported as a failed provider.
        dropConnector(connector);
        if(getProviders().get(connector.getIdentifier()) == null){
            return;
        }
        onProviderFailed(this, getProviders().get(connector.getIdentifier()), error);
        removeProvider(connector.getIdentifier());
    }

    // ---------------------------------------------- //
    // ------ DiscoveryListener Interface ------- \\

    public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
        // Only a failure for the primary service type is reported, and always as ErrorCode.Unknown
        // whatever the platform errorCode.
        if (serviceType.equals(NsdConfig.getServiceType())) {
            onFailedStarting(this, new Error(ErrorCode.Unknown, "Impossible start discovering", "", ""));
        }
    }

    public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }

    public final void onDiscoveryStarted(String serviceType) {
        // A start that follows a restart is not reported, since the browser never left Running;
        // clearing the flag lets the next real stop be reported.
        if(restarting){
            restarting = false;
            return;
        }
        if (serviceType.equals(NsdConfig.getServiceType())) {
            onStarted(this);
        } else if (serviceType.equals(NsdConfig.getAlternateServiceType())) {

        }
    }

    /**
     * While restarting, a stop only triggers a new discovery and is not reported as stopped.
     */
    public final void onDiscoveryStopped(String serviceType) {
        if(restarting){
            startDiscovery();
            return;
        }
        if (serviceType.equals(NsdConfig.getServiceType())) {
            // A stop while the network is still available counts as normal, with a null error;
            // otherwise it is reported as AdapterDisabled.
            if (this.getWifiStateHelper().isNetworkAvailable()) {
                onStopped(this, null);
            } else {
                onStopped(this, new Error(ErrorCode.AdapterDisabled, "Could not browse.", "The WiFi adapter is not connected.", ""));
            }
        }
    }

    // Accepts only service names that start with a UUID
    private boolean isValidServiceName(String service){
        // A name shorter than the UUID length is rejected before parsing; otherwise only its first
        // getUuidLength characters must parse as a UUID.
        if(service.length() < NsdConfig.getUuidLength()){
            return false;
        }

        try {
            UUID.fromString(service.substring(0, NsdConfig.getUuidLength()));
        } catch (IllegalArgumentException e){
            return false;
        }
        return true;
    }

    // onServiceFound
    public final void onServiceFound(NsdServiceInfo serviceInfo) {
        if(!isValidServiceName(serviceInfo.getServiceName())){
            return;
        }
        boolean shouldConnect = false;
        // A name already in foundServices is being resolved or connected, so it is not resolved
        // again.
        if(!getFoundServices().containsKey(serviceInfo.getServiceName())){
            // Connect only to services whose name sorts after the local one
            int compared = NsdConfig.getServiceName().compareToIgnoreCase(serviceInfo.getServiceName());
            // For example, local "1..." against found "2..." compares negative, so this side
            // connects. The other side compares "2..." with "1...", gets a positive result and
            // waits, so of two browsers running this code only one opens the link; equal names
            // connect neither way.
            if (compared < 0) {
                shouldConnect = true;
            }
        }
        if (shouldConnect) {
            // The result of resolving comes back through onServiceResolved or onResolveFailed.
            GattServiceHelper.getSingleThreadExecutor(getTransportType()).execute(new ResolveTask(this, "", serviceInfo));
        }
    }

    private void disconnectAll() {
        for(Map.Entry<String, Provider> entry: getProviders().entrySet()){
            // Only connectors that reached connected() are in providers, so connectors still
            // connecting are not touched here.
            entry.getValue().getConnector().disconnect();
        }
    }

    public final void onServiceLost(NsdServiceInfo serviceInfo) {
    }

    // ---------------------------------------------- //
    // ------ DiscoveryListener Interface ------- \\


    // ---------------------------------------------- //
    // ------ Connector Delegate Interface ------- \\
    @Override
    public final void connected(Connector connector) {
        // The cast relies on the connector being the SocketClientConnector that ConnectTask
        // created and wired to this browser.
        SocketWriter socketWriter = new SocketWriter(((SocketClientConnector) connector).getSocket(), getTransportType());
        SocketReader socketReader = new SocketReader(((SocketClientConnector) connector).getSocket());
        ReadChannel readChannel = new ReadChannel(connector.getIdentifier(), connector.getTransportType(), true, socketReader, getContext(), connector);
        WriteChannel writeChannel = new WriteChannel(connector.getIdentifier(), connector.getTransportType(), true, socketWriter, getContext(), connector);

        // Every layer takes the connector identifier, so the whole chain is keyed the same way as
        // the providers map.
        SocketStreamChannel channel = new SocketStreamChannel(connector.getIdentifier(), getTransportType(), readChannel, writeChannel);
        NsdTransport transport = new NsdTransport(connector.getIdentifier(), getTransportType(), channel, null);
        ProviderConnection providerConnection = new ProviderConnection(connector.getIdentifier(), getTransportType(), connector, transport);

        // The provider is reported before it is stored; a disconnected() arriving in between finds
        // no entry and is ignored.
        onProviderFound(this, providerConnection);
        getProviders().put(connector.getIdentifier(),providerConnection);
    }

    @Override
    public final void disconnected(Connector connector, Error error) {
        // Unknown identifiers, such as a connector that never reached connected() or was already
        // removed, are ignored, so this path fails a provider at most once.
        Provider provider = getProviders().get(connector.getIdentifier());
        if(provider == null){
            return;
        }
        removeProvider(connector.getIdentifier());
        onProviderFailed(this, provider, error);
    }

    @Override
    public final void failedConnecting(Connector connector, Error error) {
        // A connection that never came up has no provider to fail; dropping its bookkeeping lets
        // the service be found and tried again.
        dropConnector(connector);
    }

    @Override
    public final void changedState(Connector connector) {
    }

    @Override
    public final void onAvailable() {
    }

    @Override
    public final void onUnavailable() {
        // Losing the network tears down links and discovery the same way a socket pause does.
        stopAll();
    }

    @Override
    public final void onSocketPaused() {
        stopAll();
    }

    @Override
    public final void requestRestart() {
        // Only a running browser restarts; any other state returns here.
        if (getState() != State.Running) {
            return;
        }
        if (super.getState() == State.Running) {
            // onDiscoveryStopped starts the discovery again while restarting
            restarting = true;
            // The flag is set before stopping because onDiscoveryStopped checks it. If NsdManager
            // rejects the stop, no callback follows, so the flag is cleared to keep later stops
            // reported.
            try {
                getNsdManager().stopServiceDiscovery(this);
            } catch (IllegalArgumentException e){
                restarting = false;
            }
        } else if (super.getState() == State.Idle) {
            startBrowsing(null);
        }
    }

    @Override
    public final void onSocketResumed() {
        super.onAdapterReady();
    }

    private void stopAll(){
        disconnectAll();
        // Connections are closed in every state; discovery is ended only while Running or
        // Starting, when a discovery for this listener may be active.
        if(super.getState() == State.Running || super.getState() == State.Starting){
            endBrowsing();
        }
    }

    // ---------------------------------------------- //
    // ----- back to NSD ------  \\
    @Override
    public final void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        // Forgetting the name lets a later onServiceFound for the same service try resolving
        // again.
        getFoundServices().remove(serviceInfo.getServiceName());
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo serviceInfo) {
        // The name stays in foundServices, so no second resolve starts while connecting.
        GattServiceHelper.getSingleThreadExecutor(getTransportType()).execute(new ConnectTask(this, serviceInfo));
    }

    /**
     * Every stop disposes: pause and resume events no longer reach it until it starts again.
     */
    @Override
    public final void dispose() {
        WifiP2pMonitor.removeSocketListener(this);
    }
}
