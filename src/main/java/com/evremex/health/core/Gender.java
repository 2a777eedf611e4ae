/*
 * Gender with integer codes; MeasureCache compares against MALE's code 1 to choose thresholds.
 */
package com.evremex.health.core;

public enum Gender {
    NOT_CLEAR(0),
    MALE(1),
    FEMALE(2);
    
    private final int code;

    Gender(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
