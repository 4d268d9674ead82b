/*
 * Starts the periodic browse once the service request has been accepted, and keeps the
 * ScheduledFuture on the driver so that later stops can cancel it.
 */
package com.lantavel.hype.drivers.wifidirect.control;

import com.lantavel.hype.drivers.GattServiceHelper;

import java.util.concurrent.TimeUnit;

final class AddRequestSuccessTask implements Runnable {

    private AddRequestListener listener;

    AddRequestSuccessTask(AddRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // The null check keeps a repeated success from starting a second schedule. cancelBrowse
        // sets the field back to null, so a later start can schedule again.
        if (this.listener.driver.browseFuture == null) {
            // With the defaults, the first browse runs 1 second after success and then every 15
            // seconds.
            this.listener.driver.browseFuture =
                    GattServiceHelper.getScheduledExecutor(this.listener.driver.threadId)
                            .scheduleAtFixedRate(new BrowseTask(this.listener.driver),
                                    this.listener.driver.browseDelay,
                                    this.listener.driver.browseInterval, TimeUnit.SECONDS);
        }
    }
}
