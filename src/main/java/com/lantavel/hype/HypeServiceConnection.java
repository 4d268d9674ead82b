package com.lantavel.hype;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lantavel.hype.drivers.GattServiceHelper;

import java.util.Map;

/**
 * Tracks binding to HypeService and either forwards calls to the service or, until it is bound,
 * records or rejects them.
 */
final class HypeServiceConnection implements ServiceConnection
{

    //	MEMBERS

    private String appIdentifier;
    private long userIdentifier;
    private byte[] announcement;

    private HypeCore core;
    private Context context;
    private HypeService service;
    private Map options;

    /**
     * Set when options arrive before binding; cleared when the service disconnects.
     */
    private boolean pending;
    /**
     * True only between onServiceConnected and onServiceDisconnected; guards every use of service.
     */
    private boolean bound;

    //	INITIALIZATION

    public HypeServiceConnection(HypeCore core, Context context, String appIdentifier, long userIdentifier, byte[] announcement)
    {
        this.pending = false;
        this.bound = false;

        // Define the members
        this.core = core;
        this.context = context;
        this.appIdentifier = appIdentifier;
        this.userIdentifier = userIdentifier;
        this.announcement = announcement;
    }

    //	ACCESSORS

    final HypeCore getCore()
    {
        // Throws rather than returning null, so every later bridge call can rely on a non-null
        // core.
        if (this.core == null) {
            throw new RuntimeException("Hype value null");
        }
        return this.core;
    }

    //	OPERATIONS

    public final void bindToService()
    {
        // Binding alone ties the service's life to this connection; startService also keeps it
        // running after an unbind.
        Intent intent = new Intent(this.context, HypeService.class);
        this.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        this.context.startService(intent);
    }

    public final State getState()
    {
        // Before binding, service is null, so Idle is reported instead of asking the service.
        return this.bound ? this.service.getState() : State.Idle;
    }

    public final void setOptions(Map options, Context context)
    {
        // Options are stored even when unbound, so they remain available once the service
        // connects.
        this.options = options;
        if (this.bound) {
            this.service.initDriver(options, context);
        } else {
            this.pending = true;
        }
    }

    public final void stopService()
    {
        if (this.bound) {
            // When bound this stops the drivers; when unbound it only clears the pending flag.
            this.service.stopDriver();
        } else {
            this.pending = false;
        }
    }

    public final Message sendData(int messageId, byte[] data, Instance instance, boolean reliable)
    {
        // When unbound, a Message is still returned, but its failure is reported asynchronously on
        // the callback executor.
        if (this.bound) {
            return HypeService.sendMessage(messageId, data, instance, reliable);
        } else {
            // Prepare the message info
            MessageInfo info = new MessageInfo(messageId);
            Message message = new Message(info, data);

            // Create an error
            Error error = new Error(ErrorCode.Unknown, "Impossible send data, service not bounded",
                    "", "");

            // Notify failure
            // Posting to the executor instead of notifying inline means the caller receives the
            // Message before the failure callback fires.
            GattServiceHelper.getCallbackExecutor().execute(new MessageFailedTask(this, info, instance, error));

            // Done.
            return message;
        }
    }

    //	SERVICE CONNECTION

    public final void onServiceConnected(ComponentName name, IBinder iService)
    {
        // Get the service
        HypeServiceBinder binder = (HypeServiceBinder)iService;
        // The cast holds only for a binder returned by HypeService in this process.
        this.service = binder.service;

        // The service needs a core.
        this.service.setCore(getCore());

        // We are bound.
        this.bound = true;

        // Init it
        if (this.appIdentifier == null) {
            throw new RuntimeException("AppIdentifier is null");
        }
        HypeService.createInstance(this.appIdentifier, this.userIdentifier, this.announcement);
    }

    public final void onServiceDisconnected(ComponentName name)
    {
        // We are now disconnected (bound -> false)
        this.bound = false;

        // Nothing is pending
        this.pending = false;
    }

}
