package com.lantavel.hype.drivers.Commons;

import com.lantavel.hype.Error;
import com.lantavel.hype.drivers.DataAvailableListener;
import com.lantavel.hype.drivers.ErrorListener;
import com.lantavel.hype.drivers.InputStream;

import java.util.Arrays;

/**
 * Input stream base that keeps the bytes its transport receives until they are read. Subclasses
 * hand incoming bytes to {@link #appendData(byte[])}, which tells the data delegate; readers take
 * them out with {@link #read(int, Error)}.
 */
public abstract class BufferedInputDriver extends AbstractStream implements InputStream {
    /**
     * Bytes received and not read yet, oldest first; guarded by its own monitor.
     */
    private byte[] buffer;

    public BufferedInputDriver(String identifier, int transportType, boolean reliable, ErrorListener invalidationDelegate) {
        super(identifier, transportType, reliable, invalidationDelegate);
    }

    /**
     * Created lazily, empty.
     */
    private byte[] getBuffer() {
        if (this.buffer == null) {
            this.buffer = new byte[0];
        }
        return this.buffer;
    }

    /**
     * Appends the bytes to the buffer, then tells the delegate that data can be read.
     */
    public void appendData(byte[] data) {
        // Null or empty input changes nothing and does not notify the delegate.
        if (data == null || data.length == 0) {
            return;
        }

        synchronized (this) {
            byte[] old = this.getBuffer();
            // The new bytes go after those not read yet
            this.buffer = Arrays.copyOf(old, old.length + data.length);
            System.arraycopy(data, 0, this.buffer, old.length, data.length);
        }

        // Notified after the lock is released, once per append, not once per byte.
        DataAvailableListener delegate;
        if ((delegate = this.getDelegate()) != null) delegate.hasDataAvailable(this);
    }

    /**
     * Takes up to maxLen of the oldest buffered bytes; an empty array when nothing is buffered.
     * Nothing goes wrong here, so err is left untouched.
     */
    @Override
    public byte[] read(int maxLen, Error err) {
        synchronized (this) {
            byte[] old = this.getBuffer();
            // Clamped both ways: maxLen 10 with 4 buffered returns 4 bytes, and a negative maxLen
            // returns none.
            int length = Math.max(0, Math.min(maxLen, old.length));
            byte[] data = Arrays.copyOfRange(old, 0, length);
            // What was read leaves the buffer
            this.buffer = Arrays.copyOfRange(old, length, old.length);
            return data;
        }
    }
}
