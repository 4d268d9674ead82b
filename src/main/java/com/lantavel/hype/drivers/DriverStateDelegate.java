package com.lantavel.hype.drivers;

import com.lantavel.hype.Error;

/**
 * Lifecycle callbacks, registered with Driver.setStateDelegate. onIdle and onStopped are distinct
 * events. onServiceFound passes only a key string, whereas ProviderDelegate receives a full
 * Provider.
 */
public interface DriverStateDelegate {
    /**
     * Tells the delegate that the driver has started.
     *
     * @param driver the driver sending the message
     */
    public void onStarted(Driver driver);

    /**
     * Tells the delegate that an attempt to start the driver has failed.
     *
     * @param driver the driver sending the message.
     * @param err    the reason for having failed.
     */
    public void onStartFailed(Driver driver, Error err);

    /**
     * Tells the delegate that an attempt to stop the driver has failed.
     *
     * @param driver the driver sending the message.
     * @param err    the reason for having failed.
     */
    public void onStopFailed(Driver driver, Error err);

    /***
     * Tells the delegate that the driver is now idle.
     * @param driver
     */
    public void onIdle(Driver driver);

    /**
     * Tells the delegate that the driver has stopped.
     *
     * @param driver the driver sending the message.
     */
    public void onStopped(Driver driver);

    /**
     * Tells the delegate that a service has been found.
     * @param driver
     * @param key
     */
    public void onServiceFound(Driver driver, String key);
}
