package com.lantavel.hype.drivers.wifidirect.service;

/**
 * Callbacks arrive on the port's single-thread executor.
 */
public interface AnnouncerListener {
    void onStartFailed();

    void onStarted();

    void onStopped();
}
