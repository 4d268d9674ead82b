package com.lantavel.hype.drivers.nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.drivers.Advertiser;
import com.lantavel.hype.drivers.Commons.AdvertiserDriver;
import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.ConnectorDelegate;
import com.lantavel.hype.drivers.ConnectorInvalidationDelegate;
import com.lantavel.hype.drivers.Driver;
import com.lantavel.hype.drivers.GattServiceHelper;
import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.net.NsdConfig;
import com.lantavel.hype.drivers.net.ProviderConnection;
import com.lantavel.hype.drivers.net.ReadChannel;
import com.lantavel.hype.drivers.net.SocketServerConnector;
import com.lantavel.hype.drivers.net.SocketStreamChannel;
import com.lantavel.hype.drivers.net.WifiP2pMonitor;
import com.lantavel.hype.drivers.net.WifiStateHelper;
import com.lantavel.hype.drivers.net.WriteChannel;
import com.lantavel.hype.drivers.net.stream.SocketReader;
import com.lantavel.hype.drivers.net.stream.SocketWriter;
import com.lantavel.hype.drivers.net.server.ServerListener;
import com.lantavel.hype.drivers.net.server.SocketServer;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Advertiser that registers a service with Android's {@link NsdManager} and accepts incoming socket connections.
 */
final class NsdAdvertiser extends AdvertiserDriver implements ServerListener, ConnectorDelegate,
        RegistrationCallback, DiscoveryControl, ConnectorInvalidationDelegate {

    // region Private Fields

    private Driver driver;
    /**
     * All NSD registration callbacks come back through this single forwarder, and the same
     * instance must be passed to unregisterService.
     */
    private RegistrationForwarder registrationListener;
    private NsdManager nsdManager;
    private NsdServiceInfo serviceInfo;
    /**
     * Set by requestRestart so the unregister and re-register cycle can tell a requested restart
     * from an external stop.
     */
    boolean unregisterRequested;
    /**
     * Guards onServiceRegistered against a repeated callback and tells stopDriver whether there is
     * anything to unregister.
     */
    boolean registered;

    private SocketServer server;
    private WifiStateHelper connectionManager;
    /**
     * Keyed by connector identifier, holding the ProviderConnection created when that connector
     * connected.
     */
    private Map providers;

    // endregion

    // region Constructors

    public NsdAdvertiser(Driver driver, final int transportType, Context context) {
        super(driver.getIdentifier(), transportType, context);
        this.driver = driver;
        // Registers for socket pause and resume events, which call stopAndReset or report the
        // adapter ready.
        WifiP2pMonitor.addSocketListener(this);
        registered = false;
    }

    // endregion

    // region Properties

    private Map getProviders() {
        if (providers == null) {
            providers = new HashMap<>();
        }
        return providers;
    }

    private void removeProvider(String providerId) {
        getProviders().remove(providerId);
    }

    private WifiStateHelper getConnectionManager() {
        if (connectionManager == null) {
            connectionManager = new WifiStateHelper(getContext());
        }
        return connectionManager;
    }

    // endregion

    // region Methods

    /**
     * Starts advertising.
     */
    @Override
    public final void startDriver() {
        // Pause and resume events reach it again after a stop (dispose) removed it
        WifiP2pMonitor.addSocketListener(this);
        // Without a network the server is not started and the start fails.
        if (!getConnectionManager().isNetworkAvailable()) {
            super.onFailedStarting(this, new Error(ErrorCode.AdapterDisabled, "Adapter is off", null, null));
            return;
        }
        // Start the socket server; the service is registered once it is listening
        getServer().startServer();
    }

    /**
     * Stops advertising.
     */
    @Override
    public final void stopDriver() {
        // The accepted links end with the advertising, so their peers see them go
        for (Object provider : getProviders().values()) {
            ((Provider) provider).getConnector().disconnect();
        }

        // An unregister is only sent when a registration was confirmed; otherwise the stop is
        // reported directly.
        if (registered) {
            getNsdManager().unregisterService(getRegistrationListener());
        }
        // Go to next state
        else {
            super.onStopped(this, null);
        }
    }

    /**
     * Resets internal state.
     */
    private void reset() {
        // Clearing serviceInfo makes the next registerService rebuild it, so a new server port is
        // picked up.
        NsdConfig.resetServiceName();
        serviceInfo = null;
    }

    private NsdManager getNsdManager() {
        if (nsdManager == null) {
            nsdManager = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
        }
        return nsdManager;
    }

    /**
     * Returns listener to be notified of registration events.
     *
     * @return Listener to be notified of registration events.
     */
    private RegistrationForwarder getRegistrationListener() {
        if (registrationListener == null)
            registrationListener = new RegistrationForwarder(this);
        return registrationListener;
    }

    /**
     * Registers the service on the network.
     */
    final void registerService() {
        // Create service info if necessary
        if (serviceInfo == null) {
            serviceInfo = new NsdServiceInfo();

            // The server must already be listening here, because the advertised port is read from
            // its socket; onListening guarantees that order.
            serviceInfo.setPort(getServer().getServerSocket().getLocalPort()); // Set server port
            serviceInfo.setServiceName(NsdConfig.getServiceName());
            serviceInfo.setServiceType(NsdConfig.getServiceType());
        }

        // The same serviceInfo is reused on re-registration unless reset cleared it.
        getNsdManager().registerService(this.serviceInfo, NsdManager.PROTOCOL_DNS_SD, getRegistrationListener());
    }

    /**
     * Returns socket server
     *
     * @return Socket server
     */
    final SocketServer getServer() {
        if (server == null) {
            // Created lazily and cleared in onStopped and onError, so a new server is built after
            // each stop; it listens on a new port, so the service info is built again too.
            server = new SocketServer(this, getTransportType());
            serviceInfo = null;
        }
        return server;
    }

    // endregion

    // region AdvertiserDelegate

    @Override
    public final void onStateChanged(Advertiser advertiser) {
    }

    // endregion

    // region ServerListener

    @Override
    public final void onConnection(Socket socket) {
        // Each accepted socket gets a random identifier, which becomes the key for the connection
        // in the providers map.
        Connector connector = new SocketServerConnector(UUID.randomUUID().toString(), getTransportType(), socket);
        connector.setDelegate(this);
        connector.setInvalidationDelegate(this);
        connector.connect(null);
    }

    @Override
    public final void onListening() {
        // Register service to announce availability
        registerService();
    }

    /**
     * The server has stopped; with no error, reportError still reports the advertiser stopped.
     */
    @Override
    public final void onStopped() {
        server = null;
        reportError(null);
    }

    @Override
    public final void onError(Error error) {
        server = null;
        reportError(error);
    }

    // endregion

    // region ConnectorDelegate

    @Override
    public final void connected(Connector connector) {
        // Create the channel
        SocketWriter writer = new SocketWriter((((SocketServerConnector) connector).getSocket()), getTransportType());
        SocketReader reader = new SocketReader(((SocketServerConnector) connector).getSocket());

        ReadChannel readChannel = new ReadChannel(connector.getIdentifier(), connector.getTransportType(), true, reader, getContext(), connector);
        WriteChannel writeChannel = new WriteChannel(connector.getIdentifier(), connector.getTransportType(), true, writer, getContext(), connector);
        SocketStreamChannel channel = new SocketStreamChannel(connector.getIdentifier(), getTransportType(), readChannel, writeChannel);

        // Create the transport based on the new channel
        NsdTransport transport = new NsdTransport(connector.getIdentifier(), getTransportType(), channel, null);
        // Create new connection based on new connector and transport
        ProviderConnection connection = new ProviderConnection(connector.getIdentifier(), connector.getTransportType(), connector, transport);
        // Keep track of active connections
        getProviders().put(connector.getIdentifier(), connection);
        // Finally, notify connection
        super.onProviderFound(this, connection);
    }

    @Override
    public final void disconnected(Connector connector, Error disconnectionError) {
        // Unknown identifiers are ignored, so a repeated disconnect is reported only once.
        Provider provider = (Provider) getProviders().get(connector.getIdentifier()) ;
        if (provider != null) {
            removeProvider(connector.getIdentifier());
            super.onProviderFailed(this, provider, disconnectionError);
        }
    }

    @Override
    public final void failedConnecting(Connector connector, Error connectionError) {
    }

    @Override
    public final void changedState(Connector connector) {
    }

    // endregion

    // region ConnectorInvalidationDelegate

    @Override
    public final void onInvalidated(Connector connector, Error invalidationError) {
        // The provider is reported before removal, so the delegate still sees it tracked during
        // the callback.
        if (getProviders().get(connector.getIdentifier()) != null) {
            super.onProviderFailed(this, (Provider) getProviders().get(connector.getIdentifier()), invalidationError);
            removeProvider(connector.getIdentifier());
        }
    }

    // endregion

    // region Wi-Fi monitor

    @Override
    public final void onAvailable() {
        // Do nothing.
    }

    @Override
    public final void onUnavailable() {
        stopAndReset();
    }

    @Override
    public final void onSocketPaused() {
        stopAndReset();
    }

    @Override
    public final void onSocketResumed() {
        super.onAdapterReady(this);
    }

    // endregion

    // region DiscoveryControl

    @Override
    public final void requestRestart() {
        // Only a running advertiser is restarted; every other state returns here, so the following
        // branches run only while Running.
        if (getState() != Advertiser.State.Running)
            return;

        if (getState() == Advertiser.State.Running) {
            // Marks this unregister as requested so the unregistered callback registers the
            // service again.
            unregisterRequested = true;

            getNsdManager().unregisterService(getRegistrationListener());
        }
        else if (getState() == Advertiser.State.Idle) {
            startAdvertising(null);
        }
    }

    // endregion

    // region RegistrationCallback

    @Override
    public final void onRegistrationFailed(NsdServiceInfo serviceInfo) {
        // Registration callbacks are moved onto the transport's single-thread executor, so state
        // changes run in order.
        GattServiceHelper.getSingleThreadExecutor(getTransportType()).execute(new RegistrationFailedTask(this, serviceInfo, ""));
    }

    @Override
    public final void onUnregistrationFailed(NsdServiceInfo serviceInfo) {
        GattServiceHelper.getSingleThreadExecutor(getTransportType()).execute(new RegistrationKeptTask(this, serviceInfo, ""));
    }

    @Override
    public final void onServiceRegistered(NsdServiceInfo serviceInfo) {
        // A second registered callback is ignored once registration is already recorded.
        if (registered) {
            return;
        }
        registered = true;

        GattServiceHelper.getSingleThreadExecutor(getTransportType()).execute(new RegistrationDoneTask(this, "", serviceInfo));
    }

    @Override
    public final void onServiceUnregistered(NsdServiceInfo serviceInfo) {
        registered = false;

        GattServiceHelper.getSingleThreadExecutor(getTransportType()).execute(new UnregistrationDoneTask(this, "", serviceInfo));
    }

    // endregion

    // region Other

    /**
     * Stops advertising if it is running or starting, then resets internal state.
     */
    private void stopAndReset() {
        // Only a running or starting advertiser is stopped, but state is reset in every case.
        if (super.getState() == Advertiser.State.Running || super.getState() == Advertiser.State.Starting) {
            stopDriver();
        }
        reset();
    }

    private void reportError(Error error) {
        // A missing network is reported as AdapterDisabled, replacing whatever error was passed
        // in.
        if (!getConnectionManager().isNetworkAvailable()) {
            super.onStopped(this, new Error(ErrorCode.AdapterDisabled, "Could not advertise.", "The WiFi adapter is not connected.", null));
            return;
        }
        super.onStopped(this, error);
    }

    /**
     * Every stop disposes: pause and resume events no longer reach it until it starts again.
     */
    @Override
    public final void dispose() {
        WifiP2pMonitor.removeSocketListener(this);
    }
}
