package com.lantavel.hype.drivers;

import com.lantavel.hype.Error;

/**
 * Lifecycle callbacks, registered with Driver.setStateDelegate. onStateChanged and onAdapterReady
 * are distinct events. onPermissionRequired passes only a permission string, whereas
 * ProviderDelegate receives a full Provider.
 */
public interface DriverStateDelegate {
    /**
     * Tells the delegate that the driver has started.
     *
     * @param driver the driver sending the message
     */
    public void onStarted(Driver driver);

    /**
     * Tells the delegate that the driver has stopped.
     *
     * @param driver the driver sending the message.
     * @param err    the reason for having stopped, or null for a normal stop.
     */
    public void onStopped(Driver driver, Error err);

    /**
     * Tells the delegate that an attempt to start the driver has failed.
     *
     * @param driver the driver sending the message.
     * @param err    the reason for having failed.
     */
    public void onFailedStarting(Driver driver, Error err);

    /***
     * Tells the delegate that the driver's state has changed.
     * @param driver
     */
    public void onStateChanged(Driver driver);

    /**
     * Tells the delegate that the driver's adapter is ready again.
     *
     * @param driver the driver sending the message.
     */
    public void onAdapterReady(Driver driver);

    /**
     * Tells the delegate that the driver needs a permission that it has not been granted.
     * @param driver
     * @param permission
     */
    public void onPermissionRequired(Driver driver, String permission);
}
