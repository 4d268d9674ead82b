/*
 * Drives a GATT connection to one BLE device as a byte stream: it opens and closes the link, finds
 * and matches the profile's service, subscribes to characteristic updates, applies a negotiated
 * MTU and writes data in MTU-sized chunks with one retry. Callers start work with startConnect,
 * discoverServices, requestMtu, subscribeToCharacteristic and writeCharacteristic. Results come
 * back through the GattListener methods, and values of control characteristics go to
 * CharacteristicFlags, whose FlagListener signals are forwarded to the stream listeners. Two gates
 * order the work: a busy flag that discoverServices waits on and that completion and failure
 * callbacks clear, and a ready flag that admits one characteristic write until it completes.
 * Connect, close and discovery tasks run on the main looper, writes, descriptor writes and MTU
 * requests on a private single-thread executor, and error and connection events on a shared BLE
 * executor.
 */
package com.lantavel.hype.drivers.ble.gatt;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.HexUtils;
import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.GattServiceHelper;
import com.lantavel.hype.drivers.ble.GattProfile;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Acts as two listeners at once. As GattListener it turns link events into state changes and
 * listener calls. As FlagListener it turns flag transitions decoded from control characteristics
 * into open and close calls on the data and write streams.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class GattClient implements FlagListener, GattListener {
    /**
     * Payload bytes per write before any MTU change. It matches what setMtu would store for a
     * negotiated size of 23 (23 - 3 = 20).
     */
    private static int defaultMtu = 20;
    /**
     * Retries allowed per failing write. The first failure makes writeAttempts 1, and 1 > 1 is
     * false, so the write is retried. A second failure in a row makes it 2 and the write is given
     * up. A success resets the count to 0.
     */
    private static int maxWriteRetries = 1;
    /**
     * Delay shared by the connection timeout and the discovery timeout.
     */
    private final int timeoutSeconds = 10;
    private final int unusedLimit = 10;
    private final int gattErrorCode = 133;
    /**
     * The pending connection timeout, or null when none is armed. scheduleConnectionTimeout arms a
     * new one only while this is null, and cancelPendingTimeout clears it again.
     */
    ScheduledFuture pendingTimeout;
    ScheduledFuture pendingDiscoveryTimeout;
    /**
     * Subtracted from every negotiated MTU to give the payload size stored in mtu.
     */
    private final int mtuHeaderSize = 3;
    /**
     * The operation lock, guarded by this object's monitor. It is true from acquireOperationLock
     * until a completion or failure callback calls releaseOperationLock.
     */
    private boolean busy = false;
    BluetoothDevice device;
    /**
     * All four listeners are held weakly, so the client does not keep them alive. Their owners
     * must keep strong references, or the getters return null and the events are dropped.
     */
    private WeakReference failureListenerRef;
    private WeakReference dataListenerRef;
    private WeakReference writeListenerRef;
    private WeakReference serviceListenerRef;
    private BluetoothGattCallback gattCallback;
    private BluetoothManager bluetoothManager;
    private ExecutorService executor;
    private Handler mainHandler;
    private Context context;
    /**
     * Receives the values of characteristics other than the read and notify ones and calls this
     * object back through FlagListener.
     */
    private CharacteristicFlags flags;
    private GattProfile profile;
    /**
     * Consecutive failed writes. It is reset on every successful write and compared with
     * maxWriteRetries.
     */
    private int writeAttempts;
    BluetoothGatt gatt;
    /**
     * Payload size, not the raw MTU. writeCharacteristic never sends more than this many bytes at
     * once.
     */
    private int mtu;
    /**
     * Set only by a successful discovery callback. It is cleared by a failed discovery and by any
     * transition to disconnected.
     */
    boolean servicesDiscovered;
    /**
     * Makes disconnect post at most one close per connection cycle. startConnect clears it.
     */
    private boolean disconnecting;
    /**
     * Random per instance and used only in the state-change log message.
     */
    private UUID identifier;
    boolean connected;
    /**
     * The write gate. While it is false, writeCharacteristic accepts nothing and returns 0.
     */
    private boolean ready;

    /**
     * Only prepares state and makes no connection. ready starts true so the first write is
     * accepted, and the payload size starts at defaultMtu.
     */
    public GattClient(BluetoothDevice device, GattProfile profile, BluetoothManager bluetoothManager, Context context) {
        this.device = device;
        this.profile = profile;
        this.flags = new CharacteristicFlags(this);
        this.connected = false;
        this.mtu = defaultMtu;
        this.identifier = UUID.randomUUID();
        this.bluetoothManager = bluetoothManager;
        this.writeAttempts = 0;
        this.context = context;
        this.disconnecting = false;
        this.setReady(true);
        this.gattCallback = new GattCallbackHandler(this);
        this.servicesDiscovered = false;
    }

    /**
     * Created lazily on the context's main looper. Connect, close, discovery and
     * connection-priority tasks are posted here, so those calls reach BluetoothGatt on the main
     * thread.
     */
    private Handler getMainHandler() {
        if (this.mainHandler == null) {
            this.mainHandler = new Handler(this.context.getMainLooper());
        }

        return this.mainHandler;
    }

    /**
     * Synchronized so that concurrent callers create at most one BluetoothGatt; while the field is
     * non-null it is returned as is. autoConnect is false, so connectGatt attempts a direct
     * connection.
     */
    public final synchronized BluetoothGatt obtainGatt() {
        if (this.gatt == null) {
            Looper.getMainLooper().getThread();
            Thread.currentThread();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the transport argument is available. TRANSPORT_LE forces an LE link
                // on dual-mode devices.
                this.gatt = this.device.connectGatt(this.context, false, this.getGattCallback(),
                        BluetoothDevice.TRANSPORT_LE);
            } else {
                // Below API 23 the transport cannot be chosen and the system picks it.
                this.gatt = this.device.connectGatt(this.context, false, this.getGattCallback());
            }
        }

        return this.gatt;
    }

    /**
     * Only the first call after startConnect has any effect. It posts GattCloseTask when a
     * BluetoothGatt exists and otherwise only sets the flag, so repeated calls from failure paths
     * do not post repeated closes.
     */
    public final void disconnect() {
        if (!this.disconnecting) {
            this.disconnecting = true;
            LogLevel level = LogLevel.LevelInfo;
            Object logTag = null;
            LogLayer layer = LogLayer.LayerDrivers;
            if (this.gatt != null) {
                this.getMainHandler().post(new GattCloseTask(this));
            }

        }
    }

    /**
     * The error event runs on the shared BLE single-thread executor, so events reach listeners in
     * submission order and not on the calling thread.
     */
    void reportError(Error error) {
        LogLevel level = LogLevel.LevelDebug;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        Object[] logArgs = new Object[]{error.toString()};
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new ErrorNotifyTask(this, error));
    }

    /**
     * Queued on the same shared executor as the error events, so a connect event cannot overtake
     * an error reported before it.
     */
    final void notifyConnected() {
        LogLevel level = LogLevel.LevelDebug;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new ConnectedNotifyTask(this));
    }

    /**
     * Like reportError, but the task also carries the GATT status that ended the link.
     */
    private void reportStatusError(int status, Error error) {
        LogLevel level = LogLevel.LevelDebug;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new StatusEventTask(this, status, error));
    }

    public final BluetoothDevice getDevice() {
        return this.device;
    }

    /**
     * Returns null both when no listener was set and when the weakly held one has been collected.
     */
    private GattFailureListener getFailureListener() {
        if (this.failureListenerRef == null) {
            return null;
        } else {
            return (GattFailureListener)this.failureListenerRef.get();
        }
    }

    /**
     * Replaces any earlier listener. Only the weak reference is kept.
     */
    public final void setFailureListener(GattFailureListener listener) {
        this.failureListenerRef = new WeakReference(listener);
    }

    private StreamEventListener getDataListener() {
        if (this.dataListenerRef == null) {
            return null;
        } else {
            return (StreamEventListener)this.dataListenerRef.get();
        }
    }

    /**
     * If the notify flag is already set, the notify-set signal is sent again, so the new listener
     * opens its stream.
     */
    public final void setDataListener(StreamEventListener listener) {
        this.dataListenerRef = new WeakReference(listener);
        // The reference is replaced first, so the redispatched notify-set signal reaches the new
        // listener rather than the old one.
        this.flags.redispatchNotifySet();
    }

    private WriteStreamListener getWriteListener() {
        if (this.writeListenerRef == null) {
            return null;
        } else {
            return (WriteStreamListener)this.writeListenerRef.get();
        }
    }

    /**
     * Likewise, if the write flag is already set, the write-set signal is sent again.
     */
    public final void setWriteListener(WriteStreamListener listener) {
        this.writeListenerRef = new WeakReference(listener);
        // Same ordering as setDataListener: the new write listener is in place before the
        // write-set signal is repeated.
        this.flags.redispatchWriteSet();
    }

    public final GattEventListener getServiceListener() {
        if (this.serviceListenerRef == null) {
            return null;
        } else {
            return (GattEventListener)this.serviceListenerRef.get();
        }
    }

    public final void setServiceListener(GattEventListener listener) {
        this.serviceListenerRef = new WeakReference(listener);
    }

    /**
     * Lazily recreates the callback handler if it was never built, and returns the same instance
     * afterwards.
     */
    final BluetoothGattCallback getGattCallback() {
        if (this.gattCallback == null) {
            this.gattCallback = new GattCallbackHandler(this);
        }

        return this.gattCallback;
    }

    /**
     * Clearing connected also clears servicesDiscovered, so discovery has to run again after every
     * reconnection.
     */
    private void setConnected(boolean isConnected) {
        LogLevel level = LogLevel.LevelDebug;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        StringBuilder message = (new StringBuilder("  connector change state to ")).append(isConnected).append(" identifier ");
        message.append(this.identifier);
        if (!isConnected) {
            this.servicesDiscovered = false;
        }

        this.connected = isConnected;
    }

    /**
     * Blocks the caller on this monitor while another operation holds the lock, then takes it. The
     * while loop re-checks busy after each wake, so a spurious wake-up or a competitor that won
     * the race after notify sends the caller back to waiting.
     */
    final synchronized void acquireOperationLock() throws InterruptedException {
        LogLevel level = LogLevel.LevelDebug;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;

        while(this.busy) {
            this.wait();
        }

        level = LogLevel.LevelDebug;
        logTag = null;
        layer = LogLayer.LayerDrivers;
        this.busy = true;
    }

    /**
     * Called once from every completion and failure callback. The flag is cleared even if it was
     * not set, so an extra call would free the operation that took the lock next.
     */
    private synchronized void releaseOperationLock() {
        this.busy = false;
        LogLevel level = LogLevel.LevelDebug;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        // One waiter is enough because every waiter waits for the same condition, and the winner
        // sets busy again.
        this.notify();
        level = LogLevel.LevelDebug;
        logTag = null;
        layer = LogLayer.LayerDrivers;
    }

    private synchronized int getMtu() {
        return this.mtu;
    }

    /**
     * Stores the usable payload: a reported MTU of 185 gives 185 - 3 = 182 bytes per write, and 23
     * gives 20.
     */
    private synchronized void setMtu(int newMtu) {
        this.mtu = newMtu - this.mtuHeaderSize;
    }

    /**
     * Lazily created. Write, descriptor-write and MTU tasks run on it one at a time in submission
     * order, apart from the shared BLE executor.
     */
    private ExecutorService getExecutor() {
        if (this.executor == null) {
            this.executor = Executors.newSingleThreadExecutor();
        }

        return this.executor;
    }

    /**
     * Synchronized because failure callbacks and the retry check both read and update the count.
     */
    private synchronized int getWriteAttempts() {
        return this.writeAttempts;
    }

    private synchronized void setWriteAttempts(int attempts) {
        this.writeAttempts = attempts;
    }

    final boolean isConnected() {
        return this.connected;
    }

    final boolean isServicesDiscovered() {
        return this.servicesDiscovered;
    }

    private synchronized boolean isReady() {
        return this.ready;
    }

    synchronized void setReady(boolean isReady) {
        this.ready = isReady;
    }

    // Clears the cached GATT services through the hidden BluetoothGatt.refresh() method.
    private boolean refreshGattCache() {
        try {
            // Goes through obtainGatt, so a BluetoothGatt is created here if none exists yet.
            BluetoothGatt bluetoothGatt = this.obtainGatt();
            // A missing method raises NoSuchMethodException from getMethod, which the catch below
            // turns into false.
            Method refresh = bluetoothGatt.getClass().getMethod("refresh");
            if (refresh == null) {
                return false;
            } else {
                // The reflective result is unboxed; any exception from the call, including a
                // failed unboxing, also ends in the catch and returns false.
                return (Boolean)refresh.invoke(bluetoothGatt);
            }
        } catch (Exception e) {
            LogLevel level = LogLevel.LevelInfo;
            Object logTag = null;
            LogLayer layer = LogLayer.LayerDrivers;
            return false;
        }
    }

    final void cancelPendingTimeout() {
        if (this.pendingTimeout != null) {
            // cancel(false) does not interrupt a timeout task that has already started. Clearing
            // the field lets scheduleConnectionTimeout arm a fresh one.
            this.pendingTimeout.cancel(false);
            this.pendingTimeout = null;
        }

    }

    final void cancelDiscoveryTimeout() {
        if (this.pendingDiscoveryTimeout != null) {
            // Same pattern as cancelPendingTimeout, for the discovery timeout.
            this.pendingDiscoveryTimeout.cancel(false);
            this.pendingDiscoveryTimeout = null;
        }

    }

    /**
     * Clears the disconnecting guard first, so a later disconnect can close this new connection.
     * The actual connect runs on the main thread through GattConnectTask.
     */
    public final void startConnect() {
        this.disconnecting = false;
        this.getMainHandler().post(new GattConnectTask(this));
    }

    @SuppressLint({"MissingPermission"})
    final boolean connectWithDelay() {
        LogLevel level = LogLevel.LevelInfo;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        if (this.connected) {
            level = LogLevel.LevelInfo;
            logTag = null;
            layer = LogLayer.LayerDrivers;
            return false;
        } else {
            BluetoothGatt bluetoothGatt = this.obtainGatt();
            if (bluetoothGatt == null) {
                return false;
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    try {
                        level = LogLevel.LevelInfo;
                        logTag = null;
                        layer = LogLayer.LayerDrivers;
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        level = LogLevel.LevelInfo;
                        logTag = null;
                        layer = LogLayer.LayerDrivers;
                        StringBuilder message = (new StringBuilder("Error on delayed connect exception: ")).append(e.toString());
                    }
                }

                return bluetoothGatt.connect();
            }
        }
    }

    @SuppressLint({"MissingPermission"})
    public final void forceDisconnect() {
        LogLevel level = LogLevel.LevelInfo;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        boolean deviceConnected = false;
        // The disconnect callback is invoked directly whether or not the system reports a
        // connection, so local state is always reset.
        if (this.bluetoothManager.getConnectionState(this.device, BluetoothProfile.GATT)
                == BluetoothProfile.STATE_CONNECTED) {
            deviceConnected = true;
        }

        // The close is posted only when the system reports the link as up and a BluetoothGatt
        // exists. Otherwise only the local state below is reset.
        if (deviceConnected && this.gatt != null) {
            this.disconnect();
        }

        this.getGattCallback();
        // Status 0 is not GATT_FAILURE, so the failure listener is not called. Whether the client
        // was connected decides which error onDisconnected reports. The disconnect call inside it
        // is a no-op if a close was just posted.
        this.onDisconnected(null, 0);
    }

    /**
     * Discovery runs in three ways. When not connected, or with no BluetoothGatt, it fails at once
     * with status 0. When BluetoothGatt already lists services, they are matched directly, without
     * the lock or a timeout. Otherwise the caller blocks for the operation lock and
     * DiscoverServicesTask is posted. The lock is then released by onServicesDiscovered or
     * onServicesDiscoveryFailed.
     */
    public final void discoverServices() {
        LogLevel level = LogLevel.LevelInfo;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        if (!this.connected) {
            this.getGattCallback();
            this.onServicesDiscoveryFailed(0);
            return;
        }

        // Whether the refresh succeeds changes nothing below; it only selects a log message.
        if (this.refreshGattCache()) {
            level = LogLevel.LevelInfo;
            logTag = null;
            layer = LogLayer.LayerDrivers;
        } else {
            level = LogLevel.LevelInfo;
            logTag = null;
            layer = LogLayer.LayerDrivers;
        }

        if (this.gatt == null) {
            this.getGattCallback();
            this.onServicesDiscoveryFailed(0);
            return;
        }

        // This shortcut leaves servicesDiscovered unchanged, because only onServicesDiscovered
        // sets it.
        if (this.obtainGatt().getServices() != null && this.obtainGatt().getServices().size() > 0) {
            level = LogLevel.LevelInfo;
            logTag = null;
            layer = LogLayer.LayerDrivers;
            this.handleServices(this.obtainGatt().getServices());
            return;
        }

        try {
            // Waits here if a write, descriptor write or MTU change still holds the lock.
            this.acquireOperationLock();
        } catch (InterruptedException e) {
            level = LogLevel.LevelInfo;
            logTag = null;
            layer = LogLayer.LayerDrivers;
            StringBuilder message = (new StringBuilder("InterruptedException ")).append(e.toString());
            this.getGattCallback();
            this.obtainGatt();
            // An interrupted wait is reported as a failed discovery with status 0.
            this.onServicesDiscoveryFailed(0);
            return;
        }

        level = LogLevel.LevelInfo;
        logTag = null;
        layer = LogLayer.LayerDrivers;
        this.getMainHandler().post(new DiscoverServicesTask(this));
    }

    /**
     * Returns at once. The request runs on the private executor, and the outcome arrives through
     * onMtuChanged or onMtuChangeFailed.
     */
    public final void requestMtu(int requestedMtu) {
        LogLevel level = LogLevel.LevelInfo;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        this.getExecutor().execute(new RequestMtuTask(this, requestedMtu));
    }

    /**
     * Sends at most one MTU-sized chunk and returns how many bytes it took, or 0 when the previous
     * write has not completed. With a payload size of 20 and 50 bytes of data, bytes 0-19 are
     * queued and 20 is returned. The caller sends the rest later, for example after onSpaceFreed.
     * Synchronized so the check and the clearing of ready happen as one step for competing
     * writers.
     */
    public final synchronized int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        LogLevel level = LogLevel.LevelInfo;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        StringBuilder message = (new StringBuilder("Try to write buffer: ")).append(HexUtils.toHex(data)).append(" device: ").append(this.device.getAddress());
        int maxSize = this.getMtu();
        byte[] chunk = data;
        if (data.length > maxSize) {
            // Copies only the prefix that fits, so the caller's array is never changed.
            chunk = Arrays.copyOfRange(data, 0, maxSize);
        }

        // Empty data is rejected with a RuntimeException instead of being sent as an empty write.
        if (chunk.length == 0) {
            throw new RuntimeException("Unexpected data.");
        } else {
            level = LogLevel.LevelInfo;
            logTag = null;
            layer = LogLayer.LayerDrivers;
            message = (new StringBuilder("SetValue: ")).append(HexUtils.toHex(chunk));
            // A busy gate refuses the data without queuing it; the 0 tells the caller that nothing
            // was taken.
            if (!this.isReady()) {
                return 0;
            } else {
                // The gate closes before the task is queued. It reopens when a write to the
                // profile's write characteristic completes, or before a retry.
                this.setReady(false);
                this.getExecutor().execute(new WriteCharacteristicTask(this, characteristic, chunk));
                level = LogLevel.LevelInfo;
                logTag = null;
                layer = LogLayer.LayerDrivers;
                message = (new StringBuilder("  return size: ")).append(chunk.length);
                return chunk.length;
            }
        }
    }

    /**
     * Only queues the write on the private executor. Success comes back through onDescriptorWrite
     * and failure through onDescriptorWriteError.
     */
    private void writeDescriptor(BluetoothGattDescriptor descriptor) {
        LogLevel level = LogLevel.LevelInfo;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        this.getExecutor().execute(new WriteDescriptorTask(this, descriptor));
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        LogLevel level = LogLevel.LevelInfo;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        StringBuilder message = (new StringBuilder()).append(characteristic.getUuid().toString()).append(" hasDataAvailable for read size = ").append(characteristic.getValue().length).append(" hex: ").append(HexUtils.toHex(characteristic.getValue()));
        if (characteristic.getUuid().toString().equalsIgnoreCase(this.profile.getReadCharacteristic().getUuid().toString())) {
            if (characteristic.getValue().length > 0) {
                StreamEventListener listener = this.getDataListener();
                if (listener != null) listener.onData(characteristic.getValue());
            }

        } else if (!characteristic.getUuid().toString().equalsIgnoreCase(this.profile.getNotifyCharacteristic().getUuid().toString()) && characteristic.getValue().length > 0) {
            this.flags.applyFlags(characteristic.getValue());
        }
    }

    @Override
    public final void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
        LogLevel level = LogLevel.LevelInfo;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        StringBuilder message = (new StringBuilder("Wrote! characteristic: ")).append(characteristic.getUuid().toString()).append(" Thread ").append(Thread.currentThread().getId());
        releaseOperationLock();
        this.setWriteAttempts(0);
        if (this.profile.getWriteCharacteristic().getUuid().toString().equalsIgnoreCase(characteristic.getUuid().toString())) {
            WriteStreamListener listener = this.getWriteListener();
            // The gate opens before onSpaceFreed, so a listener that writes the next chunk from
            // that callback is accepted rather than getting 0.
            this.setReady(true);
            if (listener != null) listener.onSpaceFreed();
        } else {
            if (!this.profile.getWriteNoResponseCharacteristic().getUuid().toString().equalsIgnoreCase(characteristic.getUuid().toString())) {
                level = LogLevel.LevelInfo;
                logTag = null;
                layer = LogLayer.LayerDrivers;
                message = (new StringBuilder("Wrote in control characteristic: ")).append(HexUtils.toHex(characteristic.getValue()));
            }
        }
    }

    @Override
    public final void onCharacteristicWriteFailed(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        this.handleWriteFailure(bluetoothGatt, characteristic);
    }

    @SuppressLint({"MissingPermission"})
    public final void handleWriteFailure(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        this.releaseOperationLock();
        this.setWriteAttempts(this.getWriteAttempts() + 1);
        LogLevel level = LogLevel.LevelInfo;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        // If the link is already down, the failure is handled as a disconnection instead of being
        // retried.
        if (this.bluetoothManager.getConnectionState(this.device, BluetoothProfile.GATT)
                != BluetoothProfile.STATE_CONNECTED) {
            this.getGattCallback();
            // -1 is not GATT_FAILURE, so this path does not reach the failure listener.
            this.onDisconnected(bluetoothGatt, -1);
        } else if (this.getWriteAttempts() > maxWriteRetries) {
            if (this.profile.getWriteCharacteristic().getUuid().toString().equalsIgnoreCase(characteristic.getUuid().toString())) {
                WriteStreamListener writeListener = this.getWriteListener();
                if (writeListener != null) writeListener.onClosedUnexpectedly();
                GattEventListener serviceListener = this.getServiceListener();
                if (serviceListener != null) serviceListener.onWriteError(new Error(ErrorCode.ConnectionTimeout, "Connection problem", "", ""));
            } else if (!this.profile.getWriteNoResponseCharacteristic().getUuid().toString().equalsIgnoreCase(characteristic.getUuid().toString())) {
                level = LogLevel.LevelInfo;
                logTag = null;
                layer = LogLayer.LayerDrivers;
                StringBuilder message = (new StringBuilder("Failed write in control characteristic: ")).append(HexUtils.toHex(characteristic.getValue()));
            }
        } else {
            // The retry writes the characteristic's current value, which is the chunk that just
            // failed. The failed write still holds the ready gate, so it is opened for the retry.
            this.setReady(true);
            // The retry goes through the normal size and gate checks. The attempt count keeps
            // growing until a write succeeds, so a second failure in a row gives up.
            this.writeCharacteristic(characteristic, characteristic.getValue());
        }

    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor) {
        LogLevel level = LogLevel.LevelInfo;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        StringBuilder message = (new StringBuilder("Subscribed characteristic! Characteristic: ")).append(descriptor.getCharacteristic().getUuid().toString());
        this.releaseOperationLock();
        if (this.profile.getReadCharacteristic().getUuid().toString().equalsIgnoreCase(descriptor.getCharacteristic().getUuid().toString())) {
            StreamEventListener listener = this.getDataListener();
            if (listener != null) listener.onOpened();
        } else if (!this.profile.getNotifyCharacteristic().getUuid().toString().equalsIgnoreCase(descriptor.getCharacteristic().getUuid().toString())) {
            GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new ConnectEventTask(this));
        }
    }

    @Override
    public final void onDescriptorWriteError(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, Error error) {
        this.handleError(error);
    }

    /**
     * The lock is released before the error is queued, so the next operation is not held up by the
     * listener.
     */
    void handleError(Error error) {
        this.releaseOperationLock();
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new ErrorEventTask(this, error));
    }

    @Override
    public final void onConnected(BluetoothGatt bluetoothGatt) {
        this.cancelPendingTimeout();
        LogLevel level = LogLevel.LevelInfo;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        StringBuilder message = (new StringBuilder("GattClient connected with address: ")).append(bluetoothGatt.getDevice().getAddress());
        if (!this.connected) {
            level = LogLevel.LevelWarning;
            logTag = null;
            layer = LogLayer.LayerDrivers;
            this.setConnected(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.getMainHandler().post(new ConnectionPriorityTask(this));
            }

            this.notifyConnected();
        } else {
            level = LogLevel.LevelInfo;
            logTag = null;
            layer = LogLayer.LayerDrivers;
        }
    }

    @Override
    public final void onDisconnected(BluetoothGatt bluetoothGatt, int status) {
        LogLevel level = LogLevel.LevelInfo;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        this.releaseOperationLock();
        if (bluetoothGatt != null) {
            level = LogLevel.LevelInfo;
            logTag = null;
            layer = LogLayer.LayerDrivers;
            StringBuilder message = (new StringBuilder("GattClient disconnected with address: ")).append(bluetoothGatt.getDevice().getAddress()).append(" status: ").append(status);
        }

        this.cancelPendingTimeout();
        this.cancelDiscoveryTimeout();
        this.disconnect();
        // Read before setConnected(false), which would otherwise always make it false.
        boolean wasConnected = this.connected;
        this.setConnected(false);
        if (wasConnected) {
            this.getServiceListener();
            this.reportStatusError(status, new Error(ErrorCode.ConnectionTimeout, "Connection problem", "", ""));
        } else {
            this.reportError(new Error(ErrorCode.AdapterBusy, "Connection problem", "", ""));
        }

        if (status == BluetoothGatt.GATT_FAILURE) {
            level = LogLevel.LevelDebug;
            logTag = null;
            layer = LogLayer.LayerDrivers;
            if (this.getFailureListener() == null) {
                return;
            }

            this.getFailureListener().onGattFailure();
        }
    }

    @Override
    public final void onServicesDiscovered(List services) {
        this.releaseOperationLock();
        LogLevel level = LogLevel.LevelInfo;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        this.cancelDiscoveryTimeout();
        this.servicesDiscovered = true;
        this.handleServices(services);
    }

    /**
     * Examines only the first service whose UUID matches the profile's, compared
     * case-insensitively. If that service has any profile characteristic, it is passed on; if not,
     * a characteristics error is reported. When no service matches, a service error is reported.
     * With no listener set, the result is dropped.
     */
    private void handleServices(List services) {
        LogLevel level = LogLevel.LevelInfo;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        GattEventListener listener = this.getServiceListener();
        if (listener == null) {
            return;
        }

        for(int index = 0; index < services.size(); ++index) {
            String serviceUuid = ((BluetoothGattService)services.get(index)).getUuid().toString();
            if (serviceUuid.equalsIgnoreCase(GattProfile.getServiceUuid())) {
                GattServiceHelper helper = new GattServiceHelper(this.profile, (BluetoothGattService)services.get(index));
                if (helper.hasAnyCharacteristic()) {
                    level = LogLevel.LevelInfo;
                    logTag = null;
                    layer = LogLayer.LayerDrivers;
                    listener.onServiceMatched(helper);
                    return;
                }

                listener.onProfileMissing(new Error(ErrorCode.ProtocolViolation, "Characteristics problem", "Bluetooth LE Characteristics UUID is different", ""));
                return;
            }
        }

        listener.onProfileMissing(new Error(ErrorCode.ProtocolViolation, "Service problem", "Bluetooth LE Service UUID is different", ""));
    }

    @Override
    public final void onServicesDiscoveryFailed(int status) {
        this.releaseOperationLock();
        LogLevel level = LogLevel.LevelDebug;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        Error error = new Error(ErrorCode.ProtocolViolation, "Discovering service fail", (new StringBuilder("Status return insuccess - Status: ")).append(status).toString(), "");
        this.cancelDiscoveryTimeout();
        this.servicesDiscovered = false;
        if (this.connected && status == 129) {
            this.disconnect();
            this.setConnected(false);
        }

        GattEventListener listener = this.getServiceListener();
        if (listener != null) {
            listener.onDiscoveryFailed(error);
        }

    }

    @Override
    public final void onMtuChanged(int newMtu) {
        LogLevel level = LogLevel.LevelInfo;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        StringBuilder message = (new StringBuilder("MTU Changed = ")).append(newMtu);
        this.releaseOperationLock();
        this.setMtu(newMtu);
    }

    @Override
    public final void onMtuChangeFailed(BluetoothGatt bluetoothGatt, int status) {
        this.handleMtuFailure(status);
    }

    /**
     * Only releases the lock; the payload size keeps its previous value.
     */
    final void handleMtuFailure(int status) {
        this.releaseOperationLock();
        LogLevel level = LogLevel.LevelInfo;
        Object logTag = null;
        LogLayer layer = LogLayer.LayerDrivers;
        StringBuilder message = (new StringBuilder("MTU FailedChanged = ")).append(status);
    }

    /**
     * Enables updates for one characteristic. When the read or a control characteristic has the
     * indicate property, the matching profile descriptor is written with ENABLE_INDICATION_VALUE.
     * Local delivery is then enabled with setCharacteristicNotification. The notify characteristic
     * and characteristics without indicate get only the local step. A null characteristic or UUID,
     * a missing descriptor or a refused step counts as failure.
     */
    public final void subscribeToCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean subscribed;
        LogLevel level;
        Object logTag;
        LogLayer layer;
        if (characteristic != null && characteristic.getUuid() != null) {
            if (characteristic.getUuid().toString().equalsIgnoreCase(this.profile.getReadCharacteristic().getUuid().toString())) {
                if (0 != (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE)) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(this.profile.getReadDescriptor().getUuid());
                    if (descriptor == null) {
                        level = LogLevel.LevelInfo;
                        logTag = null;
                        layer = LogLayer.LayerDrivers;
                        subscribed = false;
                    } else if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                        subscribed = false;
                    } else {
                        // The descriptor write is queued before local delivery is switched on.
                        // Both are needed: the descriptor asks the device to send indications, and
                        // setCharacteristicNotification makes the local stack pass them on.
                        this.writeDescriptor(descriptor);
                        // When not connected, the result is false even though the descriptor write
                        // has already been queued.
                        subscribed = this.connected && this.obtainGatt().setCharacteristicNotification(characteristic, true);
                    }
                } else {
                    subscribed = this.connected && this.obtainGatt().setCharacteristicNotification(characteristic, true);
                }
            } else if (characteristic.getUuid().toString().equalsIgnoreCase(this.profile.getNotifyCharacteristic().getUuid().toString())) {
                subscribed = this.connected && this.obtainGatt().setCharacteristicNotification(characteristic, true);
            } else if (0 != (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE)) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(this.profile.getControlDescriptor().getUuid());
                if (descriptor == null) {
                    level = LogLevel.LevelInfo;
                    logTag = null;
                    layer = LogLayer.LayerDrivers;
                    subscribed = false;
                } else if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                    subscribed = false;
                } else {
                    this.writeDescriptor(descriptor);
                    subscribed = this.connected && this.obtainGatt().setCharacteristicNotification(characteristic, true);
                }
            } else {
                level = LogLevel.LevelInfo;
                logTag = null;
                layer = LogLayer.LayerDrivers;
                subscribed = this.connected && this.obtainGatt().setCharacteristicNotification(characteristic, true);
            }
        } else {
            level = LogLevel.LevelInfo;
            logTag = null;
            layer = LogLayer.LayerDrivers;
            subscribed = false;
        }

        level = LogLevel.LevelInfo;
        logTag = null;
        layer = LogLayer.LayerDrivers;
        StringBuilder message = (new StringBuilder("Subscribe Characteristic = ")).append(subscribed);
        // On failure the lock is released here and the service listener gets a subscription error.
        // On success nothing more happens here, and a queued descriptor write reports back through
        // onDescriptorWrite.
        if (characteristic == null || characteristic.getUuid() == null || !subscribed) {
            this.releaseOperationLock();
            Error error = new Error(ErrorCode.ProtocolViolation, "Characteristics problem", "Subscription error", "");
            GattEventListener listener = this.getServiceListener();
            if (listener != null) listener.onNotifyError(error);
        }

    }

    @Override
    public final void onReadySet() {
        GattEventListener listener = this.getServiceListener();
        if (listener != null) listener.onReadySet();
    }

    @Override
    public final void onReadyCleared() {
        GattEventListener listener = this.getServiceListener();
        if (listener != null) listener.onReadyCleared();
    }

    @Override
    public final void onNotifySet() {
        if (this.getDataListener() == null) {
            return;
        }
        StreamEventListener listener = this.getDataListener();
        listener.onOpen();
    }

    @Override
    public final void onNotifyCleared() {
        if (this.getDataListener() == null) {
            return;
        }
        StreamEventListener listener = this.getDataListener();
        listener.onClose();
    }

    @Override
    public final void onWriteSet() {
        if (this.getWriteListener() == null) {
            return;
        }
        WriteStreamListener listener = this.getWriteListener();
        listener.onOpen();
    }

    @Override
    public final void onWriteCleared() {
        if (this.getWriteListener() == null) {
            return;
        }
        WriteStreamListener listener = this.getWriteListener();
        listener.onClose();
    }

    /**
     * Arms at most one ConnectTimeoutTask on the shared scheduled executor after timeoutSeconds.
     * onConnected and onDisconnected cancel it.
     */
    final void scheduleConnectionTimeout() {
        if (this.pendingTimeout == null) {
            this.pendingTimeout = GattServiceHelper.getScheduledExecutor(TransportType.BluetoothLowEnergy)
                    .schedule(new ConnectTimeoutTask(this), this.timeoutSeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * Arms at most one 10-second discovery timeout, which is cancelled when discovery succeeds,
     * fails or the link drops.
     */
    final void scheduleDiscoveryTimeout() {
        if (this.pendingDiscoveryTimeout == null) {
            this.pendingDiscoveryTimeout = GattServiceHelper.getScheduledExecutor(TransportType.BluetoothLowEnergy)
                    .schedule(new DiscoverTimeoutTask(this), this.timeoutSeconds, TimeUnit.SECONDS);
        }
    }

}
