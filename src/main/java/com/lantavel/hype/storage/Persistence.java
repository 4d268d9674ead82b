/*
 * Declares no methods; StorageHolder holds any implementation through this type.
 */
package com.lantavel.hype.storage;

public interface Persistence {
}
