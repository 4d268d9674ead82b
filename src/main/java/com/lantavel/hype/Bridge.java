/*
 * Connects the Java transport layer to the native library and is shared as one object. Connector
 * and stream events arrive through the delegate interfaces. Each is wrapped in a task object built
 * with this bridge and queued on the event executor. Calls coming back from native code do one of
 * two things: they queue notifier tasks on the callback executor, or they act at once on a
 * provider found by its identifier. Shared state is the provider map, the instance map, a weakly
 * held observer and an Android context. setDelegate must run before requestMessageNumber or
 * requestAccessToken, and setContext must run before the certificate methods.
 */
package com.lantavel.hype;

import android.content.Context;
import android.util.Pair;

import com.lantavel.hype.drivers.ConnectorDelegate;
import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.DataAvailableListener;
import com.lantavel.hype.drivers.GattServiceHelper;
import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.SpaceAvailableListener;
import com.lantavel.hype.drivers.Stream;
import com.lantavel.hype.drivers.StreamListener;
import com.lantavel.hype.http.HttpPostTask;
import com.lantavel.hype.http.HttpResponse;
import com.lantavel.hype.core.FeatureFlags;
import com.lantavel.hype.core.SessionInfo;
import com.lantavel.hype.storage.SharedPreferencesStorage;
import com.lantavel.hype.storage.StorageHolder;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* package */ class Bridge implements ConnectorDelegate, DataAvailableListener, SpaceAvailableListener, StreamListener {

    private static String hypeLibrary;
    /**
     * Created lazily by getInstance; HypeService registers itself on this object as delegate from
     * its constructor.
     */
    private static Bridge instance;

    /**
     * Keyed by Provider.getIdentifier(); the id parameters of connectorConnect and the stream
     * methods are looked up here, so they must be such identifiers.
     */
    private Map<String, Provider> providers;
    /**
     * Keyed by the upper-case hex form of an instance identifier, the same form findInstance
     * builds for its lookup.
     */
    private HashMap instances;

    /**
     * Held weakly, so the bridge does not keep the observer alive; getDelegate returns null once
     * the observer has been collected.
     */
    private WeakReference<HypeEventObserver> delegate;
    /**
     * Passed to the shared-preferences storage on every certificate call; it stays null until
     * setContext runs.
     */
    private Context context;

    static {
        // Loading happens in the static initialiser, so the library is in place before any native
        // method of this class can be invoked; System.loadLibrary throws UnsatisfiedLinkError if
        // it cannot be found.
        hypeLibrary = "hype";
        System.loadLibrary(hypeLibrary);
    }

    /**
     * Creates the bridge on the first call and returns that same object on every later call.
     */
    public static Bridge getInstance() {
        if (instance == null) {
            instance = new Bridge();
        }
        return instance;
    }

    public void setContext(Context ctx) {
        this.context = ctx;
    }

    public void setDelegate(HypeEventObserver delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    /**
     * Throws NullPointerException if setDelegate was never called, because the reference itself is
     * then null.
     */
    final HypeEventObserver getDelegate() {
        return delegate.get();
    }

    /**
     * Created on first use, so callers never receive a null map.
     */
    final Map<String, Provider> getProviders() {
        if (this.providers == null) {
            this.providers = new HashMap<String, Provider>();
        }
        return this.providers;
    }

    final HashMap getInstances() {
        if (this.instances == null) {
            this.instances = new HashMap<String, Instance>();
        }
        return this.instances;
    }

    /**
     * Returns at once; the creation work runs later on the event executor through
     * CreateNativeTask.
     */
    public void create(final String appId, final long userId, final byte[] announcement) {
        GattServiceHelper.getEventExecutor().execute(new CreateNativeTask(this, appId, userId, announcement));
    }

    public native void createNative(final String appId, final long userId, final byte[] announcement);

    public void addProvider(Provider p) {
        // A second provider with an identifier already in the map is rejected before any wiring,
        // so the first one stays registered and untouched.
        Provider provider = getProviders().get(p.getIdentifier());
        if (provider != null)
            throw new RuntimeException("Bridging provider with duplicate identifier");

        // The map entry exists before the found notifier is queued, so lookups by this identifier
        // made after that point succeed.
        getProviders().put(p.getIdentifier(), p);
        // The bridge becomes delegate of the connector and, through both setDelegate and
        // setStreamDelegate, of both reliable streams, so their events reach the overrides below;
        // the unreliable streams are not wired here.
        p.getConnector().setDelegate(this);
        p.getTransport().getReliable().getInputStream().setDelegate(this);
        p.getTransport().getReliable().getInputStream().setStreamDelegate(this);
        p.getTransport().getReliable().getOutputStream().setDelegate(this);
        p.getTransport().getReliable().getOutputStream().setStreamDelegate(this);

        FeatureFlags flags = FeatureFlags.getInstance();
        SessionInfo data = new SessionInfo("+|provider", TransportType.getShortDescription(p.getTransportType()), 1);

        // ProviderFoundNotifier receives the provider object itself rather than its identifier.
        GattServiceHelper.getEventExecutor().execute(new ProviderFoundNotifier(this, p));
    }

    public native void foundProvider(Provider provider);

    public void removeProvider(final Provider p, Error e) {
        // Unknown providers are ignored, so a second removal of the same provider does nothing.
        Provider provider = getProviders().get(p.getIdentifier());
        if (provider == null) {
            return;
        }

        FeatureFlags flags = FeatureFlags.getInstance();
        SessionInfo data = new SessionInfo("-|provider", TransportType.getShortDescription(p.getTransportType()), 1);

        // The lost notifier is queued before the map entry is dropped and is given the provider
        // object and error directly.
        GattServiceHelper.getEventExecutor().execute(new ProviderLostNotifier(this, p, e));
        getProviders().remove(p.getIdentifier());
    }

    public native void lostProvider(final Provider provider, Error e);

    /**
     * The returned Message is built from the caller's identifier and data before anything is sent;
     * progress and failure come back later through messageSent, messageDelivered and
     * messageFailedSending.
     */
    public Message send(final int identifier, final byte[] data, final Instance instance, final boolean reliableDelivery) {
        Message message = new Message(new MessageInfo(identifier), data);
        GattServiceHelper.getEventExecutor().execute(new DataSendTask(this, identifier, data, instance, reliableDelivery));
        return message;
    }

    public native void sendData(final int identifier, final byte[] data, final byte[] instance, final boolean reliableDelivery);

    /**
     * Java and native overloads share the name resolve: this one takes an Instance and queues
     * ResolveTask, while the native one takes raw identifier bytes.
     */
    public void resolve(final Instance instance) {
        GattServiceHelper.getEventExecutor().execute(new ResolveTask(this, instance));
    }

    public native void resolve(final byte[] identifier);

    @Override
    public void connected(Connector src) {
        // Connector callbacks are handed to the event executor instead of being handled inline;
        // the same pattern holds for every connector and stream callback below.
        GattServiceHelper.getEventExecutor().execute(new ConnectedTask(this, src));
    }

    public native void connected(String identifier);

    @Override
    public void disconnected(final Connector src, Error e) {
        GattServiceHelper.getEventExecutor().execute(new DisconnectedNotifier(this, src, e));
    }

    public native void disconnected(String identifier, Error e);

    @Override
    public void failedConnecting(Connector src, Error e) {
        GattServiceHelper.getEventExecutor().execute(new FailedConnectingNotifier(this, src, e));
    }

    public native void failedConnecting(String identifier, Error e);

    public void failedDisconnecting(final Connector src, Error e) {
        GattServiceHelper.getEventExecutor().execute(new FailedDisconnectingNotifier(this, src, e));
    }

    public native void failedDisconnecting(String identifier, Error e);

    @Override
    public void changedState(final Connector src) {
        GattServiceHelper.getEventExecutor().execute(new ChangedStateNotifier(this, src));
    }

    public native void changedState(String identifier, int state);

    /**
     * One Java callback serves every stream, while the native side offers separate reliable and
     * unreliable entry points.
     */
    @Override
    public void hasDataAvailable(Stream src) {
        GattServiceHelper.getEventExecutor().execute(new HasDataAvailableNotifier(this, src));
    }

    public native void reliableHasDataAvailable(String identifier);

    public native void unreliableHasDataAvailable(String identifier);

    @Override
    public void hasSpaceAvailable(Stream src) {
        GattServiceHelper.getEventExecutor().execute(new HasSpaceAvailableNotifier(this, src));
    }

    public native void reliableHasSpaceAvailable(String identifier);

    public native void unreliableHasSpaceAvailable(String identifier);

    @Override
    public void opened(Stream src) {
        // Stream lifecycle events each have four native variants, split by reliable or unreliable
        // and by input or output.
        GattServiceHelper.getEventExecutor().execute(new StreamOpenedNotifier(this, src));
    }

    public native void reliableInputStreamOpened(String connectorId);

    public native void unreliableInputStreamOpened(String connectorId);

    public native void reliableOutputStreamOpened(String connectorId);

    public native void unreliableOutputStreamOpened(String connectorId);

    @Override
    public void closed(final Stream src, Error e) {
        GattServiceHelper.getEventExecutor().execute(new StreamClosedNotifier(this, src, e));
    }

    public native void reliableInputStreamClosed(String connectorId, Error e);

    public native void unreliableInputStreamClosed(String connectorId, Error e);

    public native void reliableOutputStreamClosed(String connectorId, Error e);

    public native void unreliableOutputStreamClosed(String connectorId, Error e);

    @Override
    public void failedOpening(final Stream src, Error e) {
        GattServiceHelper.getEventExecutor().execute(new StreamFailOpeningNotifier(this, src, e));
    }

    public native void reliableInputStreamFailOpening(String connectorId, Error e);

    public native void unreliableInputStreamFailOpening(String connectorId, Error e);

    public native void reliableOutputStreamFailOpening(String connectorId, Error e);

    public native void unreliableOutputStreamFailOpening(String connectorId, Error e);

    @Override
    public void changedState(final Stream src) {
        // Stream overload of changedState, queued through StreamChangedStateNotifier rather than
        // the connector notifier used above.
        GattServiceHelper.getEventExecutor().execute(new StreamChangedStateNotifier(this, src));
    }

    public native void reliableInputStreamChangedState(String connectorId, int state);

    public native void unreliableInputStreamChangedState(String connectorId, int state);

    public native void reliableOutputStreamChangedState(String connectorId, int state);

    public native void unreliableOutputStreamChangedState(String connectorId, int state);

    // Native code is calling the following functions

    public void instanceFound(final byte[] identifier, final byte[] announcement, final boolean resolved) {
        // Calls from native code go to the callback executor, a different executor from the event
        // executor used for Java-to-native events.
        GattServiceHelper.getCallbackExecutor().execute(new InstanceCreatedNotifier(this, identifier, announcement, resolved));
    }

    public void instanceLost(final byte[] identifier, Error e) {
        GattServiceHelper.getCallbackExecutor().execute(new InstanceRemovedNotifier(this, identifier, e));
    }

    public void domesticInstanceSet(final byte[] identifier, final byte[] announcement) {
        // Queued on the callback executor ahead of started(), so the host instance is set before
        // the start is reported.
        GattServiceHelper.getCallbackExecutor().execute(new DomesticInstanceSetNotifier(this, identifier, announcement));
    }

    public void messageReceived(final byte[] identifier, final byte[] data, final int mid) {
        // The notifier takes mid before data, the reverse of this method's parameter order.
        GattServiceHelper.getCallbackExecutor().execute(new MessageReceivedNotifier(this, identifier, mid, data));
    }

    public void messageSent(final byte[] identifier, final int mid, final float percentage, final boolean completed) {
        // percentage and completed are passed through unchanged; messageDelivered forwards the
        // same shape.
        GattServiceHelper.getCallbackExecutor().execute(new MessageSentNotifier(this, identifier, mid, percentage, completed));
    }

    public void messageDelivered(final byte[] identifier, final int mid, final float percentage, boolean completed) {
        GattServiceHelper.getCallbackExecutor().execute(new MessageDeliveredNotifier(this, identifier, mid, percentage, completed));
    }

    public void messageFailedSending(final byte[] identifier, final int mid, Error e) {
        GattServiceHelper.getCallbackExecutor().execute(new MessageErrorNotifier(this, identifier, mid, e));
    }

    public void instanceResolved(final byte[] identifier, final byte[] announcement) {
        GattServiceHelper.getCallbackExecutor().execute(new InstanceAddedNotifier(this, identifier, announcement));
    }

    public void instanceFailResolving(final byte[] identifier, Error e) {
        GattServiceHelper.getCallbackExecutor().execute(new InstanceFailedNotifier(this, identifier, e));
    }

    public void started() {
        GattServiceHelper.getCallbackExecutor().execute(new DelegateStartedNotifier(this));
    }

    public void failStarting(Error e) {
        GattServiceHelper.getCallbackExecutor().execute(new FailStartingNotifier(this, e));
    }

    public int requestMessageNumber() {
        // Answered synchronously on the calling thread instead of being queued, because the caller
        // needs the number as a return value; a live delegate is required.
        return this.getDelegate().requestMessageNumber();
    }

    public String requestAccessToken(int code) {
        // Also synchronous; the code is handed to the delegate untouched.
        return this.getDelegate().requestAccessToken(code);
    }

    public void connectorConnect(String identifier, Map options) {
        // The identifier must name a registered provider; the options map reaches the connector as
        // is.
        Provider provider = getProviders().get(identifier);
        Connector connector = provider.getConnector();
        connector.connect(options);
    }

    public void connectorDisconnect(String identifier) {
        Provider provider = getProviders().get(identifier);
        Connector connector = provider.getConnector();
        connector.disconnect();
    }

    public void reliableInputStreamOpen(String id, Map options) {
        // The stream methods reach only the reliable pair of a provider's transport, looked up by
        // the same provider identifier.
        Provider provider = this.getProviders().get(id);
        provider.getTransport().getReliable().getInputStream().open(options);
    }

    public void reliableInputStreamClose(String id) {
        Provider provider = this.getProviders().get(id);
        provider.getTransport().getReliable().getInputStream().close();
    }

    public void reliableOutputStreamOpen(String id, Map options) {
        Provider provider = this.getProviders().get(id);
        provider.getTransport().getReliable().getOutputStream().open(options);
    }

    public void reliableOutputStreamClose(String id) {
        Provider provider = this.getProviders().get(id);
        provider.getTransport().getReliable().getOutputStream().close();
    }

    public byte[] reliableInputStreamRead(String id, int length, Error outError) {
        Provider provider = this.getProviders().get(id);
        // An unknown id yields an empty array and leaves outError untouched; otherwise outError is
        // passed to the stream's read together with the requested length.
        if (provider == null) {
            return new byte[0];
        }
        return provider.getTransport().getReliable().getInputStream().read(length, outError);
    }

    public int reliableOutputStreamWrite(String id, byte[] data, Error outError) {
        Provider provider = this.getProviders().get(id);
        // An unknown id reports zero bytes written.
        if (provider == null) {
            new Error(ErrorCode.StreamNotOpen, "Problem with stream", "", "");
            return 0;
        }
        return provider.getTransport().getReliable().getOutputStream().write(data, outError);
    }

    public void metrics(String event, String path, String value) {

    }

    /**
     * Blocks the caller until the POST task finishes and returns its response; any exception on
     * the way, such as a malformed URL, a cast failure or a failed or interrupted wait, yields
     * null.
     */
    public HttpResponse httpPost(String url, List headers, byte[] data) {
        HttpResponse result = null;
        try {
            URL urlObj = new URL(url);
            // Headers arrive as byte-array pairs and are decoded as UTF-8 into string pairs; for
            // example, a pair holding the bytes of "Accept" and "text/plain" becomes
            // Pair("Accept", "text/plain").
            List nativeHeaders = new ArrayList<Pair<String, String>>();
            for (int i = 0; i < headers.size(); i++) {
                nativeHeaders.add(new Pair<String, String>(new String(((Pair<byte[], byte[]>) headers.get(i)).first, "UTF-8"),
                        new String(((Pair<byte[], byte[]>) headers.get(i)).second, "UTF-8")));
            }
            HttpPostTask task = new HttpPostTask(urlObj, nativeHeaders, data);
            // get() waits for the task's result, which is then cast to HttpResponse.
            result = (HttpResponse) task.execute().get();
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    public boolean setPersistenceCertificate(String userId, byte[] certificate) {
        // The shared storage must be a SharedPreferencesStorage, and the context is re-applied on
        // each call; the certificate is stored under the user id as key, and the returned flag is
        // the storage's own result.
        SharedPreferencesStorage storage = (SharedPreferencesStorage) StorageHolder.instance.storage;
        storage.setContext(context);
        return storage.putBytes(userId, certificate);
    }

    public boolean removePersistenceCertificate(String userId) {
        // Same storage and context handling as above; removes the entry kept under this user id.
        SharedPreferencesStorage storage = (SharedPreferencesStorage) StorageHolder.instance.storage;
        storage.setContext(context);
        return storage.remove(userId);
    }

    public byte[] getPersistenceCertificate(String userId) {
        // Same storage and context handling as above; returns what the storage holds under this
        // user id.
        SharedPreferencesStorage storage = (SharedPreferencesStorage) StorageHolder.instance.storage;
        storage.setContext(context);
        return storage.getBytes(userId);
    }

    final Instance findInstance(byte[] instance) {
        // Builds the upper-case hex key that Instance.getStringIdentifier also produces;
        // HashMap.get gives null when no instance is stored under it.
        return (Instance) getInstances().get(HexUtils.toHex(instance).toUpperCase());
    }
}
