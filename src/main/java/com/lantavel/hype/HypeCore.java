package com.lantavel.hype;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lantavel.hype.core.SessionInfo;
import com.lantavel.hype.drivers.GattServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton reached through getInstance(); most public calls lock on it.
 */
public final class HypeCore {
    /**
     * 2^31 - 1 = 2147483647, the largest int value.
     */
    private final static long MAX_USER_IDENTIFIER = Integer.MAX_VALUE;

    private static HypeCore instance;

    private byte[] announcement;
    private String appIdentifier;
    private Context context;
    private Instance currentInstance;
    private HashMap instances;
    private List messageObservers;
    private List networkObservers;
    private List stateObservers;
    private HypeServiceConnection service;
    /**
     * -1 means no user identifier is set and passes the checks.
     */
    private int userIdentifier = Hype.DefaultUserIdentifier;

    private ExecutorService executor;

    /**
     * Static, so identifiers are counted across the whole process.
     */
    private static int messageCounter = 0;

    private int transportType;

    private HypeCore() {
        // Empty
    }

    /**
     * Transport mask starts at 31, all five low bits set, which means every transport.
     */
    static synchronized HypeCore getInstance() {
        if (instance == null) {
            instance = new HypeCore();
            instance.transportType = 31;
        }

        return instance;
    }

    /**
     * Returns the state of this instance as a {@link State}.
     *
     * @return The current Hype instance state.
     */
    public final synchronized State getState() {
        return getService().getState();
    }

    /**
     * @return A {@link Instance} representing this device.
     */
    public final synchronized Instance getCurrentInstance() {
        return currentInstance;
    }

    /**
     * @return The current application's context.
     */
    private synchronized Context getContext() {
        if (this.context == null) {
            throw new RuntimeException("The context must be set before starting the Hype services.");
        }

        return context;
    }

    /**
     * @param context The context to be applied to this Hype instance.
     */
    public final synchronized void setContext(Context context) {
        // Only the first non-null context is kept, but each call still passes its argument to the
        // Bridge.
        if (this.context == null) {
            this.context = context;
        }

        Bridge.getInstance().setContext(context);
    }

    //region Types

    /**
     * @return The transport type values enabled for the current instance as a <TransportType/> mask.
     */
    private synchronized int getTransportType() {
        return transportType;
    }

    /**
     * Changes the transports enable for this instance.
     *
     * @param transportType The TransportType options as a mask for the current instance.
     */
    public final synchronized void setTransportType(int transportType) {
        // Autoboxing an int always yields an Integer, so only the 0 to 31 range check can throw.
        Integer boxedType = transportType;
        if (!(boxedType instanceof Integer)) {
            throw new RuntimeException(String.format("TransportType is expected to be of Integer type. " +
                            "Found %s instead.",
                    boxedType.getClass().getName()));
        } else if ((transportType < 0) || (transportType > 31)) {
            throw new RuntimeException(String.format("Transport is expected to be the TransportType option. " +
                    "Got %s value instead.", transportType));
        }

        this.transportType = transportType;
    }

    //endregion

    //region User ID

    /**
     * Changes the user's identifier of this instance.
     *
     * @param identifier The user's identifier.
     */
    public final void setUserIdentifier(final int identifier) {
        // Not synchronized; the new value only reaches a service connection created after this
        // call.
        checkUserIdentifier(identifier);

        this.userIdentifier = identifier;
    }

    //endregion

    /**
     * Changes the app's identifier of this instance.
     *
     * @param identifier The app's identifier.
     */
    public final void setAppIdentifier(final String identifier) {
        // A value that fails the check is never stored.
        checkAppIdentifier(identifier);
        this.appIdentifier = identifier;
    }

    //region Announcement

    /**
     * Instance descriptor that could be used to broadcast compressed metadata from your application to remote
     * devices. The announcement has to be of at most 255 bytes-long, otherwise it will be rejected.
     *
     * @param announcement A byte array to be advertised as the Hype instance payload.
     */
    public final void setAnnouncement(final byte[] announcement) {
        checkAnnouncement(announcement);
        this.announcement = announcement;
    }

    //endregion

    //region Observers

