/*
 * Immutable event holding a single float value, read through getValue.
 */
package com.evremex.health.event;

public class BodyTempEvent {

    private final float value;


    public BodyTempEvent(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
