package com.lantavel.hype;

/**
 * Interface tracking all Hype state changes.
 */
public interface StateObserver {
    /**
     * Method called when Hype starts.
     */
    void onHypeStart();

    /**
     * Method called when Hype stops. An
     * error code explains why Hype stopped.
     */
    void onHypeStop(Error error);

    /**
     * Method called when Hype fails to
     * start. An error code explains
     * why Hype failed to start.
     */
    void onHypeFailedStarting(Error error);

    /**
     * Method called when Hype is ready
     * to send data.
     */
    void onHypeReady();

    /**
     * Method called when the state changes.
     * This is going to trigger every time a change in the state machine
     * happens.
     */
    void onHypeStateChange();

    /**
     * Method called when new platform tokens are required
     * by the platform.
     *
     * @param reason A request code explaining why a new token is expected.
     * @return The access token.
     */
    String onHypeRequestAccessToken(final int reason);
}
