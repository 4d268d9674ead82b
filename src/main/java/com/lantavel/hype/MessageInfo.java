package com.lantavel.hype;

/**
 * The information kept about a message: its identifier.
 */
public class MessageInfo {

    /**
     * The only state, so two MessageInfo objects with the same identifier are interchangeable as
     * keys.
     */
    private final int identifier;

    public MessageInfo(int identifier) {
        this.identifier = identifier;
    }

    public final int getIdentifier() {
        return this.identifier;
    }

    /**
     * Hashes by identifier, so messages that are equal by identifier hash alike.
     */
    @Override
    public int hashCode() {
        return this.identifier;
    }

    @Override
    public boolean equals(Object other) {
        // Uses instanceof, so a subclass with the same identifier also compares equal.
        return other instanceof MessageInfo && ((MessageInfo) other).identifier == this.identifier;
    }
}
