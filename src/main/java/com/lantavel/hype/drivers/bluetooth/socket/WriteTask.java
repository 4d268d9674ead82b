/*
 * Writes one queued array to the writer's output in chunks of at most 16384 bytes, flushing after
 * each. It stops when the data runs out or the writer is no longer ready. A disconnected socket or
 * an IOException fails the writer, which clears ready and drops the rest.
 */
package com.lantavel.hype.drivers.bluetooth.socket;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;

import java.io.IOException;
import java.util.Arrays;

final class WriteTask implements Runnable {
    private BluetoothWriter writer;
    private byte[] data;

    WriteTask(BluetoothWriter writer, byte[] data) {
        this.writer = writer;
        this.data = data;
    }

    @Override
    public final void run() {
        // A 40000-byte array goes out as chunks of 16384, 16384 and 7232 bytes.
        for(byte[] remaining = this.data; remaining != null && remaining.length > 0 && this.writer.ready; ) {
            try {
                if (this.writer.socket == null || !this.writer.socket.isConnected()) {
                    // Failing clears ready, so the loop ends without writing this chunk.
                    this.writer.fail(new Error(ErrorCode.NotConnected, "Device unreachable", "", ""));
                    continue;
                }

                // Send at most 16384 bytes per write
                byte[] writeMe;
                if (remaining.length > 16384) {
                    writeMe = Arrays.copyOfRange(remaining, 0, 16384);
                    remaining = Arrays.copyOfRange(remaining, 16384, remaining.length);
                } else {
                    writeMe = remaining;
                    remaining = null;
                }

                // Each chunk is flushed at once, so it is not held in the 32768-byte buffer.
                this.writer.getOutput().write(writeMe);
                this.writer.getOutput().flush();
            } catch (IOException e) {
                // The failure clears ready, so the loop ends and the unsent chunks are dropped.
                this.writer.fail(new Error(ErrorCode.StreamNotOpen, "Problem with stream", "", ""));
            }
        }

    }
}
