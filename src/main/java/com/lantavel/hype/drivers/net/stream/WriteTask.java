package com.lantavel.hype.drivers.net.stream;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;

import java.io.IOException;
import java.util.Arrays;

/**
 * Writes one send() payload in pieces of at most BUFFER_SIZE bytes and stops when the writer
 * disconnects.
 */
final class WriteTask implements Runnable {

    private byte[] data;
    private SocketWriter writer;

    WriteTask(SocketWriter writer, byte[] bytes) {
        this.writer = writer;
        this.data = bytes;
    }

    @Override
    public final void run() {

        byte[] chunk;
        byte[] remainingData = this.data;

        // After reporting, the loop still runs its condition check, but connected is now false, so
        // nothing is written.
        if (this.writer.socket.getInetAddress() == null) {
            this.writer.reportUnreachable();
        }

        // If a write fails, closeWithError clears connected, which ends the loop; the rest of the
        // data is dropped.
        while (remainingData != null && remainingData.length > 0 && this.writer.connected) {
            try {

                // verifies if its possible to send all data in a single message or
                // we will have to divide
                if (remainingData.length > SocketWriter.BUFFER_SIZE) {

                    // For example, 600000 bytes go out as 262144, 262144 and then 75712.
                    chunk = Arrays.copyOfRange(remainingData, 0, SocketWriter.BUFFER_SIZE);
                    remainingData = Arrays.copyOfRange(remainingData, SocketWriter.BUFFER_SIZE, remainingData.length);

                } else {

                    chunk = remainingData;
                    remainingData = null; // All data have been written

                }

                this.writer.getOutputStream().write(chunk);

                // flush data so it is sent inmediatly without buffering
                this.writer.getOutputStream().flush();

            } catch (IOException e) {

                // closes connection reporting the error
                this.writer.closeWithError(
                        new Error(ErrorCode.StreamNotOpen, "Problem with stream", "", ""));
            }
        }

    }
}
