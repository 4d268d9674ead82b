/*
 * Enumerates error kinds, each bound to a fixed integer code returned by getValue(). The static
 * getValue(int) maps a code back by scanning values() in declaration order and returns null for a
 * code that no constant carries.
 */
package com.lantavel.hype;

public enum ErrorCode {
    Unknown(0xa7c7),
    AdapterDisabled(0x8f61),
    AdapterUnauthorized(0xb8fa),
    AdapterNotSupported(0xa6),
    AdapterBusy(0xd14f),
    ProtocolViolation(0xa783),
    NotConnected(0x93ba),
    NotConnectable(0x9757),
    ConnectionTimeout(0x93b1),
    StreamNotOpen(0xd0d4),
    CertificateNotFound(0xf0bb),
    CertificateExpired(0x5e94),
    InstanceFailResolving(0xfbf7);

    private final int code;

    public final int getValue() {
        return code;
    }

    public static ErrorCode getValue(int value) {
        for (ErrorCode current : ErrorCode.values()) {
            if (current.getValue() == value) return current;
        }
        return null;
    }

    ErrorCode(int code) {
        this.code = code;
    }
}
