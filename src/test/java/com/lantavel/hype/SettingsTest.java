/*
 * Checks that Hype's setters accept values at the edge of their ranges and throw a
 * RuntimeException with an exact message just past them; an accepted call that threw would fail
 * its test.
 */
package com.lantavel.hype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * The settings that HypeCore checks before a start.
 */
public class SettingsTest {

    /**
     * Fails the test unless the setting throws a RuntimeException or a subclass, and returns that
     * exception's message.
     */
    private static String message(Runnable setting) {
        return assertThrows(RuntimeException.class, setting::run).getMessage();
    }

    @Test
    public void appIdentifierMustBeEightHexDigits() {
        Hype.setAppIdentifier("00aBcD12");
        // "0000000g" has the right length of eight, so only the character rule can reject it;
        // "123456789" is all hex, so only the length rule can.
        assertEquals("App identifiers are expected to be an hexadecimal string. Got invalid characters in '0000000g'.",
                message(() -> Hype.setAppIdentifier("0000000g")));
        assertEquals("App identifiers are expected to be an hexadecimal string of 8 characters. Got 9 instead.",
                message(() -> Hype.setAppIdentifier("123456789")));
    }

    @Test
    public void userIdentifierIsInRangeOrDefault() {
        Hype.setUserIdentifier(Hype.DefaultUserIdentifier);
        Hype.setUserIdentifier(0);
        Hype.setUserIdentifier(Integer.MAX_VALUE);
        assertEquals("User identifiers are expected to be in range between 0 and 2147483647.",
                message(() -> Hype.setUserIdentifier(-2)));
    }

    @Test
    public void announcementIsAtMost255Bytes() {
        Hype.setAnnouncement(null);
        Hype.setAnnouncement(new byte[255]);
        // 255 bytes is the largest accepted announcement, so 256 is the first size refused.
        assertEquals("Announcement is expected to be of at most 255 bytes. Got 256 instead.",
                message(() -> Hype.setAnnouncement(new byte[256])));
    }

    @Test
    public void transportTypeIsAMaskOfFiveBits() {
        Hype.setTransportType(0);
        // 31 sets all five low bits; 32 needs a sixth bit and -1 sets every bit, so both are
        // refused.
        Hype.setTransportType(31);
        assertEquals("Transport is expected to be the TransportType option. Got 32 value instead.",
                message(() -> Hype.setTransportType(32)));
        assertEquals("Transport is expected to be the TransportType option. Got -1 value instead.",
                message(() -> Hype.setTransportType(-1)));
    }
}
