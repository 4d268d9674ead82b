/*
 * Base for browsing drivers with the same start and stop handshake as the advertiser base.
 * startBrowsing(Map) and stopBrowsing go through a StateManager, whose callbacks run the subclass
 * hooks startBrowsing() and endBrowsing() and report results to a weakly held BrowserDelegate.
 * Progress reported through the BrowserDelegate methods onStarted, onStopped and onFailedStarting
 * moves the state manager on, and the state manager decides what the delegate hears. State changes
 * reach the delegate as onBrowserStateChanged with no sender. Provider, adapter-ready and
 * permission events are relayed directly.
 */
package com.lantavel.hype.drivers.Commons;

import android.content.Context;

import com.lantavel.hype.Error;
import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.drivers.Browser;
import com.lantavel.hype.drivers.BrowserDelegate;
import com.lantavel.hype.drivers.ConnectorInvalidationDelegate;
import com.lantavel.hype.drivers.Provider;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class BrowserDriver implements Browser, DriverCallbacks, BrowserDelegate, ConnectorInvalidationDelegate
{
    private int transportType;
    private String name;
    /**
     * Weak, so a delegate with no other strong reference gets collected and later events are
     * silently dropped.
     */
    private WeakReference<BrowserDelegate> delegate;
    private StateManager stateManager;
    private Context context;
    public BrowserDriver(String identifier, int transportType, Context applicationContext)
    {
        name = identifier;
        stateManager = new StateManager(this);
        this.transportType = transportType;
        this.context = applicationContext;
    }
    public final Context  getContext( )  {  return context; }
    @Override
    public final String getIdentifier( ) { return name; }
    @Override
    public final Browser.State getState() { return Browser.State.fromInt(stateManager.getState().getValue()); }

    public final BrowserDelegate getDelegate()
    {
        if (delegate != null)
        {
            return delegate.get();
        }

        return null;
    }
    @Override
    public final void setDelegate(BrowserDelegate delegate)
    {
        this.delegate = new WeakReference<>(delegate);
    }

    @Override
    public final void startBrowsing(Map options)
    {
        LogLevel level = LogLevel.LevelInfo;
        String format = null;
        LogLayer layer = LogLayer.LayerDrivers;

        Object[] objects = new Object[1];
        objects[0] = name;

        // From Idle this moves to Starting and calls the no-argument startBrowsing hook; if
        // already Running, the delegate is told onStarted again; otherwise only the wish to run is
        // recorded.
        stateManager.start(options);
    }

    @Override
    public final void stopBrowsing( )
    {
        // From Running this moves to Stopping and calls endBrowsing; from Idle the delegate gets
        // onStopped with a null error; during Starting or Stopping, the stop waits for the driver
        // to report.
        stateManager.stop();
    }

    /**
     * Subclass hooks reached from onStart and onStop; calling them directly bypasses the state
     * manager, so getState and the delegate would not reflect the change.
     */
    public abstract void startBrowsing( );
    public abstract void endBrowsing( );

    @Override
    public final void onStart(Map options) {
        // The options given to startBrowsing(Map) stay with the state manager for restarts and are
        // not passed to the hook.
        startBrowsing();
    }

    @Override
    public final void onStarted() {
        LogLevel level = LogLevel.LevelInfo;
        String format = null;
        LogLayer layer = LogLayer.LayerDrivers;

        StringBuilder builder = new StringBuilder(" stateManagerStarted identifier = ");
        builder.append(name);

        BrowserDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            delegate.onStarted(this);
        }
    }
    @Override
    public final void onStopped(Error e)
    {
        LogLevel level = LogLevel.LevelInfo;
        String format = null;
        LogLayer layer = LogLayer.LayerDrivers;

        StringBuilder builder = new StringBuilder(" stateManagerStopped identifier = ");
        builder.append(name);

        BrowserDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            delegate.onStopped(this, e);
        }
    }
    @Override
    public final void onStop() {
        endBrowsing();
    }
    @Override
    public final void onFailedStarting(Error e)
    {
        LogLevel level = LogLevel.LevelInfo;
        String format = null;
        LogLayer layer = LogLayer.LayerDrivers;

        StringBuilder builder = new StringBuilder(" stateManagerFailedStarting identifier = ");
        builder.append(name);

        BrowserDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            delegate.onFailedStarting(this, e);
        }
    }
    /**
     * Every state transition is reported to the delegate as onBrowserStateChanged, whatever the
     * new state is.
     */
    @Override
    public final void onStateChanged()
    {
        BrowserDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            delegate.onBrowserStateChanged();
        }
    }

    // BrowserDelegate methods

    @Override
    public final void onStarted(Browser sender)
    {
        LogLevel level = LogLevel.LevelInfo;
        String format = null;
        LogLayer layer = LogLayer.LayerDrivers;

        Object[] objects = new Object[1];
        objects[0] = name;

        // Starting or Idle becomes Running; onStarted reaches the delegate only if no stop was
        // requested meanwhile, and otherwise endBrowsing is called straight away.
        stateManager.onStarted();
    }
    @Override
    public final void onStopped(Browser sender, Error error)
    {
        LogLevel level = LogLevel.LevelInfo;
        String format = null;
        LogLayer layer = LogLayer.LayerDrivers;
        new StringBuilder(" stopped browser with status = ").append(sender.getState().toString());

        if (error != null)
        {
            LogLevel level1 = LogLevel.LevelInfo;
            String format1 = null;
            LogLayer layer1 = LogLayer.LayerDrivers;

            Object[] objects = new Object[2];
            objects[0] = name;
            objects[1] = error.getReason();


        }
        else
        {
            LogLevel level1 = LogLevel.LevelInfo;
            String format1 = null;
            LogLayer layer1 = LogLayer.LayerDrivers;

            Object[] objects = new Object[1];
            objects[0] = name;


        }

        // A null error out of Stopping reaches the delegate only while a stop is still wanted; if
        // a start is wanted instead, browsing starts again with the saved options.
        stateManager.onStopped(error);
    }
    @Override
    public final void onFailedStarting(Browser sender, Error error)
    {
        if (error != null)
        {
            LogLevel level = LogLevel.LevelInfo;
            String format = null;
            LogLayer layer = LogLayer.LayerDrivers;

            Object[] objects = new Object[2];
            objects[0] = name;
            objects[1] = error.getReason();


        }
        else
        {
            LogLevel level = LogLevel.LevelInfo;
            String format = null;
            LogLayer layer = LogLayer.LayerDrivers;

            Object[] objects = new Object[1];
            objects[0] = name;


        }

        // The error may be null here; the state manager passes it on unchanged to onFailedStarting
        // or, when a stop was wanted, to onStopped.
        stateManager.onFailed(error);
    }
    @Override
    public final void onProviderFound(Browser sender, Provider provider)
    {
        BrowserDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            delegate.onProviderFound(this, provider);
        }
    }
    @Override
    public final void onProviderFailed(Browser sender, Provider provider, Error error)
    {
        BrowserDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            delegate.onProviderFailed(this, provider, error);
        }
    }
    @Override
    public final void onBrowserStateChanged()
    {
        BrowserDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            // Driver-reported changes are relayed too, so the delegate can hear
            // onBrowserStateChanged both from here and from state manager transitions.
            delegate.onBrowserStateChanged();
        }
    }
    @Override
    public final void onAdapterReady()
    {
        BrowserDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            delegate.onAdapterReady();
        }
    }
    @Override
    public final void onPermissionRequired( String permission)
    {
        BrowserDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            // Permission requests leave the browsing state untouched and are only relayed.
            delegate.onPermissionRequired(permission);
        }
    }

    // Getters & Setters
    public final int getTransportType()
    {
        return transportType;
    }

}
