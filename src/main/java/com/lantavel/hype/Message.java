package com.lantavel.hype;

/**
 * Class representing a message to be sent via Hype.
 */
public class Message {
    private MessageInfo msgInfo;
    private byte[] data;

    /**
     * Keeps the passed payload array as given; later changes to that array show through getData().
     */
    public Message(MessageInfo msgInfo, byte[] data) {
        this.msgInfo = msgInfo;
        this.data = data;
    }

    /**
     * Message payload
     *
     * @return The payload for this instance of Message class.
     */
    public final byte[] getData() {
        return data;
    }

    /**
     * Return the information regarding this data.
     *
     * @return An instance of <MessageInfo/> containing information about this message.
     */
    public final MessageInfo getMessageInfo() {
        return msgInfo;
    }

    /**
     * @return Gets this <Message/> identifier.
     */
    public final int getIdentifier() {
        // Fails with a NullPointerException when the message was built with a null MessageInfo.
        return getMessageInfo().getIdentifier();
    }

    @Override
    public boolean equals(Object other) {
        // Return true if the objects are identical
        if (this == other) return true;

        // Return false if other is null
        if (other == null) return false;

        // Return false if other is not a Message
        if (!(other.getClass().equals(Message.class))) return false;

        // Cast to correct class and compare
        return equals((Message) other);
    }

    /**
     * Two messages are equal when their identifiers match, whatever their payloads hold.
     */
    boolean equals(Message other) {
        // Return false if the other is null
        if (other != null) {
            // Compare identifiers
            if (getIdentifier() == other.getIdentifier()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the MessageInfo while equality goes by identifier, so equal messages only hash
        // alike if MessageInfo hashes by identifier.
        return getMessageInfo().hashCode();
    }
}
