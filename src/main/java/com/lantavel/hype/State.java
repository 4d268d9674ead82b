package com.lantavel.hype;

/**
 * Hype states as an enum.
 */
public enum State {
    /**
     * Idle means the Hype instance is not running
     * and is ready to start.
     */
    Idle(0x00),
    /**
     * Starting means the Hype instance is in the
     * process of starting.
     */
    Starting(0x01),
    /**
     * Running is the state where an instance is ready to
     * advertise its presence and send data to other instances.
     */
    Running(0x02),
    /**
     * Stopping means the instance is shutting down
     * and it will transition to the Idle state.
     */
    Stopping(0x03);

    private final int value;

    State(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
