package com.lantavel.hype;

/**
 * Interface tracking all the data communication between Hype instances.
 */
public interface MessageObserver {
    /**
     * Method called when Hype receives
     * a new message.
     */
    void onHypeMessageReceived(Message message, Instance sender);

    /**
     * Method called when Hype fails to send
     * a message.
     */
    void onHypeMessageFailedSending(MessageInfo messageInfo, Instance receiver, Error error);

    /**
     * Method called when Hype successfully sends
     * a message.
     */
    void onHypeMessageSent(MessageInfo messageInfo, Instance receiver, float progress, boolean done);

    /**
     * Method called when Hype successfully delivers
     * a message.
     */
    void onHypeMessageDelivered(MessageInfo messageInfo, Instance receiver, float progress, boolean done);
}
