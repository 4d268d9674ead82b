/*
 * Handles a driver start failure on the timer executor: it records the driver by identifier in the
 * manager's failed-driver map and schedules DriverRetryFailTask one second later with this task's
 * error.
 */
package com.lantavel.hype.drivers;

import com.lantavel.hype.Error;

import java.util.concurrent.TimeUnit;

final class DriverStartFailedTask implements Runnable {
    final DriverManager manager;
    private Driver driver;
    final Error error;

    DriverStartFailedTask(DriverManager manager, Driver driver, Error error) {
        this.manager = manager;
        this.driver = driver;
        this.error = error;
    }

    @Override
    public final void run() {
        this.manager.getDriversByName().put(this.driver.getIdentifier(), this.driver);
        GattServiceHelper.getScheduledExecutor(this.manager.getTransportType()).schedule(new DriverRetryFailTask(this), 1L, TimeUnit.SECONDS);
    }
}
