/*
 * Groups BLE support helpers: static checks of permissions and hardware on a Context, matching of
 * a GATT service's characteristics to a GattProfile's roles, and process-wide single-thread
 * executors. The constructor walks the service's characteristics once, assigning each to the first
 * role whose UUID matches and checking its properties and descriptor; hasAnyCharacteristic and
 * getControlCharacteristic then read the result. Executors are created on first request and
 * reused, either by integer id or as one of four fixed shared ones, so callers asking for the same
 * one run their tasks one after another on one thread.
 */
package com.lantavel.hype.drivers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lantavel.hype.drivers.ble.GattProfile;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class GattServiceHelper {

    /**
     * Set only by the constructor; a role stays null when no characteristic matched it or when
     * matching stopped early.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattService service;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic controlCharacteristic;
    private BluetoothGattCharacteristic writeNoResponseCharacteristic;

    /**
     * Each is looked up on its own characteristic by the profile's descriptor UUID.
     */
    private BluetoothGattDescriptor readDescriptor;
    private BluetoothGattDescriptor notifyDescriptor;
    private BluetoothGattDescriptor controlDescriptor;


    // Permission helpers
    private static boolean hasWifiStatePermission(Context context) {
        // checkCallingOrSelfPermission grants when either the current calling process or this app
        // holds the permission.
        return (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED);
    }

    private static boolean hasBluetoothAdminPermission(Context context) {
        return (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED);
    }

    private static boolean hasBluetoothPermission(Context context) {
        return (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasInternetPermission(Context context) {
        return (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * INTERNET, ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE must all be granted; && stops at the
     * first missing one.
     */
    public static boolean hasNetworkStatePermission(Context context) {
        return (hasInternetPermission(context)
                && (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED)
                && hasWifiStatePermission(context));
    }

    /**
     * Needs BLUETOOTH_ADMIN, BLUETOOTH and the FEATURE_BLUETOOTH_LE system feature, so it is false
     * on hardware without BLE even when both permissions are granted; AdapterStateReceiver drops
     * broadcasts when it is false.
     */
    public static boolean canUseBluetoothLe(Context context) {
        return (hasBluetoothAdminPermission(context)
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && hasBluetoothPermission(context));
    }

    /**
     * Through hasNetworkStatePermission this requires INTERNET, ACCESS_NETWORK_STATE,
     * ACCESS_WIFI_STATE and CHANGE_WIFI_STATE together.
     */
    public static boolean canChangeWifiState(Context context) {
        return (hasNetworkStatePermission(context)
                && hasWifiStatePermission(context)
                && (context.checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * Checks permissions only: unlike canUseBluetoothLe it tests no hardware feature, and it also
     * requires INTERNET.
     */
    public static boolean hasBluetoothLePermissions(Context context) {
        return (hasBluetoothPermission(context)
                && hasInternetPermission(context)
                && hasBluetoothAdminPermission(context));
    }

    /**
     * @param context Receives an android context
     * @return Returns true if the location permission was granted or is not required on this device
     */
    @SuppressLint("NewApi")
    public static boolean hasLocationPermission(Context context) {
        // Runtime permissions only exist from API 23 on
        boolean devNeedLocationPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        // For example, on API 21 this returns true even if ACCESS_COARSE_LOCATION was never
        // granted.
        if (!devNeedLocationPermission) {
            return true;
        }
        // checkSelfPermission exists only from API 23, hence the lint suppression, and looks at
        // this app alone, unlike the other checks; only ACCESS_COARSE_LOCATION is tested.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }


    /**
     * Gives the current thread's numeric id as decimal text, for example "12" for id 12.
     */
    public static String currentThreadId() {
        return String.valueOf(Thread.currentThread().getId());
    }

    /* Methods */

    public GattServiceHelper(GattProfile profile, BluetoothGattService service) {
        // The service is stored first, so it is set even when matching below returns early.
        this.service = service;

        // Each characteristic is matched by UUID, compared as text ignoring case, against the
        // profile's write, read, write-no-response and notify roles in that order; anything else
        // is taken as the control role.
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        for (int j = 0; j < characteristics.size(); j++) {
            // Branch order sets priority: a characteristic whose UUID matches several profile
            // roles goes to the earliest of write, read, write-no-response and notify. Comparing
            // the UUID text ignoring case lets upper- and lower-case forms of the same UUID match.
            if (profile.getWriteCharacteristic().getUuid().toString().equalsIgnoreCase(characteristics.get(j).getUuid().toString())) {
                // A property mismatch or missing descriptor of a profile characteristic returns at
                // once, so later characteristics are left unassigned and the fields stay partly
                // filled.
                if ((characteristics.get(j).getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != BluetoothGattCharacteristic.PROPERTY_WRITE)
                    return;
                writeCharacteristic = characteristics.get(j);
            } else if (profile.getReadCharacteristic().getUuid().toString().equalsIgnoreCase(characteristics.get(j).getUuid().toString())) {
                if (!isReadAndIndicate(characteristics.get(j))) return;
                // The characteristic is assigned before its descriptor is checked, so a missing
                // read descriptor leaves readCharacteristic set and readDescriptor null.
                readCharacteristic = characteristics.get(j);

                // Descriptors
                readDescriptor = characteristics.get(j).getDescriptor(profile.getReadDescriptor().getUuid());
                if (readDescriptor == null) {
                    return;
                }
            } else if (profile.getWriteNoResponseCharacteristic().getUuid().toString().equalsIgnoreCase(characteristics.get(j).getUuid().toString())) {
                if ((characteristics.get(j).getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                    return;
                writeNoResponseCharacteristic = characteristics.get(j);
            } else if (profile.getNotifyCharacteristic().getUuid().toString().equalsIgnoreCase(characteristics.get(j).getUuid().toString())) {
                // Notify needs both NOTIFY and READ; for example, a characteristic with NOTIFY
                // alone fails and ends matching.
                if (!((characteristics.get(j).getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        && (characteristics.get(j).getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ))
                    return;
                notifyCharacteristic = characteristics.get(j);

                // Descriptors
                notifyDescriptor = characteristics.get(j).getDescriptor(profile.getNotifyDescriptor().getUuid());
                if (notifyDescriptor == null) {
                    return;
                }
            } else {
                // Every unmatched characteristic lands here, so a later one overwrites an earlier
                // control assignment; one that cannot be read and indicated is skipped.
                if (!isReadAndIndicate(characteristics.get(j))) continue;
                // Same order as the read role: a missing control descriptor returns with
                // controlCharacteristic set and controlDescriptor null.
                controlCharacteristic = characteristics.get(j);

                // Descriptors
                controlDescriptor = characteristics.get(j).getDescriptor(profile.getControlDescriptor().getUuid());
                if (controlDescriptor == null) {
                    return;
                }
            }
        }
    }

    /**
     * Counts only the write, read and control roles, so a service that matched just notify or
     * write-no-response gives false.
     */
    public boolean hasAnyCharacteristic() {
        return (writeCharacteristic != null || readCharacteristic != null || getControlCharacteristic() != null);
    }

    // Requires both the read and the indicate property
    private static boolean isReadAndIndicate(BluetoothGattCharacteristic characteristic) {
        // Both bits must be set. READ is 0x02 and INDICATE is 0x20, giving mask 0x22. Properties
        // 0x12 (read and notify) mask to 0x02 and fail, while 0x22 or 0x3A pass.
        int flags = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE;
        return (characteristic.getProperties() & flags) == flags;
    }


    public BluetoothGattCharacteristic getControlCharacteristic() {
        return controlCharacteristic;
    }

    /**
     * Keyed by the id boxed to Integer. The plain and scheduled maps are separate, so one id can
     * own one executor of each kind, on different threads.
     */
    private static HashMap singleThreadExecutors;
    private static HashMap scheduledExecutors;

    private static ExecutorService dispatchExecutor;
    private static ExecutorService callbackExecutor;
    private static ExecutorService eventExecutor;
    private static ExecutorService timerExecutor;

    private static HashMap getSingleThreadExecutors() {
        if (singleThreadExecutors == null) {
            singleThreadExecutors = new HashMap();
        }
        return singleThreadExecutors;
    }
    private static HashMap getScheduledExecutors() {
        if (scheduledExecutors == null) {
            scheduledExecutors = new HashMap();
        }
        return scheduledExecutors;
    }

    /*  Returns the executor associated with the given id, creating it on first use; there is only one executor per id.
     */
    public static ExecutorService getSingleThreadExecutor(int id) {
        // Callers passing the same id, such as TransportType.BluetoothLowEnergy from
        // BluetoothStateMonitor, share one worker thread and their tasks run in submission order.
        if (getSingleThreadExecutors().get(id) != null) {
            return (ExecutorService) getSingleThreadExecutors().get(id);
        }
        ExecutorService executor  = Executors.newSingleThreadExecutor();
        getSingleThreadExecutors().put(id, executor);
        return executor;
    }

    public static ScheduledExecutorService getScheduledExecutor(int id) {
        if (getScheduledExecutors().get(id) != null) {
            return (ScheduledExecutorService) getScheduledExecutors().get(id);
        }
        // newSingleThreadScheduledExecutor runs delayed and periodic tasks on one thread, one at a
        // time.
        ScheduledExecutorService executor  = Executors.newSingleThreadScheduledExecutor();
        getScheduledExecutors().put(id, executor);
        return executor;
    }


    /**
     * These four are independent of the id maps and of each other: each is created on its first
     * call, and the same instance is returned afterwards.
     */
    public static ExecutorService getDispatchExecutor() {
        if (dispatchExecutor == null) {
            dispatchExecutor = Executors.newSingleThreadExecutor();
        }
        return dispatchExecutor;
    }

    public static ExecutorService getCallbackExecutor() {
        if (callbackExecutor == null) {
            callbackExecutor = Executors.newSingleThreadExecutor();
        }
        return callbackExecutor;
    }

    public static ExecutorService getEventExecutor() {
        if (eventExecutor == null) {
            eventExecutor = Executors.newSingleThreadExecutor();
        }
        return eventExecutor;
    }

    public static ExecutorService getTimerExecutor() {
        if (timerExecutor == null) {
            // Unlike getScheduledExecutor, this gives a plain ExecutorService with no delay or
            // period methods.
            timerExecutor = Executors.newSingleThreadExecutor();
        }
        return timerExecutor;
    }
}
