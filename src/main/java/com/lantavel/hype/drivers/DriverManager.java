/*
 * Combines the per-transport drivers of a lazily built DriverRegistry into one Driver that callers
 * start, stop and observe as a single unit. The registry hands this manager to every driver as
 * both its state delegate and its provider delegate, so driver events come back here. Provider
 * events are forwarded at once with the manager put in place of the driver. Driver start, stop and
 * adapter events are moved onto GattServiceHelper's timer executor as small tasks, which check the
 * registry and feed the outcome to stateManager. The no-argument callbacks then pass the manager's
 * own transitions to its state delegate, which, like the provider delegate, is held only through a
 * weak reference.
 */
package com.lantavel.hype.drivers;

import android.content.Context;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.Commons.DriverCallbacks;
import com.lantavel.hype.drivers.Commons.StateManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final public class DriverManager implements DriverCallbacks, Driver, ProviderDelegate, DriverStateDelegate {
    /**
     * Holds the manager's combined state; the tasks in this package call its start, onStarted,
     * onFailed and onStopped, and getState converts its value.
     */
    StateManager stateManager;
    /**
     * OR of all drivers' transport types, cached by getTransportType; 0 means not yet computed or
     * no drivers.
     */
    private int transportFlags;
    /**
     * Created on the first getRegistry call, not in the constructor.
     */
    private DriverRegistry registry;
    private String name;
    /**
     * Last start options, set by ManagerStartTask and onStart and reused by DriverReadyTask to
     * restart a driver whose adapter became ready.
     */
    Map options;
    /**
     * True once an adapter-ready notice has gone to the state delegate since the last start
     * request; ManagerStartTask clears it.
     */
    boolean readySuppressed;
    private Context context;
    /**
     * Both delegates are weak references, so a delegate nobody else keeps alive can be collected,
     * after which its events are silently dropped.
     */
    private WeakReference driverListener;
    private WeakReference managerListener;
    /**
     * Drivers that failed to start, keyed by identifier; DriverStartFailedTask adds entries and
     * DriverReadyTask removes them.
     */
    private HashMap driversByName;

    final DriverRegistry getRegistry() {
        if (this.registry == null) {
            // Passes this manager as both the state and the provider delegate, so every driver the
            // registry creates reports back here.
            this.registry = new DriverRegistry(this.context, this, this);
        }

        return this.registry;
    }

    @Override
    public final String getIdentifier() {
        return this.name;
    }

    @Override
    public final int getTransportType() {
        // Example: drivers of types 1 and 2 give 3. The cache is filled only while the value is 0,
        // so with no drivers the registry is consulted on every call.
        if(this.transportFlags == 0) {
            List drivers = this.getRegistry().getDrivers();
            Iterator iterator = drivers.iterator();

            while(iterator.hasNext()) {
                Driver driver = (Driver)iterator.next();
                this.transportFlags |= driver.getTransportType();
            }
        }

        return this.transportFlags;
    }

    @Override
    public final Driver.DriverState getState() {
        // Converts through the int value, so the state manager's states and Driver.DriverState
        // must agree on numbering.
        return DriverState.fromInt(this.stateManager.getState().getValue());
    }

    /**
     * Returns null once the weak reference is cleared; the provider callbacks below then skip it.
     */
    private ProviderDelegate getDriverListener() {
        return this.driverListener == null?null:(ProviderDelegate)this.driverListener.get();
    }

    @Override
    public final void setProviderDelegate(ProviderDelegate driverListener) {
        this.driverListener = new WeakReference(driverListener);
    }

    public final DriverStateDelegate getManagerListener() {
        return this.managerListener == null?null:(DriverStateDelegate)this.managerListener.get();
    }

    @Override
    public final void setStateDelegate(DriverStateDelegate managerListener) {
        this.managerListener = new WeakReference(managerListener);
    }

    public DriverManager(String name, ProviderDelegate driverListener, DriverStateDelegate managerListener, Context context) {
        // Only stores its arguments; no driver exists until the registry is first used, and
        // transportFlags starts at 0 so the first getTransportType computes it.
        this.name = name;
        this.transportFlags = 0;
        this.stateManager = new StateManager(this);
        this.driverListener = new WeakReference(driverListener);
        this.managerListener = new WeakReference(managerListener);
        this.context = context;
        this.readySuppressed = false;
    }

    final HashMap getDriversByName() {
        if(this.driversByName == null) {
            this.driversByName = new HashMap();
        }

        return this.driversByName;
    }

    @Override
    public final void start(Map options) {
        // Returns at once; the options reach ManagerStartTask on the timer executor, which passes
        // them to stateManager.start.
        GattServiceHelper.getTimerExecutor().execute(new ManagerStartTask(this, "", options));
    }

    /**
     * The stop runs through the state manager; see ManagerStopTask.
     */
    @Override
    public final void stop() {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        GattServiceHelper.getTimerExecutor().execute(new ManagerStopTask(this));
    }

    @Override
    public final void dispose() {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        // Disposes each registry driver in turn; it does not call stop, clear the cached list or
        // change the manager's state.
        if(this.getRegistry().getDrivers() != null) {
            List drivers = this.getRegistry().getDrivers();
            Iterator iterator = drivers.iterator();

            while(iterator.hasNext()) {
                Driver driver = (Driver)iterator.next();
                driver.dispose();
            }

        }
    }

    @Override
    public final void onProviderFound(Driver driver, Provider provider) {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        driver.getTransportType();
        provider.getIdentifier();
        // Forwarded on the caller's thread, unlike state events, with this manager as the driver
        // so listeners see one composite driver.
        if(this.getDriverListener() != null) {
            this.getDriverListener().onProviderFound(this, provider);
        }

    }

    @Override
    public final void onProviderFailed(Driver driver, Provider provider, Error error) {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        driver.getTransportType();
        provider.getIdentifier();
        // Same forwarding as onProviderFound, with the error passed through unchanged.
        if(this.getDriverListener() != null) {
            this.getDriverListener().onProviderFailed(this, provider, error);
        }

    }

    /**
     * Fails at once when there is no registry list or it is empty. Otherwise it starts every
     * Idle driver that passes the transport filter.
     */
    @Override
    public final void onStart(Map options) {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        // Kept so DriverReadyTask can later restart drivers with the same options.
        this.options = options;
        Map startOptions = this.options;
        level = LogLevel.LevelInfo;
        layer = LogLayer.LayerDrivers;
        // getDrivers returns null only when the context is null.
        if(this.getRegistry().getDrivers() == null) {
            this.stateManager.onFailed(new Error(ErrorCode.Unknown, "Unable to start drivers.", "", ""));
        } else if(this.getRegistry().getDrivers().size() == 0) {
            this.stateManager.onFailed(new Error(ErrorCode.Unknown, "Insufficient permissions or no available transports.", "", ""));
        } else {
            boolean started = false;
            List drivers = this.getRegistry().getDrivers();
            Iterator iterator = drivers.iterator();

            while(iterator.hasNext()) {
                Driver driver = (Driver)iterator.next();
                // A driver that is not Idle, for example one already Running, is neither started
                // nor counted as started.
                if(driver.getState() == DriverState.Idle) {
                    boolean start = false;
                    // With a transport mask, a driver starts when its type shares a bit with the
                    // mask; the stored value must be an Integer or the cast throws.
                    if(this.options.get("HYPOptionTransportKey") != null) {
                        int transportFilter = ((Integer)this.options.get("HYPOptionTransportKey")).intValue();
                        // Transport 8 is also started when transport 4 is requested
                        if((driver.getTransportType() & transportFilter) != 0 || driver.getTransportType() == TransportType.NetworkServiceDiscovery && (TransportType.WifiDirect & transportFilter) != 0) {
                            start = true;
                        }
                    } else if(driver.getTransportType() == TransportType.BluetoothClassic) {
                        start = false;
                    } else if(driver.getTransportType() == TransportType.WifiDirect) {
                        start = false;
                    } else {
                        start = true;
                    }

                    if(start) {
                        level = LogLevel.LevelInfo;
                        layer = LogLayer.LayerDrivers;
                        this.getTransportType();
                        driver.getIdentifier();
                        TransportType.getShortDescription(driver.getTransportType());
                        driver.start(startOptions);
                        started = true;
                        // Skips the not-started path below, which every non-Idle or filtered-out
                        // driver reaches.
                        continue;
                    }
                }

                level = LogLevel.LevelInfo;
                layer = LogLayer.LayerDrivers;
                this.getTransportType();
                driver.getIdentifier();
                TransportType.getShortDescription(driver.getTransportType());
            }

            // Example: a mask that matches no Idle driver starts nothing, so NoTransportsTask
            // checks one second later and fails the start if every driver is still Idle.
            if(!started) {
                GattServiceHelper.getScheduledExecutor(this.getTransportType()).schedule(new NoTransportsTask(this), 1L, TimeUnit.SECONDS);
            }

        }
    }

    @Override
    public final void onStarted() {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        if(this.getManagerListener() != null) {
            // Forwards the manager's own started notice, not a driver's, with this manager as the
            // driver.
            this.getManagerListener().onStarted(this);
        }

    }

    @Override
    public final void onFailedStarting(Error error) {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        if(this.getManagerListener() != null) {
            this.getManagerListener().onFailedStarting(this, error);
        }

    }

    @Override
    public final void onStopped(Error error) {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        if(this.getManagerListener() != null) {
            this.getManagerListener().onStopped(this, error);
        }

    }

    /**
     * Drivers whose state is Running are stopped here; any other driver is only logged.
     */
    @Override
    public final void onStop() {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        level = LogLevel.LevelInfo;
        layer = LogLayer.LayerDrivers;
        List drivers = this.getRegistry().getDrivers();
        Iterator iterator = drivers.iterator();

        while(iterator.hasNext()) {
            Driver driver = (Driver)iterator.next();
            // Each driver stop that comes back through onStopped(Driver, Error) goes to
            // DriverStoppedTask, which reports the manager stopped once all drivers are Idle.
            if(driver.getState() == DriverState.Running) {
                driver.stop();
            } else {
                level = LogLevel.LevelInfo;
                layer = LogLayer.LayerDrivers;
                this.getTransportType();
                driver.getIdentifier();
            }
        }

    }

    /**
     * Any state change is reported upward as onStateChanged.
     */
    @Override
    public final void onStateChanged() {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        this.getState().getValue();
        if(this.getManagerListener() != null) {
            this.getManagerListener().onStateChanged(this);
        }

    }

    @Override
    public final void onStarted(Driver driver) {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        driver.getTransportType();
        driver.getIdentifier();
        // The check runs on the executor and calls stateManager.onStarted only while the manager
        // is not Running, so later driver starts add nothing once it is.
        GattServiceHelper.getTimerExecutor().execute(new DriverStateCheckTask(this));
    }

    @Override
    public final void onFailedStarting(Driver driver, Error error) {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        driver.getTransportType();
        driver.getIdentifier();
        // Failure is not final at once: DriverStartFailedTask records the driver and waits one
        // second, and the manager fails with this error only if every driver is Idle by then, so
        // another transport that started prevents the failure.
        GattServiceHelper.getTimerExecutor().execute(new DriverStartFailedTask(this, driver, error));
    }

    /**
     * A stop is routed to DriverStoppedTask together with its error.
     */
    @Override
    public final void onStopped(Driver driver, Error error) {
        GattServiceHelper.getTimerExecutor().execute(new DriverStoppedTask(this, error, "", driver));
    }

    @Override
    public final void onAdapterReady(Driver driver) {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        driver.getTransportType();
        driver.getIdentifier();
        driver.getState();
        driver.getIdentifier();
        // DriverReadyTask also drops the driver from the failed-driver map before deciding whether
        // to restart it.
        GattServiceHelper.getTimerExecutor().execute(new DriverReadyTask(this, driver));
    }

    @Override
    public final void onStateChanged(Driver driver) {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        // A single driver's state change is read but not forwarded; only the manager's own
        // onStateChanged reaches the state delegate.
        driver.getTransportType();
        driver.getState();
    }

    @Override
    public final void onPermissionRequired(Driver driver, String permission) {
        LogLevel level = LogLevel.LevelDebug;
        LogLayer layer = LogLayer.LayerDrivers;
        // Nothing is forwarded to either delegate.
        driver.getTransportType();
        TransportType.getDescription(driver.getTransportType());
    }
}
