/*
 * Holds one oximeter reading as public final fields that consumers read directly.
 */
package com.evremex.health.event;

/**
 * Immutable; the oximeter values are fixed when the event is built.
 */
public class VitalParamsEvent {

    public final int spo2;
    public final int pulseRate;
    public final float perfusionIndex;

    public VitalParamsEvent(int spo2, int pulseRate, float perfusionIndex) {
        this.spo2 = spo2;
        this.pulseRate = pulseRate;
        this.perfusionIndex = perfusionIndex;
    }

    @Override
    public String toString() {
        // Example: spo2 98, pulseRate 72 and perfusionIndex 3.5 give VitalParamsEvent{spo2=98,
        // pulseRate=72, perfusionIndex=3.5}.
        return "VitalParamsEvent{spo2=" + spo2 + ", pulseRate=" + pulseRate
                + ", perfusionIndex=" + perfusionIndex + "}";
    }

}
