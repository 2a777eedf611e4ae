/*
 * Five sync states, each tied to a fixed integer code from -1 to 3, read through getValue.
 */
package com.evremex.health.core;

public enum SyncStatus {

    NOT_SYNCED_YET(-1),
    SYNCING(0),
    SYNCED(1),
    NEW_CREATED(2),
    NEED_DELETE(3);

    private final int value;

    SyncStatus(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
