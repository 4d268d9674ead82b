package com.lantavel.hype.drivers.Commons;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.drivers.ErrorListener;
import com.lantavel.hype.drivers.GattServiceHelper;
import com.lantavel.hype.drivers.OutputStream;
import com.lantavel.hype.drivers.SpaceAvailableListener;
import com.lantavel.hype.drivers.Stream;

import java.util.Arrays;

/**
 * Output stream base that buffers what is written, up to {@link #getCapacity()} bytes, and drains
 * it through the subclass's {@link #writeBytes(byte[])} on the transport's executor. When a write
 * could not take everything, the space delegate is told again once the free share of the buffer
 * reaches {@link #getThreshold()}.
 */
public abstract class BufferedOutputDriver extends AbstractStream implements OutputStream {
    /**
     * Bytes written and not yet taken by writeBytes, oldest first; guarded by its own monitor.
     */
    private byte[] buffer;
    /**
     * Set when a write was cut short, so the delegate waits for hasSpaceAvailable.
     */
    private boolean spaceWanted;

    public BufferedOutputDriver(String identifier, int transportType, boolean reliable, ErrorListener invalidationDelegate) {
        super(identifier, transportType, reliable, invalidationDelegate);
    }

    /**
     * Hands bytes to the transport; returns how many it took (0 when it cannot take any now).
     */
    public abstract int writeBytes(byte[] data);

    /**
     * The buffer size, in bytes.
     */
    public abstract int getCapacity();

    /**
     * Share of the capacity (0.0 to 1.0) that must be free again before space is signalled.
     */
    public abstract double getThreshold();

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
     * Buffers as much of data as fits and returns that count; a stream that is not open takes
     * nothing and fills in err.
     */
    @Override
    public int write(byte[] data, Error err) {
        // Checked before data, so a closed stream sets err even for empty input.
        if (this.getState() != StreamState.Open) {
            if (err != null) err.set(ErrorCode.StreamNotOpen, "Stream is not open.", "", "");
            return 0;
        }
        if (data == null || data.length == 0) {
            return 0;
        }

        int accepted;
        synchronized (this) {
            byte[] old = this.getBuffer();
            // With capacity 1024 and 1000 buffered, a 50-byte write takes 24; if the buffer
            // already exceeds capacity, it takes 0.
            accepted = Math.max(0, Math.min(data.length, this.getCapacity() - old.length));
            // The accepted bytes go after those still waiting
            this.buffer = Arrays.copyOf(old, old.length + accepted);
            System.arraycopy(data, 0, this.buffer, old.length, accepted);
            // A short write means the writer waits to be told there is space again
            if (accepted < data.length) this.spaceWanted = true;
        }

        // A drain is queued for every non-empty write, even one that took nothing.
        this.scheduleDrain();
        return accepted;
    }

    /**
     * Tells the delegate that more data can be written.
     */
    public void hasSpaceAvailable(Stream stream) {
        SpaceAvailableListener delegate;
        if ((delegate = this.getDelegate()) != null) delegate.hasSpaceAvailable(this);
    }

    /**
     * Queues a drain of the buffer on the transport's executor.
     */
    public void scheduleDrain() {
        // Each write queues its own task; one that finds the buffer empty ends at once.
        GattServiceHelper.getSingleThreadExecutor(this.getTransportType()).execute(new DrainTask(this));
    }

    /**
     * Passes buffered bytes to writeBytes until it takes no more, then signals space if a write
     * was cut short and enough of the buffer is free. Runs only on the transport's executor, so
     * the lock is not held while writeBytes runs.
     */
    final void drain() {
        while (true) {
            byte[] pending;
            synchronized (this) {
                // Only the reference is taken under the lock; writes and drains replace the array
                // without modifying it, so pending stays the same while writeBytes runs.
                pending = this.getBuffer();
            }
            if (pending.length == 0) {
                break;
            }

            int written = this.writeBytes(pending);
            // Bytes writeBytes did not take stay buffered until a later write queues another
            // drain.
            if (written <= 0) {
                break;
            }

            synchronized (this) {
                // Writes only append, so the first bytes are still the ones handed over
                byte[] old = this.getBuffer();
                // min keeps a written count larger than the buffer from going out of range.
                this.buffer = Arrays.copyOfRange(old, Math.min(written, old.length), old.length);
            }
        }

        boolean signal = false;
        synchronized (this) {
            int free = this.getCapacity() - this.getBuffer().length;
            // With capacity 1000 and threshold 0.25, space is signalled once at least 250 bytes
            // are free.
            if (this.spaceWanted && free >= this.getThreshold() * this.getCapacity()) {
                this.spaceWanted = false;
                signal = true;
            }
        }

        if (signal) {
            // Called outside the lock, so the delegate may write again from its callback.
            this.hasSpaceAvailable(this);
        }
    }
}
