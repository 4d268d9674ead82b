package com.lantavel.hype.drivers.ble.gatt;

/**
 * Receives the changes of the flag bits CharacteristicFlags reads from the control
 * characteristic; each method fires only when its bit changes.
 */
interface FlagListener {
    /**
     * Each set/cleared pair covers one bit, so for a bit the two alternate.
     */
    void onReadySet();

    void onReadyCleared();

    void onNotifySet();

    void onNotifyCleared();

    void onWriteSet();

    void onWriteCleared();
}
