package com.lantavel.hype.drivers.ble;

import com.lantavel.hype.Error;

/**
 * Reports a failed advertisement start to the owner as a failed start, on the executor thread.
 */
final class AdvertiseFailureRunnable implements Runnable {
    private AdvertiseCallbackImpl callback;
    private Error error;

    AdvertiseFailureRunnable(AdvertiseCallbackImpl callback, Error error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        this.callback.owner.onFailedStarting(this.callback.owner, this.error);
    }
}
