/*
 * Marital status with integer codes 0 to 2, where 0 means the status is not clear.
 */
package com.evremex.health.core;

public enum MaritalStatus {
    NOT_CLEAR(0),
    MARRIED(1),
    NOT_MARRIED(2);

    private final int code;

    private MaritalStatus(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
