/*
 * Android service that ties the engine together. It registers itself as the Bridge's observer,
 * owns a lazily created driver manager, and relays driver and instance events to the HypeCore
 * given through setCore. Providers reported by the driver are added to or removed from the Bridge.
 * Instance, message and state events go to the core, a few of them through tasks on the dispatch
 * executor. The static helpers pass creation, sending and resolving straight to the Bridge
 * singleton. setCore must run before any callback arrives, and initDriver should be the first call
 * that touches the driver manager.
 */
package com.lantavel.hype;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lantavel.hype.drivers.DriverManager;
import com.lantavel.hype.drivers.DriverStateDelegate;
import com.lantavel.hype.drivers.Driver;
import com.lantavel.hype.drivers.GattServiceHelper;
import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.ProviderDelegate;

import java.util.Map;
import java.util.UUID;

public class HypeService extends Service implements HypeEventObserver, ProviderDelegate, DriverStateDelegate {

    private IBinder binder;
    private HypeCore core;
    private DriverManager driverManager;

    private Instance hostInstance;
    private Context hostContext;

    public HypeService() {
        binder = new HypeServiceBinder(this);
        // The Bridge keeps its delegate only weakly, so this registration holds only while the
        // service object itself stays referenced.
        Bridge.getInstance().setDelegate(this);
    }

    /**
     * Created once, with a random UUID and whatever hostContext holds at that moment; a manager
     * created by getState, stopDriver or onTaskRemoved before initDriver keeps a null context,
     * because later calls never rebuild it.
     */
    private DriverManager getOrCreateDriver() {
        if (driverManager == null) {
            String id = UUID.randomUUID().toString();
            driverManager = new DriverManager(id, this, this, hostContext);
        }
        return driverManager;
    }

    @Override
    public Context getApplicationContext() {
        return super.getApplicationContext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // When the app's task is removed, the driver manager is disposed and the service then
        // stops itself.
        getOrCreateDriver().dispose();
        stopSelf();
    }

    // -------------------------------------------------
    // Service specific external interaction
    // -------------------------------------------------

    public final void setCore(HypeCore core) {
        this.core = core;
    }

    public final State getState() {
        // Converts the driver state to the public State by constant name, so both enums must share
        // names or valueOf throws IllegalArgumentException.
        return State.valueOf(getOrCreateDriver().getState().name());
    }

    public final void initDriver(Map configuration, Context ctx) {
        // Only the first context supplied is kept, and it reaches the driver manager only if the
        // manager has not been built yet.
        if (hostContext == null) {
            hostContext = ctx;
        }
        getOrCreateDriver().start(configuration);
    }

    public final void stopDriver() {
        getOrCreateDriver().stop();
    }

    public static void createInstance(final String appId, final long userId, final byte[] announcement) {
        Bridge.getInstance().create(appId, userId, announcement);
    }

    public static Message sendMessage(final int identifier, final byte[] data, final Instance instance, final boolean reliableDelivery) {
        return Bridge.getInstance().send(identifier, data, instance, reliableDelivery);
    }

    public static void resolveInstance(final Instance instance) {
        Bridge.getInstance().resolve(instance);
    }

    // -------------------------------------------------
    // Driver and instance callbacks
    // -------------------------------------------------

    @Override
    public final void onStarted(Driver driver) {
        core.notifyStart();
    }

    @Override
    public final void onStopped(Driver driver, Error error) {
        core.notifyStop(error);
    }

    @Override
    public final void onFailedStarting(Driver driver, Error error) {
        core.notifyFailedStarting(error);
    }

    @Override
    public final void onProviderFound(Driver driver, Provider provider) {
        // Provider lifecycle goes to the Bridge rather than to the core.
        Bridge.getInstance().addProvider(provider);
    }

    @Override
    public final void onProviderFailed(Driver driver, Provider provider, Error error) {
        Bridge.getInstance().removeProvider(provider, error);
    }

    @Override
    public final void onAdapterReady(Driver driver) {
        // Readiness, state changes and message-sent progress are queued on the dispatch executor;
        // the other callbacks call the core on the current thread.
        GattServiceHelper.getDispatchExecutor().execute(new ReadyNotifyTask(this.core));
    }

    @Override
    public final void onStateChanged(Driver driver) {
        GattServiceHelper.getDispatchExecutor().execute(new StateChangeNotifyTask(this.core));
    }

    @Override
    public final void onPermissionRequired(Driver driver, String permission) {
    }

    @Override
    public final void onInstanceFound(Instance instance) {
        core.notifyInstanceFound(instance);
    }

    @Override
    public final void onInstanceLost(Instance instance, Error error) {
        core.notifyInstanceLost(instance, error);
    }

    @Override
    public final void onInstanceResolved(Instance instance) {
        core.notifyInstanceResolved(instance);
    }

    @Override
    public final void onInstanceFailResolving(Instance instance, Error error) {
        core.notifyInstanceFailResolving(instance, error);
    }

    @Override
    public final void onStart() {
        core.resume();
    }

    @Override
    public final void onFailStarting(Error error) {
        // The core is stopped first, so the failure is reported after the stop.
        core.stop();
        core.notifyFailedStarting(error);
    }

    @Override
    public final void onMessageReceived(Message message, Instance instance) {
        core.notifyMessageReceived(message, instance);
    }

    @Override
    public final void onMessageSent(Instance instance, int identifier, float sent, boolean completed) {
        GattServiceHelper.getDispatchExecutor().execute(new MessageSentTask(this.core, identifier, instance, sent, completed));
    }

    @Override
    public final void onMessageFailedSending(Instance instance, int identifier, Error error) {
        core.notifyMessageFailedSending(new MessageInfo(identifier), instance, error);
    }

    @Override
    public final void onMessageDelivered(Instance instance, int identifier, float delivered, boolean completed) {
        core.notifyMessageDelivered(instance, identifier, delivered, completed);
    }

    @Override
    public final int requestMessageNumber() {
        HypeCore.getInstance();
        return HypeCore.nextMessageIdentifier();
    }

    @Override
    public final void onDomesticInstanceSet(Instance instance) {
        // Kept here and also pushed to the core as its current instance.
        this.hostInstance = instance;
        core.setCurrentInstance(instance);
    }

    @Override
    public final String requestAccessToken(int which) {
        return HypeCore.getInstance().requestAccessToken(which);
    }
}
