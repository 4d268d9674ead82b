/*
 * Base for connector drivers that connect and disconnect asynchronously. connect and disconnect
 * only queue a ConnectTask or DisconnectTask on an executor obtained by transport type, and that
 * task drives the StateManager. The state manager calls back onStart and onStop, which run
 * doConnect and doDisconnect. It reports outcomes through onStarted, onStopped, onFailedStarting
 * and onStateChanged, which become connected, disconnected, failedConnecting and changedState on a
 * weakly held ConnectorDelegate. The driver's own reports through the ConnectorDelegate methods
 * feed back into the state manager.
 */
package com.lantavel.hype.drivers.Commons;

import com.lantavel.hype.Error;
import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.ConnectorDelegate;
import com.lantavel.hype.drivers.ConnectorInvalidationDelegate;
import com.lantavel.hype.drivers.GattServiceHelper;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public abstract class ConnectorDriver implements DriverCallbacks, Connector, ConnectorDelegate
{
    private int transportType;
    private String              identifier;
    private WeakReference<ConnectorDelegate> delegate;
    private WeakReference<ConnectorInvalidationDelegate> invalidationDelegate;
    private StateManager stateManager;
    /**
     * Created lazily by getExecutor on the first connect or disconnect and then reused, so every
     * task of this connector goes to the same executor.
     */
    private ExecutorService executor = null;

    /* Methods meant to be overridden */

    public abstract void doConnect( );
    public abstract void doDisconnect( );

    /* Getters & setters */

    public ConnectorDriver(String identifier, int transportType)
    {
        this.identifier = identifier;
        stateManager = new StateManager(this);
        this.transportType = transportType;
    }

    @Override
    public String getIdentifier( ) {
        return identifier;
    }
    @Override
    public int getTransportType( ) {
        return transportType;
    }
    @Override
    public Connector.State getState() {   return Connector.State.fromInt(stateManager.getState().getValue()); }
    private ExecutorService getExecutor( )
    {
        if (executor == null)
        {
            executor = GattServiceHelper.getSingleThreadExecutor(getTransportType());
        }

        return executor;
    }
    @Override
    public ConnectorDelegate  getDelegate( )
    {
        if (delegate != null)
        {
            return delegate.get();
        }

        return null;
    }
    @Override
    public void setDelegate(ConnectorDelegate delegate)
    {
        this.delegate = new WeakReference<>(delegate);
    }

    @Override
    public ConnectorInvalidationDelegate getInvalidationDelegate( )
    {
        // Returns the weakly held referent, which is null once it has been collected.
        return invalidationDelegate.get();
    }
    @Override
    public void setInvalidationDelegate(ConnectorInvalidationDelegate delegate)
    {
        this.invalidationDelegate = new WeakReference<>(delegate);
    }

    /**
     * Exposed so ConnectTask and DisconnectTask can drive the state machine from the executor.
     */
    public final StateManager getStateManager()
    {
        return stateManager;
    }

    @Override
    public void connect(Map options)
    {
        String format = null;
        // Returns at once; the start happens when the executor runs the ConnectTask, and the state
        // manager keeps these options for any later restart.
        getExecutor().execute(new ConnectTask(this, "", options));
    }
    @Override
    public void disconnect( )
    {
        String format = null;
        // Returns at once; the stop acts on whatever state the connector is in when the executor
        // runs the DisconnectTask.
        getExecutor().execute(new DisconnectTask(this, ""));
    }

    @Override
    public final void onStart(Map options)
    {
        doConnect();
    }
    @Override
    public final void onStarted()
    {
        ConnectorDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            delegate.connected(this);
        }
    }
    @Override
    public final void onStopped(Error e)
    {
        ConnectorDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            delegate.disconnected(this, e);
        }
    }
    @Override
    public final void onStop()
    {
        doDisconnect();
    }
    @Override
    public final void onFailedStarting(Error e)
    {
        ConnectorDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            delegate.failedConnecting(this, e);
        }
    }
    @Override
    public final void onStateChanged()
    {
        ConnectorDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            delegate.changedState(this);
        }
    }

    /* Connector delegation */

    @Override
    public void connected(Connector sender)
    {
        LogLevel level = LogLevel.LevelInfo;
        String format = null;
        LogLayer layer = LogLayer.LayerDrivers;

        getTransportType();
        Object[] objects = new Object[1];
        objects[0] = getIdentifier();

        // Starting or Idle becomes Running; connected reaches the delegate only if no disconnect
        // was requested meanwhile, and otherwise doDisconnect follows at once. This method is not
        // final, so an override must keep this call for getState to follow the connection.
        stateManager.onStarted();
    }
    @Override
    public void disconnected(Connector sender, Error error)
    {
        if (error != null)
        {
            LogLevel level = LogLevel.LevelInfo;
            String format = null;
            LogLayer layer = LogLayer.LayerDrivers;

            getTransportType();
            Object[] objects = new Object[2];
            objects[0] = getIdentifier();
            objects[1] = error.toString();


        }
        else
        {
            LogLevel level = LogLevel.LevelInfo;
            String format = null;
            LogLayer layer = LogLayer.LayerDrivers;

            getTransportType();
            Object[] objects = new Object[1];
            objects[0] = getIdentifier();


        }

        // An error from Running or Stopping always reports disconnected with that error; a null
        // error from Stopping is reported only while a disconnect is still wanted, and a connect
        // that is still wanted runs doConnect again with the saved options.
        stateManager.onStopped(error);
    }
    @Override
    public void failedConnecting(Connector sender, Error error) {
        LogLevel level = LogLevel.LevelInfo;
        String format = null;
        LogLayer layer = LogLayer.LayerDrivers;

        getTransportType();
        Object[] objects = new Object[1];
        objects[0] = getIdentifier();

        // With a connect wanted, only a failure while Starting reports failedConnecting; with a
        // disconnect wanted, the connector goes to Idle and the failure is reported as
        // disconnected.
        stateManager.onFailed(error);
    }
    @Override
    public void changedState(Connector sender)
    {
        ConnectorDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            // Unlike the other three, this relays straight to the delegate without touching the
            // state manager.
            delegate.changedState(this);
        }
    }
}
