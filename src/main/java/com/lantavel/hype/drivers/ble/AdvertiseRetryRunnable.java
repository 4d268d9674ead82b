/*
 * Runs on the transport executor and asks the owner to advertise again without service data,
 * through scheduleAdvertise(false).
 */
package com.lantavel.hype.drivers.ble;

final class AdvertiseRetryRunnable implements Runnable {
    private AdvertiseCallbackImpl callback;

    AdvertiseRetryRunnable(AdvertiseCallbackImpl callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.callback.owner.scheduleAdvertise(false);
    }
}
