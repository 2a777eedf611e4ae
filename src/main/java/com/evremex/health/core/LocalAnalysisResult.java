/*
 * Carries the output of a local heart analysis: diagnosis codes per category, mean heart rate,
 * arrhythmia statistics and arrays kept as strings. Each field maps to JSON through its snake_case
 * name, and toString renders the whole object as JSON. The constructor starts every diagnosis code
 * at UNKNOWN except the two heart sound codes, which start at WAIT_FOR_FEEDBACK, so an unset
 * category still reads as a valid DiagnoseResult code.
 */
package com.evremex.health.core;

import androidx.annotation.Keep;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * Kept from shrinking so that Gson reflection finds the fields under their declared names.
 */
@Keep
public final class LocalAnalysisResult {

    /**
     * Starts as an empty string rather than null, so it appears in JSON even when never set, while
     * the other string fields start null and are left out by default Gson.
     */
    @SerializedName(value = "algorithm_version")
    private String algorithmVersion = "";

    @SerializedName(value = "arrhythmia_range_str")
    private String arRange;

    @SerializedName(value = "arrhythmia_ratio")
    private float arrhythmiaRatio;

    /**
     * Each diagnose field holds a DiagnoseResult code that DiagnoseResult.Companion.find can turn
     * back into a constant.
     */
    @SerializedName(value = "diagnose_blood_pressure")
    private int diagnoseBP;

    @SerializedName(value = "diagnose_blood_sugar_post")
    private int diagnoseBSPost;

    @SerializedName(value = "diagnose_blood_sugar_pre")
    private int diagnoseBSPre;

    @SerializedName(value = "diagnose_hr")
    private int diagnoseHR;

    @SerializedName(value = "diagnose_hemoglobin")
    private int diagnoseHemoglobin;

    @SerializedName(value = "diagnose_rr")
    private int diagnoseRR;

    @SerializedName(value = "diagnose_sound1")
    private int diagnoseSound1;

    @SerializedName(value = "diagnose_sound2")
    private int diagnoseSound2;

    @SerializedName(value = "ecg_valid_array")
    private String ecgValidArray;

    /**
     * Parsing reads either heart_rate_average or heart_rate, but output always uses
     * heart_rate_average.
     */
    @SerializedName(alternate = {"heart_rate"}, value = "heart_rate_average")
    private float meanHeartRate;

    @SerializedName(value = "num_arrhythmia")
    private int numArrhythmia;

    @SerializedName(value = "rr_array")
    private String rrArray;

    /**
     * Starts at 0 and, like the counts and the ratio, is written as 0 when never set, because
     * primitives have no null.
     */
    @SerializedName(value = "total_period_analyzed")
    private int totalPeriod;

    public LocalAnalysisResult() {
        // it is UNKNOWN with code -1, so six codes start at -1 while the two sound codes start at
        // 6.
        DiagnoseResult it = DiagnoseResult.UNKNOWN;
        this.diagnoseHR = it.getDiagnose();
        this.diagnoseRR = it.getDiagnose();
        this.diagnoseSound1 = DiagnoseResult.WAIT_FOR_FEEDBACK.getDiagnose();
        this.diagnoseSound2 = DiagnoseResult.WAIT_FOR_FEEDBACK.getDiagnose();
        this.diagnoseBP = it.getDiagnose();
        this.diagnoseBSPre = it.getDiagnose();
        this.diagnoseBSPost = it.getDiagnose();
        this.diagnoseHemoglobin = it.getDiagnose();
    }

    public final String getAlgorithmVersion() {
        return this.algorithmVersion;
    }

    public final String getArRange() {
        return this.arRange;
    }

    public final float getArrhythmiaRatio() {
        return this.arrhythmiaRatio;
    }

    public final int getDiagnoseBP() {
        return this.diagnoseBP;
    }

    public final int getDiagnoseBSPost() {
        return this.diagnoseBSPost;
    }

    public final int getDiagnoseBSPre() {
        return this.diagnoseBSPre;
    }

    public final int getDiagnoseHR() {
        return this.diagnoseHR;
    }

    public final int getDiagnoseHemoglobin() {
        return this.diagnoseHemoglobin;
    }

    public final int getDiagnoseRR() {
        return this.diagnoseRR;
    }

    public final int getDiagnoseSound1() {
        return this.diagnoseSound1;
    }

    public final int getDiagnoseSound2() {
        return this.diagnoseSound2;
    }

    public final String getEcgValidArray() {
        return this.ecgValidArray;
    }

    public final float getMeanHeartRate() {
        return this.meanHeartRate;
    }

    public final int getNumArrhythmia() {
        return this.numArrhythmia;
    }

    public final String getRrArray() {
        return this.rrArray;
    }

    public final int getTotalPeriod() {
        return this.totalPeriod;
    }

    /**
     * Accepts null, in which case the version drops out of the JSON despite the empty default.
     */
    public final void setAlgorithmVersion(String algorithmVersion) {
        this.algorithmVersion = algorithmVersion;
    }

    public final void setArRange(String arRange) {
        this.arRange = arRange;
    }

    public final void setArrhythmiaRatio(float arrhythmiaRatio) {
        this.arrhythmiaRatio = arrhythmiaRatio;
    }

    public final void setDiagnoseBP(int diagnoseBP) {
        this.diagnoseBP = diagnoseBP;
    }

    public final void setDiagnoseBSPost(int diagnoseBSPost) {
        this.diagnoseBSPost = diagnoseBSPost;
    }

    public final void setDiagnoseBSPre(int diagnoseBSPre) {
        this.diagnoseBSPre = diagnoseBSPre;
    }

    public final void setDiagnoseHR(int diagnoseHR) {
        this.diagnoseHR = diagnoseHR;
    }

    public final void setDiagnoseHemoglobin(int diagnoseHemoglobin) {
        this.diagnoseHemoglobin = diagnoseHemoglobin;
    }

    public final void setDiagnoseRR(int diagnoseRR) {
        this.diagnoseRR = diagnoseRR;
    }

    public final void setDiagnoseSound1(int diagnoseSound1) {
        this.diagnoseSound1 = diagnoseSound1;
    }

    public final void setDiagnoseSound2(int diagnoseSound2) {
        this.diagnoseSound2 = diagnoseSound2;
    }

    public final void setEcgValidArray(String ecgValidArray) {
        this.ecgValidArray = ecgValidArray;
    }

    public final void setMeanHeartRate(float meanHeartRate) {
        this.meanHeartRate = meanHeartRate;
    }

    public final void setNumArrhythmia(int numArrhythmia) {
        this.numArrhythmia = numArrhythmia;
    }

    public final void setRrArray(String rrArray) {
        this.rrArray = rrArray;
    }

    public final void setTotalPeriod(int totalPeriod) {
        this.totalPeriod = totalPeriod;
    }

    @Override
    public String toString() {
        // Builds a fresh default Gson on each call, so nulls are omitted and none of the
        // JsonSerializers exclusions apply; float fields print as decimals, for example 72.0.
        return new GsonBuilder().create().toJson(this, LocalAnalysisResult.class);
    }
}
