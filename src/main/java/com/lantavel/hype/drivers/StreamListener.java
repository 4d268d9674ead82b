/*
 * Callbacks for a Stream opening, closing, failing to open or changing state.
 */
package com.lantavel.hype.drivers;

public interface StreamListener {
    void opened(Stream stream);

    void closed(Stream stream, com.lantavel.hype.Error e);

    void failedOpening(Stream stream, com.lantavel.hype.Error e);

    void changedState(Stream stream);
}
