/*
 * Handles one driver's stop on the timer executor. With or without an error, it reports the
 * manager stopped, passing that error, only once every registry driver is Idle; while any driver
 * is in another state, the stop is absorbed and nothing is reported.
 */
package com.lantavel.hype.drivers;

import com.lantavel.hype.Error;
import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

final class DriverStoppedTask implements Runnable {
    private DriverManager manager;
    private Error error;
    private String tag;
    private Driver driver;

    DriverStoppedTask(DriverManager manager, Error error, String tag, Driver driver) {
        this.manager = manager;
        this.error = error;
        this.tag = tag;
        this.driver = driver;
    }

    @Override
    public final void run() {
        if(this.error != null) {
            LogLevel level = LogLevel.LevelInfo;
            LogLayer layer = LogLayer.LayerDrivers;
            this.driver.getTransportType();
            this.error.toString();
            this.driver.getIdentifier();
        } else {
            LogLevel level = LogLevel.LevelInfo;
            LogLayer layer = LogLayer.LayerDrivers;
            this.driver.getTransportType();
            this.driver.getIdentifier();
        }

        // Example: with two Running drivers, the first stop finds one still Running and reports
        // nothing; the second reports, with only its own error.
        if(this.manager.getRegistry().allInState(Driver.DriverState.Idle)) {
            this.manager.stateManager.onStopped(this.error);
        }

    }
}
