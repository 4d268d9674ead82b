package com.lantavel.hype.drivers.ble.gatt;

import java.lang.ref.WeakReference;

/**
 * This class contains the internal state of a given characteristic. Used for internal driver signaling.
 */

final class CharacteristicFlags {

    // Flag bits carried in the last byte of the characteristic value.
    private static final int CH_READY = 0x01;
    /**
     * Each flag is one bit of the last byte, so a value such as 0x05 means ready and writing.
     */
    private static final int CH_NOTIFY = 0x02;
    private static final int CH_WRITE = 0x04;
    private static final int CH_PAUSED = 0x08;
    private static final int CH_STOPPED = 0x10;

    // The weak reference to the listener.
    private WeakReference<FlagListener> listenerRef;

    // Signals if the CH is ready to receive Writes.
    private boolean ready = false;
    // Signals if the CH has been successfully subscribed to Indications.
    private boolean notifying;
    // Signals if a Write operation is under way.
    private boolean writing;
    // Signals if flow is paused or not.
    private boolean paused;
    // Signals if the stream must be stopped.
    private boolean stopped;

    /**
     * Initialize this object to the default state.
     */
    public CharacteristicFlags(FlagListener listener) {
        // Ready starts as true, so the first buffer without the ready bit fires onReadyCleared.
        this.ready = true;
        this.writing = false;
        this.notifying = false;
        this.paused = false;
        this.stopped = false;

        // The listener is held weakly; if it has been collected, any flag change raises a
        // NullPointerException here.
        this.listenerRef = new WeakReference<>(listener);
    }

    /**
     * Apply the latest flag state, read from the last byte of the buffer.
     */
    public final void applyFlags(byte[] buffer) {
        // Only the last byte is read; an empty buffer throws ArrayIndexOutOfBoundsException.
        byte f = buffer[buffer.length - 1];

        // Construct the flags for the characteristic.
        if ((f & CH_READY) != 0) {
            // Listeners are told only on a change, so repeating the same flags fires no callbacks.
            if (this.ready == false) {
                this.listenerRef.get().onReadySet();
            }
            this.ready = true;
        } else {
            if (this.ready == true) {
                this.listenerRef.get().onReadyCleared();
            }
            this.ready = false;
        }

        if ((f & CH_NOTIFY) != 0) {
            if (this.notifying == false) {
                this.listenerRef.get().onNotifySet();
            }
            this.notifying = true;
        } else {
            if (this.notifying == true) {
                this.listenerRef.get().onNotifyCleared();
            }
            this.notifying = false;
        }

        if ((f & CH_WRITE) != 0) {
            if (this.writing == false) {
                this.listenerRef.get().onWriteSet();
            }
            this.writing = true;
        } else {
            if (this.writing == true) {
                this.listenerRef.get().onWriteCleared();
            }
            this.writing = false;
        }

        // Paused and stopped are stored without any callback to the listener.
        if ((f & CH_PAUSED) != 0) {
            this.paused = true;
        } else {
            this.paused = false;
        }

        if ((f & CH_STOPPED) != 0) {
            this.stopped = true;
        } else {
            this.stopped = false;
        }
    }

    /**
     * Dispatch the notify signal again if the notify flag is set.
     */
    public final void redispatchNotifySet() {
        if (this.notifying == true) {
            this.listenerRef.get().onNotifySet();
        }
    }

    /**
     * Dispatch the write signal again if the write flag is set.
     */
    public final void redispatchWriteSet() {
        if (this.writing == true) {
            this.listenerRef.get().onWriteSet();
        }
    }
}
