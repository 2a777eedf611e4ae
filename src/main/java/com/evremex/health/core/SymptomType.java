/*
 * Symptom kinds whose codes 1, 2, 4 and 8 are distinct single bits, with COMFORT at 0 meaning no
 * bit is set.
 */
package com.evremex.health.core;

public enum SymptomType {
    COMFORT(0),
    CHEST_DISCOMFORT(1),
    HEART_DISCOMFORT(2),
    HEAD_DISCOMFORT(4),
    OTHER(8);
    
    private final int code;

    SymptomType(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
