package com.lantavel.hype.drivers.Commons;

import com.lantavel.hype.Error;

import java.util.Map;

/**
 * What a StateManager calls on its owner.
 */
public interface DriverCallbacks {

    /**
     * Leaving Idle: the owner does whatever starts it.
     */
    void onStart(Map options);

    /**
     * The owner is running and running is still wanted.
     */
    void onStarted();

    /**
     * The owner has stopped; a null error means a normal stop.
     */
    void onStopped(Error error);

    /**
     * Leaving Running: the owner does whatever stops it.
     */
    void onStop();

    /**
     * The owner failed to start.
     */
    void onFailedStarting(Error error);

    /**
     * The StateManager moved to another state.
     */
    void onStateChanged();
}
