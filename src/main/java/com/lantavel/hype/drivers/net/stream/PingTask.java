/*
 * Periodic reachability check that SocketWriter.open schedules every 15 seconds. A failed probe or
 * an IOException closes the writer through reportUnreachable with a NotConnected error.
 */
package com.lantavel.hype.drivers.net.stream;

import java.io.IOException;

final class PingTask implements Runnable {

    private SocketWriter writer;

    PingTask(SocketWriter writer) {
        this.writer = writer;
    }

    @Override
    public final void run() {

        // Skips the probe once the writer is closed, because cancel(false) lets a run that has
        // already started finish.
        if (!this.writer.connected) {
            return;
        }

        try {

            if (this.writer.socket.getInetAddress() == null) {
                this.writer.reportUnreachable();
            }

            if (!this.writer.socket.getInetAddress().isReachable(this.writer.reachTimeoutMs)) {

                this.writer.reportUnreachable();

            }

        } catch (IOException e) {

            this.writer.reportUnreachable();
        }
    }

}
