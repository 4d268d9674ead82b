/*
 * Runs on the driver's executor when the platform rejects addServiceRequest, and ends the start
 * through stopDiscovery, which reports onDiscovererFailed unless the driver is already Idle.
 */
package com.lantavel.hype.drivers.wifidirect.control;

final class AddRequestFailureTask implements Runnable {

    private AddRequestListener listener;

    AddRequestFailureTask(AddRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.driver.stopDiscovery();
    }
}
