package com.lantavel.hype.drivers.Commons;

import com.lantavel.hype.Error;

import java.util.Map;

/**
 * What a StateManager calls on its owner. As elsewhere in the drivers, onStartFailed means the
 * owner has stopped (the error may be null) and onStopFailed means it failed to start.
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
    void onStartFailed(Error error);

    /**
     * Leaving Running: the owner does whatever stops it.
     */
    void onStop();

    /**
     * The owner failed to start.
     */
    void onStopFailed(Error error);

    /**
     * The StateManager moved to another state.
     */
    void onStateChanged();
}
