/*
 * Wraps the identifier bytes of a network instance together with its announcement and resolution
 * flag. It derives an app identifier prefix and a user identifier from the identifier bytes. Both
 * hex string forms are upper-case, matching the keys Bridge uses for instance lookup.
 */
package com.lantavel.hype;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Instance {

    private byte[] identifier;
    private byte[] appIdentifier;
    private long userIdentifier;
    private byte[] announcement;
    private boolean isResolved;

    protected Instance(byte[] identifier, byte[] announcement, boolean isResolved) {
        this.identifier = identifier;
        // Depends only on identifier, so it can run before announcement is assigned.
        this.userIdentifier = parseUserIdentifier();
        this.announcement = announcement;
        this.isResolved = isResolved;
    }

    public byte[] getIdentifier() {
        return identifier;
    }

    public byte[] getAnnouncement() {
        return announcement;
    }

    public String getStringIdentifier() {
        return HexUtils.toHex(identifier).toUpperCase();
    }

    public long getUserIdentifier() {
        return userIdentifier;
    }

    public byte[] getAppIdentifier() {
        if (appIdentifier == null) {
            // App identifier is either the first two bytes or the first four bytes
            // of the instance identifier. To determine that, check the
            // highest bit of the first byte.
            byte highBit = (byte) (getIdentifier()[0] & 0x80);
            // For example, a first byte of 0x12 gives a 2-byte app identifier and 0x92 a 4-byte
            // one; the result is cached, and the identifier must hold at least one byte.
            int stride = highBit == 0 ? 2 : 4;
            appIdentifier = Arrays.copyOfRange(getIdentifier(), 0, stride);
        }
        return appIdentifier;
    }

    public String getAppStringIdentifier() {
        return HexUtils.toHex(getAppIdentifier()).toUpperCase();
    }

    public boolean isResolved() {
        return isResolved;
    }

    private int parseUserIdentifier() {
        byte[] appId = getAppIdentifier();
        // Skips the app identifier plus 4 more bytes; with a 2-byte app identifier and a 10-byte
        // identifier, offset is 6 and the last 4 bytes are read as an int in native byte order.
        int offset = appId.length + 4;
        if (identifier.length > offset) {
            int length = identifier.length - offset;
            byte[] userIdBytes = Arrays.copyOfRange(getIdentifier(), offset, offset + length);
            ByteBuffer byteBuffer = ByteBuffer.wrap(userIdBytes).order(ByteOrder.nativeOrder());
            return byteBuffer.getInt();
        }

        // Identifiers no longer than the offset yield -1.
        return Hype.DefaultUserIdentifier;
    }
}
