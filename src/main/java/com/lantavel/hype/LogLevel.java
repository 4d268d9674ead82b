/*
 * Ranks log severities by number, from LevelEmergency at 0, the most severe, down to LevelDebug at
 * 7.
 */
package com.lantavel.hype;

public enum LogLevel {
    LevelEmergency(0),
    LevelAlert(1),
    LevelCritical(2),
    LevelError(3),
    LevelWarning(4),
    LevelNotice(5),
    LevelInfo(6),
    LevelDebug(7);

    private int value;

    LogLevel(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
