package com.lantavel.hype.drivers.Commons;

/**
 * The numeric values are passed to fromInt in the Advertiser, Browser and Connector state enums,
 * so their order must match those.
 */
public enum StateManager$State {
    Idle(0),
    Starting(1),
    Running(2),
    Stopping(3);
    
    private final int value;
    
    private StateManager$State(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
}
