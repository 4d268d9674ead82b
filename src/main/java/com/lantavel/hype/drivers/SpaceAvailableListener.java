/*
 * Declares one callback, hasSpaceAvailable, which receives the Stream concerned.
 */
package com.lantavel.hype.drivers;

public interface SpaceAvailableListener {
    void hasSpaceAvailable(Stream stream);
}
