/*
 * Continues a successful removal on the driver's executor. onServiceRequestRemoved then adds the
 * new request while Starting, or finishes the stop otherwise.
 */
package com.lantavel.hype.drivers.wifidirect.control;

final class RemoveRequestSuccessTask implements Runnable {

    private RemoveRequestListener listener;

    RemoveRequestSuccessTask(RemoveRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.driver.onServiceRequestRemoved();
    }
}
