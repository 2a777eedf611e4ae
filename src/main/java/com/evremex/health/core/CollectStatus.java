/*
 * Carries the measurement context recorded with a collection (body status, weight, blood pressure,
 * feelings, three glucose readings and a remark) as a bean whose fields Gson maps to snake_case
 * JSON keys. The constructor presets body status and feelings from enum codes and the remark to an
 * empty string; the numeric fields otherwise start at zero. toString returns the JSON form, so
 * logging or concatenating the object yields the same text Gson writes.
 */
package com.evremex.health.core;

import androidx.annotation.Keep;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

@Keep
public final class CollectStatus {

    @SerializedName("body_status")
    private int bodyStatus;

    @SerializedName("body_weight")
    private float bodyWeight;

    @SerializedName("bp_high")
    private int bpHigh;

    @SerializedName("bp_low")
    private int bpLow;

    @SerializedName("feelings")
    private int feelings;

    @SerializedName("glucose_glycosylated_hemoglobin")
    private float glucoseGlycosylatedHemoglobin;

    @SerializedName("glucose_post_meal")
    private float glucosePostMeal;

    @SerializedName("glucose_pre_meal")
    private float glucosePreMeal;

    @SerializedName("remark")
    private String remark;

    /**
     * Because a no-argument constructor exists, Gson runs it when deserializing, so keys absent
     * from the JSON keep these defaults; weight, pressures and glucose values stay 0 until a
     * setter or parsed key changes them.
     */
    public CollectStatus() {
        super();
        bodyStatus = ExerciseState.AFTER_REST.getCode();
        feelings = SymptomType.COMFORT.getCode();
        remark = "";
    }

    public final int getBodyStatus() {
        return bodyStatus;
    }

    public final float getBodyWeight() {
        return bodyWeight;
    }

    public final int getBpHigh() {
        return bpHigh;
    }

    public final int getBpLow() {
        return bpLow;
    }

    public final int getFeelings() {
        return feelings;
    }

    public final float getGlucoseGlycosylatedHemoglobin() {
        return glucoseGlycosylatedHemoglobin;
    }

    public final float getGlucosePostMeal() {
        return glucosePostMeal;
    }

    public final float getGlucosePreMeal() {
        return glucosePreMeal;
    }

    public final String getRemark() {
        return remark;
    }

    public final void setBodyStatus(int bodyStatus) {
        this.bodyStatus = bodyStatus;
    }

    public final void setBodyWeight(float bodyWeight) {
        this.bodyWeight = bodyWeight;
    }

    public final void setBpHigh(int bpHigh) {
        this.bpHigh = bpHigh;
    }

    public final void setBpLow(int bpLow) {
        this.bpLow = bpLow;
    }

    public final void setFeelings(int feelings) {
        this.feelings = feelings;
    }

    public final void setGlucoseGlycosylatedHemoglobin(float glucoseGlycosylatedHemoglobin) {
        this.glucoseGlycosylatedHemoglobin = glucoseGlycosylatedHemoglobin;
    }

    public final void setGlucosePostMeal(float glucosePostMeal) {
        this.glucosePostMeal = glucosePostMeal;
    }

    public final void setGlucosePreMeal(float glucosePreMeal) {
        this.glucosePreMeal = glucosePreMeal;
    }

    public final void setRemark(String remark) {
        this.remark = remark;
    }

    public String toString() {
        return new GsonBuilder().create().toJson(this, CollectStatus.class);
    }
}
