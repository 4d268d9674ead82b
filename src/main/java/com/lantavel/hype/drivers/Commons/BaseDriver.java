package com.lantavel.hype.drivers.Commons;

import android.content.Context;

import com.lantavel.hype.Error;
import com.lantavel.hype.drivers.Advertiser;
import com.lantavel.hype.drivers.AdvertiserDelegate;
import com.lantavel.hype.drivers.Browser;
import com.lantavel.hype.drivers.BrowserDelegate;
import com.lantavel.hype.drivers.DriverComponents;
import com.lantavel.hype.drivers.DriverStateDelegate;
import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.ProviderDelegate;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * One transport's driver: runs its advertiser and browser (given by the subclass) through a
 * StateManager and passes their events one level up, as DriverManager does with its drivers.
 */
public abstract class BaseDriver implements DriverComponents, DriverCallbacks, AdvertiserDelegate, BrowserDelegate {
    private String       identifier;
    private int          transportType;
    private Context      context;
    /**
     * Created with this driver as owner, so its transitions call back into the DriverCallbacks
     * methods below.
     */
    private StateManager stateManager;
    /**
     * Both delegates are held weakly; every forward checks for null.
     */
    private WeakReference<DriverStateDelegate> stateDelegate;
    private WeakReference<ProviderDelegate>    providerDelegate;

    public BaseDriver(String identifier, int transportType, Context context) {
        this.identifier = identifier;
        this.transportType = transportType;
        this.context = context;
        this.stateManager = new StateManager(this);
    }

    @Override
    public String getIdentifier() {
        return this.identifier;
    }

    @Override
    public int getTransportType() {
        return this.transportType;
    }

    public Context getContext() {
        return this.context;
    }

    @Override
    public DriverState getState() {
        // Converted through the int value, so StateManager's states and DriverState must keep the
        // same values.
        return DriverState.fromInt(this.stateManager.getState().getValue());
    }

    private DriverStateDelegate getStateDelegate() {
        // Null before a delegate is set or after it has been collected.
        return this.stateDelegate != null ? this.stateDelegate.get() : null;
    }

    @Override
    public void setStateDelegate(DriverStateDelegate delegate) {
        // Setting null wraps null, which the getter then returns as no delegate.
        this.stateDelegate = new WeakReference<>(delegate);
    }

    private ProviderDelegate getProviderDelegate() {
        return this.providerDelegate != null ? this.providerDelegate.get() : null;
    }

    @Override
    public void setProviderDelegate(ProviderDelegate delegate) {
        this.providerDelegate = new WeakReference<>(delegate);
    }

    /**
     * Starts the driver with these options.
     */
    @Override
    public void start(Map options) {
        // StateManager decides whether to call onStart; a driver that is not Idle may not restart.
        this.stateManager.start(options);
    }

    /**
     * Stops the driver.
     */
    @Override
    public void stop() {
        this.stateManager.stop();
    }

    /**
     * Disposes of the advertiser and the browser.
     */
    @Override
    public void dispose() {
        // getAdvertiser and getBrowser come from the subclass and must never return null here, in
        // onStart or in onStop.
        this.getAdvertiser().dispose();
        this.getBrowser().dispose();
    }

    /**
     * True once neither the advertiser nor the browser is starting, running or stopping.
     */
    private boolean isIdle() {
        // Both parts must report Idle already when they call back, or the driver never stops.
        return this.getAdvertiser().getState() == Advertiser.State.Idle
                && this.getBrowser().getState() == Browser.State.Idle;
    }

    // StateManager callbacks

    @Override
    public void onStart(Map options) {
        // The same options go to both parts, advertiser first.
        this.getAdvertiser().startAdvertising(options);
        this.getBrowser().startBrowsing(options);
    }

    @Override
    public void onStarted() {
        DriverStateDelegate delegate;
        if ((delegate = this.getStateDelegate()) != null) delegate.onStarted(this);
    }

    /**
     * The driver has stopped.
     */
    @Override
    public void onStopped(Error error) {
        DriverStateDelegate delegate;
        if ((delegate = this.getStateDelegate()) != null) delegate.onStopped(this, error);
    }

    /**
     * The driver's links end with it, so their peers see them go; then its parts stop.
     */
    @Override
    public void onStop() {
        // Called from StateManager when leaving Running.
        this.dispose();
        this.getAdvertiser().stopAdvertising();
        this.getBrowser().stopBrowsing();
    }

