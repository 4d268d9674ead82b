/*
 * Retries a failed removal, after the delay set in RemoveRequestFailureTask, by calling
 * removeServiceRequest on the driver again.
 */
package com.lantavel.hype.drivers.wifidirect.control;

final class RestartTask implements Runnable {

    private WifiDirectDiscovery driver;

    RestartTask(WifiDirectDiscovery driver) {
        this.driver = driver;
    }

    @Override
    public final void run() {
        this.driver.removeServiceRequest();
    }

}
