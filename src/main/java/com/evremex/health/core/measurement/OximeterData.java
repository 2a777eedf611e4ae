/*
 * Holds one oximeter reading set as parallel arrays and prints itself as pretty JSON through Gson,
 * using the serialized key names rather than the field names.
 */
package com.evremex.health.core.measurement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class OximeterData {

    /**
     * Has a setter but no getter, so its value leaves the object only through the Gson output.
     */
    @SerializedName("healforce_device_name")
    private String deviceName;

    @SerializedName("bo_sao2")
    private int sao2[];

    @SerializedName("bo_pulse_rate")
    private int pulseRate[];

    @SerializedName("bo_perfusion_index")
    private float perfusionIndex[];

    public float[] getPerfusionIndex() {
        return this.perfusionIndex;
    }

    public int[] getPulseRate() {
        return this.pulseRate;
    }

    public int[] getSao2() {
        return this.sao2;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * These setters store the caller's array reference, so later edits to that array show up here.
     */
    public void setPerfusionIndex(float perfusionIndex[]) {
        this.perfusionIndex = perfusionIndex;
    }

    public void setPulseRate(int pulseRate[]) {
        this.pulseRate = pulseRate;
    }

    public void setSao2(int sao2[]) {
        this.sao2 = sao2;
    }

    @Override
    public String toString() {
        // Gson leaves null fields out by default, so any array never set is absent from the
        // output.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(this, OximeterData.class);
    }
}