    /**
     * Add a new instance of <MessageObserver/> interface to this
     * Hype instance.
     *
     * @param observer A new object implementing MessageObserver.
     */
    public final synchronized void addMessageObserver(final MessageObserver observer) {
        // Ignores an observer that is already registered, so each gets a callback once per event.
        if (!getMessageObservers().contains(observer)) {
            getMessageObservers().add(observer);
        }
    }

    /**
     * Remove a stored instance of <MessageObserver/> from this
     * Hype instance.
     *
     * @param observer The previous added instance of MessageObserver.
     */
    public synchronized final void removeMessageObserver(final MessageObserver observer) {
        getMessageObservers().remove(observer);
    }

    /**
     * Add a new instance of <NetworkObserver/> interface to this
     * Hype instance.
     *
     * @param observer A new object implementing NetworkObserver.
     */
    public synchronized final void addNetworkObserver(final NetworkObserver observer) {
        if (!getNetworkObservers().contains(observer)) {
            getNetworkObservers().add(observer);
        }
    }

    /**
     * Remove a stored instance of <NetworkObserver/> from this
     * Hype instance.
     *
     * @param observer The previous added instance of NetworkObserver
     */
    public final synchronized void removeNetworkObserver(final NetworkObserver observer) {
        getNetworkObservers().remove(observer);
    }

    /**
     * Add a new instance of <StateObserver/> interface to this
     * Hype instance.
     *
     * @param observer A new object implementing StateObserver.
     */
    public final synchronized void addStateObserver(final StateObserver observer) {
        if (!getStateObservers().contains(observer)) {
            getStateObservers().add(observer);
        }
    }

    /**
     * Remove a stored instance of <StateObserver/> from this
     * Hype instance.
     *
     * @param observer The previous added instance of StateObserver
     */
    public final synchronized void removeStateObserver(final StateObserver observer) {
        getStateObservers().remove(observer);
    }

    //endregion

    //region Instance

    /**
     * Method to resolve a remote Hype instance.
     *
     * @param instance The instance to resolve.
     */
    public final synchronized void resolve(Instance instance) {
        // Creates the service connection first, which throws while no context is set.
        getService();
        HypeService.resolveInstance(instance);
    }

    //endregion

    //region Actions

    /**
     * Starts all internal services and listeners.
     */
    public final synchronized void start() {
        // On the first start the identifiers and announcement are checked before binding; later
        // starts only push options.
        if (this.currentInstance == null) {
            // If none, attempt to assemble it
            if (this.appIdentifier == null) {
                // Reads the manifest meta-data when no identifier was set in code.
                this.loadAppIdentifier();
            }

            // Checks the app identifier
            checkAppIdentifier(this.appIdentifier);
            // Checks the user identifier
            checkUserIdentifier(this.userIdentifier);
            // Checks the announcement
            checkAnnouncement(this.announcement);

            // Attempts to start the service by binding to it
            this.getService().bindToService();
        } else {
            this.startService();
        }
    }

    /**
     * Stops the Hype instance.
     */
    public final synchronized void stop() {
        this.getService().stopService();
    }

    //endregion

    //region Comms

    /**
     * Method to send a series of bytes to a remote instance.
     *
     * @param data An array of bytes containing the data to be sent.
     * @return The message created for the data.
     */
    public final synchronized Message send(byte[] data, Instance receiver, boolean reliable) {
        int messageId;
        MessageInfo msgInfo;
        Message message;

        // Check parameters
        if (receiver == null) {
            // Throws before a message identifier is used up.
            throw new RuntimeException("Unexpected null instance.");
        }

        // Increment message counter an generate identifier
        messageId = nextMessageIdentifier();

        // Creates message info
        msgInfo = new MessageInfo(messageId);

        // Creates message
        message = new Message(msgInfo, data);

        // Tests if the instance is known to Hype
        if (this.getKnownInstances().get(receiver.getStringIdentifier()) == null) {
            // It's not known. Notifies the observers of the error and return
            Error error = new Error(ErrorCode.NotConnected, "Could not send data.", "This instance is not known.",
                    "");

            // The single-thread pool is created on first need and reused.
            if (this.executor == null) {
                this.executor = Executors.newFixedThreadPool(1);
            }

            this.executor.execute(new FailedSendTask(this, msgInfo, receiver, error));

            return message;
        }

        // The result comes from the service; the local Message built above is only returned on
        // failure.
        return this.getService().sendData(message.getIdentifier(), data, receiver, reliable);
    }

    //endregion

    //region Accessors

