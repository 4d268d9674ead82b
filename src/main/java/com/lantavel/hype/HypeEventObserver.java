/*
 * Callback contract for lower-level events: instance discovery, loss and resolution, start
 * outcomes, message traffic, and the local instance being set.
 */
package com.lantavel.hype;

interface HypeEventObserver {
    void onInstanceFound(Instance instance);
    void onInstanceLost(Instance instance, Error reason);
    void onInstanceResolved(Instance instance);
    void onInstanceFailResolving(Instance instance, Error reason);

    void onStart();
    void onFailStarting(Error reason);

    void onMessageReceived(Message message, Instance sender);
    void onMessageSent(Instance receiver, int messageId, float progress, boolean done);
    void onMessageDelivered(Instance receiver, int messageId, float progress, boolean done);
    void onMessageFailedSending(Instance receiver, int messageId, Error error);

    void onDomesticInstanceSet(Instance localInstance);

    /**
     * Unlike the void callbacks, this and requestAccessToken return a value the caller needs: a
     * message number and an access token for the given code.
     */
    int requestMessageNumber();

    String requestAccessToken(int which);
}
