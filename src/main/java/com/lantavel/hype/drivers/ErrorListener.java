package com.lantavel.hype.drivers;

/**
 * Receives errors reported as com.lantavel.hype.Error.
 */
public interface ErrorListener {
    void onError(com.lantavel.hype.Error e);
}
