package com.lantavel.hype.drivers.wifidirect.service;

/**
 * Callbacks arrive on the port's single-thread executor. onStopped means the service could not be
 * added; onError means announcing has stopped.
 */
public interface AnnouncerListener {
    void onAnnouncerFailed();

    void onStartCompleted();

    void onAnnouncerStopped();
}
