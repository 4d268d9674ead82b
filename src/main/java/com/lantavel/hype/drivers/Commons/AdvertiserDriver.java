/*
 * Base for advertising drivers that sends every start and stop through a StateManager and reports
 * the outcome to a weakly held AdvertiserDelegate. startAdvertising and stopAdvertising feed the
 * state manager. The state manager calls back onStart and onStop, which run the subclass hooks
 * startDriver and stopDriver, and onStarted, onStopped, onFailedStarting and onStateChanged, which
 * go to the delegate with this driver as sender. Progress reported through the AdvertiserDelegate
 * methods onStarted, onStopped and onFailedStarting moves the state manager on. Provider and
 * adapter events skip the state manager and go straight to the delegate.
 */
package com.lantavel.hype.drivers.Commons;

import android.content.Context;

import com.lantavel.hype.Error;
import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.drivers.Advertiser;
import com.lantavel.hype.drivers.AdvertiserDelegate;
import com.lantavel.hype.drivers.ConnectorInvalidationDelegate;
import com.lantavel.hype.drivers.Provider;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class AdvertiserDriver implements Advertiser, DriverCallbacks, AdvertiserDelegate, ConnectorInvalidationDelegate
{
    private String              name;
    private StateManager stateManager;
    /**
     * Held weakly, so the caller must keep its own reference to the delegate; once the delegate is
     * collected, events are no longer delivered.
     */
    private WeakReference<AdvertiserDelegate> delegate;
    private int transportType;
    private Context context;

    public AdvertiserDriver(String identifier, int transportType, Context applicationContext)
    {
        name = identifier;
        stateManager = new StateManager(this);
        this.transportType = transportType;
        this.context = applicationContext;
    }
    @Override
    public final String getIdentifier( ) { return name; }
    @Override
    public final Advertiser.State  getState() { return Advertiser.State.fromInt(stateManager.getState().getValue()); }
    public final AdvertiserDelegate  getDelegate( )
    {
        // Null both when no delegate was set and when the weakly held one was collected; every
        // relaying method checks for this and drops the event.
        if (delegate != null)
        {
            return delegate.get();
        }

        return null;
    }
    public final Context  getContext( )  {  return context; }

    @Override
    public final void setDelegate(AdvertiserDelegate delegate)
    {
        this.delegate = new WeakReference<>(delegate);
    }

    @Override
    public final void onStart(Map options) {
        startDriver();
    }
    @Override
    public final void onStarted()
    {
        AdvertiserDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            delegate.onStarted(this);
        }
    }
    @Override
    public final void onStopped(Error e)
    {
        AdvertiserDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            delegate.onStopped(this, e);
        }
    }
    @Override
    public final void onStop() {
        stopDriver();
    }
    @Override
    public final void onFailedStarting(Error e)
    {
        AdvertiserDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            delegate.onFailedStarting(this, e);
        }
    }
    /**
     * Every StateManager transition is reported to the delegate as onStateChanged, whatever the
     * new state is.
     */
    @Override
    public final void onStateChanged()
    {
        AdvertiserDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            delegate.onStateChanged(this);
        }
    }

    public abstract void startDriver();
    public abstract void stopDriver();

    // Advertiser methods.

    @Override
    public final void startAdvertising(Map options)
    {
        LogLevel level = LogLevel.LevelInfo;
        String format = null;
        LogLayer layer = LogLayer.LayerDrivers;

        Object[] objects = new Object[1];
        objects[0] = name;

        // From Idle this moves to Starting and calls startDriver; if already Running, the delegate
        // gets onStarted again; while Starting or Stopping, only the wish to run is recorded.
        stateManager.start(options);
    }
    @Override
    public final void stopAdvertising( )
    {
        LogLevel level = LogLevel.LevelInfo;
        String format = null;
        LogLayer layer = LogLayer.LayerDrivers;

        Object[] objects = new Object[1];
        objects[0] = name;

        // From Running this moves to Stopping and calls stopDriver; from Idle the delegate gets
        // onStopped with a null error and the driver is not called.
        stateManager.stop();
    }

    // Advertiser delegate methods.

    @Override
    public final void onStarted(Advertiser sender)
    {
        LogLevel level = LogLevel.LevelDebug;
        String format = null;
        LogLayer layer = LogLayer.LayerDrivers;

        Object[] objects = new Object[1];
        objects[0] = name;

        // Starting or Idle becomes Running; the delegate hears onStarted only if no stop was
        // requested in the meantime, and otherwise stopDriver follows at once.
        stateManager.onStarted();
    }
    @Override
    public final void onStopped(Advertiser sender, Error error)
    {
        if (error != null)
        {
            LogLevel level = LogLevel.LevelDebug;
            String format = null;
            LogLayer layer = LogLayer.LayerDrivers;

            Object[] objects = new Object[2];
            objects[0] = name;
            objects[1] = error.getReason();

        }
        else
        {
            LogLevel level = LogLevel.LevelDebug;
            String format = null;
            LogLayer layer = LogLayer.LayerDrivers;

            Object[] objects = new Object[1];
            objects[0] = name;

        }

        stateManager.onStopped(error);
    }
    @Override
    public void onStateChanged(Advertiser sender)
    {
        LogLevel level = LogLevel.LevelInfo;
        String format = null;
        LogLayer layer = LogLayer.LayerDrivers;

        Object[] objects = new Object[1];
        objects[0] = name;

    }
    @Override
    public final void onFailedStarting(Advertiser sender, Error error)
    {
        LogLevel level = LogLevel.LevelInfo;
        String format = null;
        LogLayer layer = LogLayer.LayerDrivers;

        Object[] objects = new Object[2];
        objects[0] = name;
        objects[1] = error.getReason();

        stateManager.onFailed(error);
    }
    @Override
    public final void onProviderFound(Advertiser sender, Provider provider)
    {
        AdvertiserDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            // Relayed with this driver as sender in place of the sender passed in.
            delegate.onProviderFound(this, provider);
        }
    }
    @Override
    public final void onProviderFailed(Advertiser sender, Provider provider, Error error)
    {
        AdvertiserDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            delegate.onProviderFailed(this, provider, error);
        }
    }
    @Override
    public final void onAdapterReady(Advertiser sender)
    {
        AdvertiserDelegate delegate;

        if ((delegate = getDelegate()) != null)
        {
            delegate.onAdapterReady(this);
        }
    }

    // Getters & Setters

    public final int getTransportType()
    {
        return transportType;
    }
}
