/*
 * Receives the platform's result for a BLE advertising start and turns it into the owning
 * BleAdvertiser's started or failed-starting report. Success, or an already-started code, calls
 * the owner's notifyStarted directly. A data-too-large code may instead reschedule a smaller
 * advertisement. Any other outcome posts an AdvertiseFailureRunnable to the transport's
 * single-thread executor.
 */
package com.lantavel.hype.drivers.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.drivers.GattServiceHelper;

final class AdvertiseCallbackImpl extends AdvertiseCallback {
    final BleAdvertiser owner;

    AdvertiseCallbackImpl(BleAdvertiser owner) {
        this.owner = owner;
    }

    @Override
    public final void onStartFailure(int errorCode) {
        super.onStartFailure(errorCode);
        String reason;
        if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
            reason = "Advertise failed feature unsupported";
        } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
            reason = "Advertise failed too many advertisers";
        } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
            // The advertisement is already running, so this code is reported the same way as
            // onStartSuccess rather than as a failure.
            this.onAdvertiseSucceeded();
            return;
        } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
            reason = "Advertise failed data too large";
            // The counter is static, so all BleAdvertiser instances share it. At 0, 1 and 2 a
            // retry is requested; a fourth too-large failure (count 3) falls through to the
            // failure report below.
            if (BleAdvertiser.retryCount < 3) {
                // Retry without the service data to shrink the payload.
                GattServiceHelper.getSingleThreadExecutor(this.owner.getTransportType()).execute(new AdvertiseRetryRunnable(this));
                ++BleAdvertiser.retryCount;
                return;
            }
        } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) {
            reason = "Advertise failed internal error";
        } else {
            reason = "Unknown";
        }

        LogLevel logLevel = LogLevel.LevelInfo;
        Object placeholder = null;
        LogLayer logLayer = LogLayer.LayerDrivers;
        StringBuilder message = new StringBuilder("onFailure error:");
        message.append(errorCode);
        message.append(" ");
        message.append(reason);
        // Whatever the platform code, the owner gets AdapterBusy with the same fixed texts.
        Error error = new Error(ErrorCode.AdapterBusy, "Adapter failed advertising", "See description", "");
        // Posted so that onFailedStarting runs on the executor thread, not on the thread that
        // delivered this callback.
        GattServiceHelper.getSingleThreadExecutor(this.owner.getTransportType()).execute(new AdvertiseFailureRunnable(this, error));
    }

    @Override
    public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        super.onStartSuccess(settingsInEffect);
        this.onAdvertiseSucceeded();
    }

    private void onAdvertiseSucceeded() {
        this.owner.notifyStarted();
    }
}
