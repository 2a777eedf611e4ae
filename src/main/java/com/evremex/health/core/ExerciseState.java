/*
 * Exercise conditions, each with an integer code; the codes 1, 2 and 4 are distinct powers of two.
 */
package com.evremex.health.core;

public enum ExerciseState {
    AFTER_EXERCISE(1),
    AFTER_REST(2),
    LITTLE_EXERCISE(4);
    
    private final int code;

    ExerciseState(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