    /**
     * The driver failed to start.
     */
    @Override
    public void onFailedStarting(Error error) {
        DriverStateDelegate delegate;
        if ((delegate = this.getStateDelegate()) != null) delegate.onFailedStarting(this, error);
    }

    /**
     * Any state change is reported upward as onStateChanged.
     */
    @Override
    public void onStateChanged() {
        DriverStateDelegate delegate;
        if ((delegate = this.getStateDelegate()) != null) delegate.onStateChanged(this);
    }

    // Advertiser delegate methods

    /**
     * The driver runs as soon as one of its parts runs.
     */
    @Override
    public void onStarted(Advertiser sender) {
        // Both parts call this, so StateManager gets one onStarted per part that starts.
        this.stateManager.onStarted();
    }

    /**
     * The advertiser has stopped; the driver stops once the browser is idle too.
     */
    @Override
    public void onStopped(Advertiser sender, Error error) {
        // Only the call that finds both parts idle reaches StateManager, carrying its own error;
        // the error of the part that stopped first is not passed on.
        if (this.isIdle()) this.stateManager.onStopped(error);
    }

    /**
     * The advertiser failed to start; the driver fails once the browser is idle too.
     */
    @Override
    public void onFailedStarting(Advertiser sender, Error error) {
        // If the browser is still running, this failure is not reported and the driver stays up on
        // the browser alone.
        if (this.isIdle()) this.stateManager.onFailed(error);
    }

    @Override
    public void onProviderFound(Advertiser sender, Provider provider) {
        ProviderDelegate delegate;
        // Passed up with this driver as sender in place of the advertiser.
        if ((delegate = this.getProviderDelegate()) != null) delegate.onProviderFound(this, provider);
    }

    @Override
    public void onProviderFailed(Advertiser sender, Provider provider, Error error) {
        ProviderDelegate delegate;
        if ((delegate = this.getProviderDelegate()) != null) delegate.onProviderFailed(this, provider, error);
    }

    /**
     * The advertiser changed state; the driver's own state is tracked by its StateManager.
     */
    @Override
    public void onStateChanged(Advertiser sender) {
    }

    /**
     * The advertiser's adapter is ready again.
     */
    @Override
    public void onAdapterReady(Advertiser sender) {
        DriverStateDelegate delegate;
        // Either part may report this, so the delegate can hear it twice for one driver.
        if ((delegate = this.getStateDelegate()) != null) delegate.onAdapterReady(this);
    }

    // Browser delegate methods

    @Override
    public void onStarted(Browser sender) {
        // The second part to start calls this again; see the advertiser's onStarted.
        this.stateManager.onStarted();
    }

    /**
     * The browser has stopped; the driver stops once the advertiser is idle too.
     */
    @Override
    public void onStopped(Browser sender, Error error) {
        // As with the advertiser, only the last part to become idle passes its error on.
        if (this.isIdle()) this.stateManager.onStopped(error);
    }

    /**
     * The browser failed to start; the driver fails once the advertiser is idle too.
     */
    @Override
    public void onFailedStarting(Browser sender, Error error) {
        // As with the advertiser, a failure while the advertiser still runs is not reported.
        if (this.isIdle()) this.stateManager.onFailed(error);
    }

    @Override
    public void onProviderFound(Browser sender, Provider provider) {
        ProviderDelegate delegate;
        if ((delegate = this.getProviderDelegate()) != null) delegate.onProviderFound(this, provider);
    }

    @Override
    public void onProviderFailed(Browser sender, Provider provider, Error error) {
        ProviderDelegate delegate;
        if ((delegate = this.getProviderDelegate()) != null) delegate.onProviderFailed(this, provider, error);
    }

    /**
     * The browser changed state; the driver's own state is tracked by its StateManager.
     */
    @Override
    public void onBrowserStateChanged() {
    }

    /**
     * The browser's adapter is ready again.
     */
    @Override
    public void onAdapterReady() {
        DriverStateDelegate delegate;
        // The browser's callback has no sender argument; the delegate gets this driver.
        if ((delegate = this.getStateDelegate()) != null) delegate.onAdapterReady(this);
    }

    /**
     * The browser needs a permission, named by key.
     */
    @Override
    public void onPermissionRequired(String key) {
        DriverStateDelegate delegate;
        // Forwarded only when a state delegate is set; otherwise the request is dropped.
        if ((delegate = this.getStateDelegate()) != null) delegate.onPermissionRequired(this, key);
    }
}