    private HashMap getKnownInstances() {
        if (this.instances == null) {
            this.instances = new HashMap();
        }

        return this.instances;
    }

    //endregion

    //region Notifiers

    final void notifyMessageReceived(Message message, Instance sender) {
        // Every notifier posts to the shared dispatch executor, so observer callbacks run off the
        // caller's thread.
        GattServiceHelper.getDispatchExecutor().execute(new MessageReceivedTask(this, message, sender));
    }

    final void notifyMessageDelivered(Instance receiver, int messageIdentifier, float progress, boolean done) {
        GattServiceHelper.getDispatchExecutor().execute(new MessageDeliveredTask(this, messageIdentifier, receiver,
                progress, done));
    }

    final void notifyMessageFailedSending(MessageInfo messageInfo, Instance receiver, Error error) {
        GattServiceHelper.getDispatchExecutor().execute(new MessageFailedNotifier(this, messageInfo, receiver, error));
    }

    final void notifyInstanceFound(Instance instance) {
        // Ignores a repeat find, so observers hear of each instance once until it is lost.
        if (this.getKnownInstances().containsKey(instance.getStringIdentifier())) {
            return;
        }

        this.getKnownInstances().put(instance.getStringIdentifier(), instance);

        GattServiceHelper.getDispatchExecutor().execute(new InstanceFoundNotifier(this, instance));
    }

    final void notifyInstanceLost(Instance instance, Error error) {
        // Ignores the loss of an instance never reported found.
        if (!this.getKnownInstances().containsKey(instance.getStringIdentifier())) {
            return;
        }

        GattServiceHelper.getDispatchExecutor().execute(new InstanceLostNotifier(this, instance, error));

        // The entry is removed after the task is queued; the task holds the instance itself.
        this.getKnownInstances().remove(instance.getStringIdentifier());
    }

    final void notifyInstanceResolved(Instance instance) {
        GattServiceHelper.getDispatchExecutor().execute(new InstanceResolvedNotifier(this, instance));
    }

    final void notifyInstanceFailResolving(Instance instance, Error error) {
        GattServiceHelper.getDispatchExecutor().execute(new InstanceFailResolvingNotifier(this, instance, error));
    }

    final void notifyStart() {
        // Requires a context, so it throws if none was set.
        SessionInfo.getUuid(this.getContext());

        GattServiceHelper.getDispatchExecutor().execute(new StartNotifyTask(this));
    }

    final void notifyStop(Error error) {
        SessionInfo.getUuid(this.getContext());

        GattServiceHelper.getDispatchExecutor().execute(new StopNotifyTask(this, error));
    }

    final void notifyFailedStarting(Error error) {
        SessionInfo.getUuid(this.getContext());

        GattServiceHelper.getDispatchExecutor().execute(new FailedStartingTask(this, error));
    }

    /**
     * Asks state observers in order and returns the first non-null token, or null when none
     * supplies one.
     */
    final String requestAccessToken(int which) {
        // Iterates a copy so an observer may add or remove observers during the call.
        ArrayList<StateObserver> observers = new ArrayList<>(this.getStateObservers());

        for (StateObserver observer : observers) {
            final String token = observer.onHypeRequestAccessToken(which);

            if (token != null) {
                return token;
            }
        }

        return null;
    }

    //endregion

    //region Setters

    final void setCurrentInstance(Instance instance) {
        this.currentInstance = instance;
    }

    //endregion

    final void resume() {
        this.startService();
    }

    //region Observers

    final List getStateObservers() {
        // Observer lists are created lazily, so these getters never return null.
        if (this.stateObservers == null) {
            this.stateObservers = new ArrayList();
        }

        return this.stateObservers;
    }

    final List getMessageObservers() {
        if (this.messageObservers == null) {
            this.messageObservers = new ArrayList();
        }

        return this.messageObservers;
    }

    final List getNetworkObservers() {
        if (this.networkObservers == null) {
            this.networkObservers = new ArrayList();
        }

        return this.networkObservers;
    }

    /**
     * Built once with the identifiers and announcement held at first call; later setter calls do
     * not reach it.
     */
    private HypeServiceConnection getService() {
        if (this.service == null) {
            this.service = new HypeServiceConnection(this, this.getContext(), this.appIdentifier,
                    this.userIdentifier, this.announcement);
        }

        return this.service;
    }

    //endregion

