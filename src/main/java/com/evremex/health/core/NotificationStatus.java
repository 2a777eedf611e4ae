/*
 * Notification states with integer codes 2 for received and 3 for read; no constant uses 0 or 1.
 */
package com.evremex.health.core;

public enum NotificationStatus {
    NOTIFICATION_RECEIVED(2),
    NOTIFICATION_READ(3);

    private final int code;

    NotificationStatus(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
