/*
 * Runs the peripheral side of a BLE link: it opens a GATT server, adds the profile's service, and
 * turns remote reads, writes and descriptor writes into per-device provider streams. Writes to the
 * write characteristic feed a provider's GattInputStream. Outgoing data leaves as notifications,
 * one at a time, guarded by a shared stream-free flag. The sent, failed and disconnect callbacks
 * release that flag, and every provider's output stream is then told it may send again. Adding the
 * service is serialized by a busy flag that AddServiceTask takes and the added or add-failed
 * callbacks release, and negotiated MTUs are kept per device address to cap notification size.
 */
package com.lantavel.hype.drivers.bluetooth.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.GattServiceHelper;
import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.ble.GattInputStream;
import com.lantavel.hype.drivers.ble.GattOutputStream;
import com.lantavel.hype.drivers.ble.GattProfile;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final public class GattServerDriver implements GattServerEvents , GattServerListener{

    private BluetoothManager manager;
    private BluetoothGattServer server;
    private BluetoothGattServerCallback callback;
    private GattDeviceRegistry registry;
    /**
     * Package-private so AddServiceTask can read the service to add; startService and stopService
     * return false while this or its service is null.
     */
    GattProfile profile;
    /**
     * Payload cap in bytes for a device with no stored MTU, either because none was negotiated or
     * because it was cleared on disconnect.
     */
    private final int defaultMtu = 20;
    /**
     * Subtracted from each negotiated MTU to get the bytes a notification can carry; an MTU of 185
     * is stored as 182.
     */
    private final int attHeaderSize = 3;
    /**
     * Set by the service-added callback, cleared by a failed add or by a successful removal in
     * stopService.
     */
    private boolean serviceReady;
    /**
     * Weak, so the driver does not keep the listener alive; getListener returns null if none was
     * set or it has been collected.
     */
    private WeakReference listenerRef;
    private Handler mainHandler;
    /**
     * Maps a device address string to its usable notification payload size, already reduced by the
     * header size.
     */
    private HashMap mtuByAddress;
    /**
     * True from acquireLock until the added or add-failed callback runs; AddServiceTask holds it
     * across the asynchronous addService call, so a second add waits until the first is reported.
     */
    private boolean busy = false;
    /**
     * False while a notification is outstanding; notifyCharacteristic claims it whichever device
     * it targets, so only one notification is in flight across all devices.
     */
    private boolean streamFree = true;
    private Context context;

    public GattServerDriver(final GattProfile profile , final BluetoothManager manager , final Context context){
        this.profile = profile;
        this.manager = manager;
        this.context = context;
    }


    GattSessionListener getListener() {
        if (this.listenerRef == null) {
            return null;
        }
        return (GattSessionListener)this.listenerRef.get();
    }

    public void setListener(GattSessionListener listener) {
        this.listenerRef = new WeakReference(listener);
    }


    private HashMap getMtuMap() {
        if (mtuByAddress == null) {
            mtuByAddress = new HashMap();
        }
        return mtuByAddress;
    }


    public boolean isServiceReady() {
            return serviceReady;
    }


    /**
     * Waits in a loop so that a waiter woken alongside another, or spuriously, re-checks busy
     * before taking it.
     */
    public synchronized void acquireLock() throws InterruptedException{
        while(busy) {
            wait();
        }
        busy = true;
    }

    private synchronized void releaseLock() {
        busy = false;
        // Wakes a single waiter, which then re-checks busy itself before proceeding.
        notify();
    }


    BluetoothGattServer getServer() {
        if (server == null) {
                // Opened lazily with this driver's callback, so any method that calls getServer
                // may be the one that opens the server.
                server = manager.openGattServer(context,getServerCallback());
        }
        return server;
    }

    private BluetoothGattServerCallback getServerCallback() {
        if (callback == null) {
            callback = new GattServerCallback();
            // Set the callback
            ((GattServerCallback)callback).setCallback(this);
        }
        return callback;
    }

    private GattDeviceRegistry getRegistry() {
        if (registry == null) {
            this.registry = new GattDeviceRegistry();
        }
        return this.registry;
    }


    public synchronized boolean isStreamFree(){
        return streamFree;
    }


    private synchronized void setStreamFree(boolean streamFree){
        this.streamFree = streamFree;
        // When freed, one NotifyTask per registered provider is queued on the shared single-thread
        // BLE executor, so each output stream learns it may send; the tasks run in order, off the
        // caller's thread.
        if(this.streamFree){
            Collection<Provider> collection = this.getRegistry().getProviders();
            Iterator<Provider> iterator = collection.iterator();
            while (iterator.hasNext()) {
                Provider provider = iterator.next();
                GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new NotifyTask(this , provider));
            }
        }
    }



    /**
     * Only queues AddServiceTask; true means the add was scheduled, and the outcome arrives later
     * through onServiceAdded or onServiceAddFailed.
     */
    public boolean startService() {
            if (profile == null) {
                return false;
            }
            if (profile.getService() == null) {
                return false;
            }
            GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new AddServiceTask(this));
            return true;
    }

    public boolean stopService() {
        if (profile == null) {
            return false;
        }
        if (profile.getService() == null) {
            return false;
        }
        // serviceReady is left unchanged when removal fails.
        boolean wasRemoved = getServer().removeService(profile.getService());
        if (wasRemoved) {
            serviceReady = false;
        }
        return wasRemoved;
    }

    public BluetoothGattService getService(UUID uuid) {
        return getServer().getService(uuid);
    }

    /**
     * Any failure to answer, whether a null device, a false return or a NullPointerException from
     * the server, is passed to onExecuteAborted, which drops the connection only when the device
     * has no provider.
     */
    private void sendResponse(BluetoothDevice device , int requestId , int status , int offset , byte[] value){
        boolean sent = false;
        if(device != null){
            try{
                sent = getServer().sendResponse(device, requestId, status, offset, value);
            }catch (NullPointerException e){
                sent = false;
            }
        }
        if (!sent) {
            // A failed response is handled like an aborted write
            this.onExecuteAborted(device);
        }
    }



    /**
     * Sends at most one MTU-sized chunk of toSent and returns how many bytes went out, or 0 when
     * nothing was sent. With no stored MTU, 50 bytes sends the first 20 and returns 20. After a
     * nonzero return the stream stays claimed until onNotificationSent, onNotificationFailed or
     * onDeviceDisconnected frees it.
     */
    public int notifyCharacteristic(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean fireAndForget, byte[] toSent){

        // These checks run before the stream is claimed, so their early returns leave the flag as
        // it was.
        if(device ==  null || getProvider(device) == null|| characteristic == null || toSent == null || characteristic.getService() == null || characteristic.getUuid() == null || characteristic.getService().getUuid() ==null)
            return 0;

        // Checked and claimed under one lock, so two senders cannot both take the free stream.
        // Claimed before the checks below, so every path that returns 0 must set the stream free
        // again, or all sends stall.
        synchronized (this) {
            if(! this.isStreamFree())
                return 0;
            setStreamFree(false);
        }

        // Falls back to defaultMtu when onMtuChanged has stored no size for this address.
        Integer storedMtu = (Integer)this.getMtuMap().get(device.getAddress());
        int mtu = defaultMtu;
        if (storedMtu != null) {
            mtu = storedMtu.intValue();
        }
        byte[] buffer = toSent;
        // Only the first mtu bytes are sent; the remainder is not sent by this call.
        if (toSent.length > mtu) {
            buffer = Arrays.copyOfRange(toSent, 0, mtu);
        }

        int conState = manager.getConnectionState(device, BluetoothProfile.GATT_SERVER);
        // Sending continues only for a connected device or an unrecognized state; each other state
        // frees the stream and reports 0.
        switch (conState) {
            case BluetoothProfile.STATE_CONNECTED:
                break;
            case BluetoothProfile.STATE_CONNECTING:
                this.setStreamFree(true);
                return 0;
            case BluetoothProfile.STATE_DISCONNECTING:
                this.setStreamFree(true);
                return 0;
            case BluetoothProfile.STATE_DISCONNECTED:
                this.setStreamFree(true);
                return 0;
            default:
                break;
        }

        if (!characteristic.setValue(buffer)) {
            this.setStreamFree(true);
            return 0;
        }


        boolean notify = false;

        try {
            // A true third argument asks the platform for a confirmed indication rather than a
            // plain notification.
            notify = this.getServer().notifyCharacteristicChanged(device, characteristic, true);
        } catch (NullPointerException npe) {
            Provider p = getProvider(device);
            BluetoothGattService service = characteristic.getService();
            UUID characteristicUuid = characteristic.getUuid();
            UUID serviceUuid = characteristic.getService().getUuid();


            if (device == null) {
                device = null;
            } else if (p == null) {
                p = null;
            } else if (characteristic == null) {
                characteristic = null;
            } else if (buffer == null) {
                buffer = null;
            } else if (service == null) {
                service = null;
            } else if (characteristicUuid == null) {
                characteristicUuid = null;
            } else if (serviceUuid == null) {
                serviceUuid = null;
            }
        }

        // A successful send returns the chunk length and keeps the stream claimed; a refused one
        // frees it at once.
        if (notify) {
            return buffer.length;
        }else{
            this.setStreamFree(true);
            return 0;
        }
    }


    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        // The device is not registered here; registration happens when it writes the control
        // descriptor.
        getProvider(device);
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device, Error error) {
        // Freed first, so a notification in flight to this device cannot leave every other device
        // waiting.
        setStreamFree(true);
        if(mainHandler == null){
            mainHandler = new Handler(context.getMainLooper());
        }
        // cancelConnection is posted to the main looper instead of being called on the callback's
        // thread.
        mainHandler.post(new DisconnectTask(this , device));


        // Dropping the entry means a reconnect starts from defaultMtu until a new MTU is
        // negotiated.
        if (device != null && device.getAddress() != null) {
            getMtuMap().remove(device.getAddress());
        }

        Provider p = this.getProvider(device);
        if(p == null){
            return;
        }

        ((GattInputStream)p.getTransport().getReliable().getInputStream()).invalidate(error);
        ((GattOutputStream)p.getTransport().getReliable().getOutputStream()).invalidate(error);
        // Both streams are invalidated with the disconnect error before their invalidation
        // delegates are told, so the delegates see streams that are already invalidated.
        p.getTransport().getReliable().getInputStream().getInvalidationDelegate().onError(error);
        p.getTransport().getReliable().getOutputStream().getInvalidationDelegate().onError(error);
    }




    @Override
    public void onServiceAdded(BluetoothGattService gattService) {
        // Releases the busy flag AddServiceTask took, including the case where that task found the
        // service already added.
        releaseLock();
        serviceReady = true;
        this.getListener().onServiceReady(gattService);
    }


    @Override
    public void onServiceAddFailed(BluetoothGattService service) {
        // Also releases the busy flag; the service passed here is null when AddServiceTask found
        // no server or profile.
        releaseLock();
        serviceReady = false;
        this.getListener().onServiceFailed();

    }


    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // The response goes out before the data reaches the input stream; a device without a
            // provider is answered with failure and its data is dropped.
            Provider p = getProvider(device);
            if(responseNeeded && p != null)
                this.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            else if(responseNeeded && p == null)
                this.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, value);
            if(p != null){
                    // Only writes to the profile's write characteristic, matched by UUID string
                    // ignoring case, reach the stream; writes to other characteristics are still
                    // answered.
                    if ( characteristic.getUuid().toString().equalsIgnoreCase( profile.getWriteCharacteristic().getUuid().toString()) ) {

                    ((GattInputStream) p.getTransport().getReliable().getInputStream()).write(value);
                }
            }

    }



    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // Always answered with success, even for prepared writes, which are then processed no
        // further.
        if(responseNeeded){
            sendResponse(device , requestId , BluetoothGatt.GATT_SUCCESS , offset, value);
        }
        // First check if its a prepared write
        if(preparedWrite){
            return;
        }


        // all other requests are not prepared write
        this.getRegistry().storeDescriptor(device.getAddress(), descriptor);

        // A control descriptor write is the registration step: it registers the device and tells
        // the listener, and repeats from a device that already has a provider do nothing more.
        if(descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase(profile.getControlCharacteristic().getUuid().toString())){
            if ( descriptor.getUuid().toString().equalsIgnoreCase( profile.getControlDescriptor().getUuid().toString() ) ) {
                // Device already has a provider
                Provider p = getProvider(device);
                if(p != null){
                    return;
                }

                this.getRegistry().registerDevice(device , this);
                this.getListener().onDeviceReady(device);

            }
        }else if(descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase(profile.getNotifyCharacteristic().getUuid().toString())){
            // A notify descriptor write resets both streams of an existing provider; a device that
            // writes it before registering through the control descriptor is disconnected.
            if ( descriptor.getUuid().toString().equalsIgnoreCase( profile.getNotifyDescriptor().getUuid().toString() ) ) {
                Provider provider = this.getProvider(device);
                if(provider == null){
                    this.getServer().cancelConnection(device);
                    return;
                }
                GattInputStream input = (GattInputStream) provider.getTransport().getReliable().getInputStream();
                GattOutputStream output = (GattOutputStream) provider.getTransport().getReliable().getOutputStream();
                input.reset();
                output.resetState();
            }
        }

    }


    /**
     * Answered with the characteristic's value, so the remote read completes.
     */
    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        this.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
    }

    /**
     * Answered with the descriptor's value, as characteristic reads are.
     */
    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        this.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, descriptor.getValue());
    }


    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
        // A completed notification frees the stream, which queues a ready signal for every
        // provider's output stream.
        this.setStreamFree(true);
        Provider provider = this.getProvider(device);
        if(provider == null){
            this.getServer().cancelConnection(device);
            return;
        }
    }


    @Override
    public void onNotificationFailed(BluetoothDevice device, int status){
        // Besides freeing the stream, this invalidates the failing device's output stream with an
        // unknown-error code.
        this.setStreamFree(true);
        Provider provider = this.getProvider(device);
        if(provider == null){
            this.getServer().cancelConnection(device);
            return;
        }
        ((GattOutputStream)provider.getTransport().getReliable().getOutputStream()).invalidate(  new Error(ErrorCode.Unknown, " The stream fail writing data" , "" , "") );
    }

    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId) {
        // Answers with success, offset 0 and no value, whatever the prepared writes contained.
        this.sendResponse(device , requestId , BluetoothGatt.GATT_SUCCESS , 0 , null);
    }


    @Override
    public void onExecuteAborted(BluetoothDevice device) {
        // Also reached when sendResponse fails; a device with a registered provider keeps its
        // connection.
        if(this.getProvider(device) == null)
            this.getServer().cancelConnection(device);
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        if (device != null && device.getAddress() != null) {
            // An MTU of 23 stores 20, the same as defaultMtu.
            this.getMtuMap().put(device.getAddress(), mtu - attHeaderSize);
        }

    }

    public void addProvider(Provider provider , BluetoothDevice device) {
        // register new transport
        this.getRegistry().addProvider(provider, device);
    }

    public void removeProvider(Provider provider) {
    // unregister transport
        this.getRegistry().removeProvider(provider);
    }

    @Override
    public void onStateUpdated(BluetoothDevice device , byte[] data) {
        // Goes through notifyCharacteristic, so state updates share the single stream flag and MTU
        // cap with data sends; an update made while the stream is claimed is not sent by this
        // call.
        this.notifyCharacteristic(device , profile.getControlCharacteristic() , true , data);
    }

    public void forwardConnected(BluetoothDevice device) {
        // The forward methods map connection and stream events onto the device's DeviceState from
        // the registry: connect subscribes, disconnect disables, stream ready sets notifying,
        // stream failure unsubscribes.
        DeviceState session = this.getRegistry().getSession(device);
        session.subscribe(device);
    }

    public void forwardDisconnected(BluetoothDevice device) {
        DeviceState session = this.getRegistry().getSession(device);
        session.disable(device);
    }

    public void forwardStreamReady(BluetoothDevice device) {
        DeviceState session = this.getRegistry().getSession(device);
        session.setNotifying(device);
    }

    public void forwardStreamFailed(BluetoothDevice device) {
        DeviceState session = this.getRegistry().getSession(device);
        session.unsubscribe(device);
    }

    /**
     * Every provider lookup in this driver goes through the registry, keyed by device.
     */
    private Provider getProvider(BluetoothDevice device) {
            return this.getRegistry().getProvider(device);
    }
}