    //region Helpers

    private void startService() {
        // The option is omitted for the all-transports mask 31.
        HashMap options = new HashMap();
        if (this.getTransportType() != 31) {
            options.put("HYPOptionTransportKey", this.getTransportType());
        }

        this.getService().setOptions(options, this.context);
    }

    /**
     * Loads the current application identifier.
     *
     * @throws RuntimeException An application identifier could not be found.
     */
    private void loadAppIdentifier() {
        try {
            String identifier;
            PackageManager pm = this.getContext().getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(this.getContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            // Manifest values made only of digits may be stored as integers, hence the fallback
            // read.
            identifier = bundle.getString("com.lantavel.hype.appIdentifier");
            if (identifier == null) {
                // The value was not stored as a string; read it as an integer (a missing key gives
                // null, which throws)
                identifier = Integer.toString((Integer) bundle.get("com.lantavel.hype.appIdentifier"));
            }

            // Lets make sure this value has at least 8 characters
            if (identifier.length() < 8) {
                // Left-pads with zeros to eight characters, e.g. 1234 becomes "00001234".
                int needed = 8 - identifier.length();
                for (int i = 0; i < needed; i += 1) {
                    identifier = "0".concat(identifier);
                }
            }

            this.setAppIdentifier(identifier);
        } catch (Exception ignored) {
            throw new RuntimeException("The App Identifier must be set before starting the Hype services.");
        }
    }


    /**
     * Checks that an user identifier is of the correct format.
     *
     * @throws RuntimeException The passedIdentifier is not of the correct format.
     */
    static private void checkUserIdentifier(final int passedIdentifier) {
        if (passedIdentifier == Hype.DefaultUserIdentifier) {
            return;
        }

        // Accepts 0 through 2147483647 as well as -1.
        if ((passedIdentifier >= 0) && (passedIdentifier <= MAX_USER_IDENTIFIER)) {
            return;
        }

        throw new RuntimeException(String.format("User identifiers are expected to be in range between 0 and %d.",
                MAX_USER_IDENTIFIER));
    }

    /**
     * Checks that an app identifier is of the correct format.
     *
     * @throws RuntimeException The passedIdentifier is not of the correct format.
     */
    private void checkAppIdentifier(final Object passedIdentifier) {
        // A null identifier throws NullPointerException here while building the message.
        if (!(passedIdentifier instanceof String)) {
            throw new RuntimeException(String.format("App identifiers are expected to be of String " +
                            "type. Found %s instead.",
                    passedIdentifier.getClass().getName()));
        }

        String identifier = (String) passedIdentifier;
        // Hex digits only, and exactly eight of them.
        if (!identifier.matches("^[0-9a-fA-F]+$")) {
            throw new RuntimeException(String.format("App identifiers are expected to be an " +
                    "hexadecimal string. Got invalid characters in '%s'.", identifier));
        }

        if (identifier.length() != 8) {
            throw new RuntimeException(String.format("App identifiers are expected to be an " +
                    "hexadecimal string of 8 characters. Got %d instead.", identifier.length()));
        }
    }

    /**
     * Checks that an announcement is valid.
     *
     * @throws RuntimeException The announcement is not a byte array of at most 255 bytes.
     */
    static private void checkAnnouncement(final Object passedAnnouncement) {
        // It is ok for the announcement to be none
        if (passedAnnouncement == null) {
            return;
        }

        if (!(passedAnnouncement instanceof byte[])) {
            throw new RuntimeException(String.format("Announcement is expected to be of byte array " +
                    "type. Found %s instead.", passedAnnouncement.getClass().getName()));
        }
        byte passedBytes[] = (byte[]) passedAnnouncement;

        // 0xFF is 255 bytes; an empty array passes.
        if (passedBytes.length > 0xFF) {
            throw new RuntimeException(String.format("Announcement is expected to be of at most " +
                    "255 bytes. Got %d instead.", passedBytes.length));
        }
    }

    /**
     * Calculates the next identifier to be assigned to a new message.
     *
     * @return A number representing the identifier of a message;
     */
    static int nextMessageIdentifier() {
        // Unsynchronized; ids cycle 1 to 65535, e.g. after 65535 the next id is 1, never 0.
        messageCounter++;

        if (messageCounter == 0x10000) {
            messageCounter = 1;
        }

        return messageCounter;
    }

    //endregion
}
