/*
 * Holds one shared Persistence, created at class load as a SharedPreferencesStorage; the storage
 * field is public and can be replaced.
 */
package com.lantavel.hype.storage;

public final class StorageHolder {
    private StorageHolder(Persistence storage) {
        this.storage = storage;
    }

    // Vars
    public  static StorageHolder instance = new StorageHolder(new SharedPreferencesStorage());
    public Persistence storage;
}
