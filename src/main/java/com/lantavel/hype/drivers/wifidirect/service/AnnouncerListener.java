package com.lantavel.hype.drivers.wifidirect.service;

/**
 * Callbacks arrive on the single-thread executor for threadId. onAnnouncerFailed means the service
 * could not be added; onAnnouncerStopped means announcing has stopped.
 */
public interface AnnouncerListener {
    void onAnnouncerFailed();

    void onStartCompleted();

    void onAnnouncerStopped();
}
