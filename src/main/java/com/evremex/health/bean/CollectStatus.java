/*
 * Carries one set of self-reported readings under fixed JSON keys for Gson: body status, feelings,
 * blood pressure and three glucose values. The constructor and clear() share the same baseline, so
 * one object can be reused across entries by calling clear() between them. Setters then overwrite
 * single readings, and toString serializes the whole set.
 */
package com.evremex.health.bean;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class CollectStatus {
    @SerializedName("body_status")
    private int bodyStatus;
    @SerializedName("feelings")
    private int feelings;
    @SerializedName("bp_high")
    private int bp_high;
    @SerializedName("bp_low")
    private int bp_low;
    @SerializedName("glucose_pre_meal")
    private float glucosePreMeal;
    @SerializedName("glucose_post_meal")
    private float glucosePostMeal;
    @SerializedName("glucose_glycosylated_hemoglobin")
    private float glucoseGlycosylatedHemoglobin;


    /**
     * Only bodyStatus and feelings need setting here, because the int and float readings already
     * start at 0 as Java defaults.
     */
    public CollectStatus() {
        bodyStatus = 2;
        feelings = 0;
    }

    /**
     * Restores exactly the constructor's state: bodyStatus 2 and everything else 0. A field added
     * to the class must also be reset here, or its value will carry into the next use.
     */
    public void clear() {
        bodyStatus = 2;
        feelings = 0;
        bp_high = 0;
        bp_low = 0;
        glucosePreMeal = 0;
        glucosePostMeal = 0;
        glucoseGlycosylatedHemoglobin = 0;
    }

    public int getBodyStatus() {
        return bodyStatus;
    }

    public int getBp_high() {
        return bp_high;
    }

    public int getBp_low() {
        return bp_low;
    }

    public int getFeelings() {
        return feelings;
    }

    public float getGlucoseGlycosylatedHemoglobin() {
        return glucoseGlycosylatedHemoglobin;
    }

    public float getGlucosePostMeal() {
        return glucosePostMeal;
    }

    public float getGlucosePreMeal() {
        return glucosePreMeal;
    }

    public void setBodyStatus(int bodyStatus) {
        this.bodyStatus = bodyStatus;
    }

    public void setBp_high(int bp_high) {
        this.bp_high = bp_high;
    }

    public void setBp_low(int bp_low) {
        this.bp_low = bp_low;
    }

    public void setFeelings(int feelings) {
        this.feelings = feelings;
    }

    public void setGlucoseGlycosylatedHemoglobin(float glucoseGlycosylatedHemoglobin) {
        this.glucoseGlycosylatedHemoglobin = glucoseGlycosylatedHemoglobin;
    }

    public void setGlucosePostMeal(float glucosePostMeal) {
        this.glucosePostMeal = glucosePostMeal;
    }

    public void setGlucosePreMeal(float glucosePreMeal) {
        this.glucosePreMeal = glucosePreMeal;
    }

    @Override
    public String toString() {
        return new GsonBuilder().create().toJson(this, CollectStatus.class);
    }
}
