/*
 * Declares one callback, hasDataAvailable, which receives the Stream concerned.
 */
package com.lantavel.hype.drivers;

public interface DataAvailableListener {
    void hasDataAvailable(Stream stream);
}
