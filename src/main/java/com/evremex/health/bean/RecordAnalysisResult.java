/*
 * Holds the result of analysing one record as a Gson-mapped object. It contains scalar heart-rate
 * statistics, an arrhythmia count and ratio, several per-period series kept as strings, and
 * integer diagnosis codes for heart rate, RR, two heart sounds, blood pressure, blood sugar before
 * and after meals, and hemoglobin. The constructor seeds the diagnosis codes with defaults that
 * survive parsing whenever the JSON omits a key, while the statistics and strings start at 0 or
 * null. Values are read and written through paired getters and setters, and toString turns the
 * object back into JSON under the same keys.
 */
package com.evremex.health.bean;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class RecordAnalysisResult {
    /**
     * Has no access modifier, so it is package-private, yet Gson still reads and writes it as
     * "algorithm_version". Classes outside the package go through the getter and setter.
     */
    @SerializedName("algorithm_version")
    String algorithmVersion;
    @SerializedName("heart_rate")
    private float heartRate; // average heart rate
    @SerializedName("num_arrhythmia")
    private int numArrhythmia; // number of arrhythmia
    @SerializedName("arrhythmia_ratio")
    private float arrhythmiaRatio;
    @SerializedName("max_heart_rate")
    private float maxHRate; // max heart rate
    @SerializedName("min_heart_rate")
    private float minHRate; // min heart rate
    /**
     * totalPeriodsAnalyzed, numArrhythmia and the rate fields get no defaults, so a missing key
     * leaves 0, which cannot be told apart from a real zero.
     */
    @SerializedName("total_period_analyzed")
    private int totalPeriodsAnalyzed;
    /**
     * The array-named fields and the two noise fields are plain Strings, so they must arrive as
     * JSON strings. A JSON array under one of these keys makes parsing throw JsonSyntaxException.
     */
    @SerializedName("ecg_valid_array")
    private String strEcgValidArray;
    @SerializedName("pcg_valid_array")
    private String strPcgValidArray;
    @SerializedName("heart_rate_array")
    private String strHeartRateArray;
    @SerializedName("rr_array")
    private String strRRArray;
    @SerializedName("arrhythmia_range_str")
    private String arRange;
    @SerializedName("diagnose_hr")
    private int diagnoseHR;
    @SerializedName("diagnose_rr")
    private int diagnoseRR;
    @SerializedName("diagnose_sound1")
    private int diagnoseSound1;
    @SerializedName("diagnose_sound2")
    private int diagnoseSound2;
    @SerializedName("diagnose_blood_pressure")
    private int diagnoseBP;
    @SerializedName("diagnose_blood_sugar_pre")
    private int diagnoseBSPre;
    @SerializedName("diagnose_blood_sugar_post")
    private int diagnoseBSPost;
    @SerializedName("diagnose_hemoglobin")
    private int diagnoseHemoglobin;
    @SerializedName("sound_noise_s1s2")
    private String strNoiseS1S2Array;
    @SerializedName("sound_noise_s2s1")
    private String strNoiseS2S1Array;

    /**
     * The two sound diagnoses default to 6 and the other six codes to -1. Because Gson calls this
     * constructor before applying the JSON, parsing {"diagnose_hr":0} yields diagnoseHR 0,
     * diagnoseSound1 and diagnoseSound2 of 6, and -1 for RR, blood pressure, both blood sugars and
     * hemoglobin.
     */
    public RecordAnalysisResult() {
        setDiagnoseHR(-1);
        setDiagnoseRR(-1);
        setDiagnoseSound1(6);
        setDiagnoseSound2(6);
        setDiagnoseBP(-1);
        setDiagnoseBSPre(-1);
        setDiagnoseBSPost(-1);
        setDiagnoseHemoglobin(-1);
    }

    public String getAlgorithmVersion() {
        return algorithmVersion;
    }

    public String getArRange() {
        return arRange;
    }

    public float getArrhythmiaRatio() {
        return arrhythmiaRatio;
    }

    public int getDiagnoseBP() {
        return diagnoseBP;
    }

    public int getDiagnoseBSPost() {
        return diagnoseBSPost;
    }

    public int getDiagnoseBSPre() {
        return diagnoseBSPre;
    }

    public int getDiagnoseHR() {
        return diagnoseHR;
    }

    public int getDiagnoseHemoglobin() {
        return diagnoseHemoglobin;
    }

    public int getDiagnoseRR() {
        return diagnoseRR;
    }

    public int getDiagnoseSound1() {
        return diagnoseSound1;
    }

    public int getDiagnoseSound2() {
        return diagnoseSound2;
    }

    public float getHeartRate() {
        return heartRate;
    }

    public float getMaxHRate() {
        return maxHRate;
    }

    public float getMinHRate() {
        return minHRate;
    }

    public int getNumArrhythmia() {
        return numArrhythmia;
    }

    public String getStrEcgValidArray() {
        return strEcgValidArray;
    }

    public String getStrHeartRateArray() {
        return strHeartRateArray;
    }

    public String getStrNoiseS1S2Array() {
        return strNoiseS1S2Array;
    }

    public String getStrNoiseS2S1Array() {
        return strNoiseS2S1Array;
    }

    public String getStrPcgValidArray() {
        return strPcgValidArray;
    }

    public String getStrRRArray() {
        return strRRArray;
    }

    public int getTotalPeriodsAnalyzed() {
        return totalPeriodsAnalyzed;
    }

    public void setAlgorithmVersion(String algorithmVersion) {
        this.algorithmVersion = algorithmVersion;
    }

    public void setArRange(String arRange) {
        this.arRange = arRange;
    }

    public void setArrhythmiaRatio(float arrhythmiaRatio) {
        this.arrhythmiaRatio = arrhythmiaRatio;
    }

    public void setDiagnoseBP(int diagnoseBP) {
        this.diagnoseBP = diagnoseBP;
    }

    public void setDiagnoseBSPost(int diagnoseBSPost) {
        this.diagnoseBSPost = diagnoseBSPost;
    }

    public void setDiagnoseBSPre(int diagnoseBSPre) {
        this.diagnoseBSPre = diagnoseBSPre;
    }

    public void setDiagnoseHR(int diagnoseHR) {
        this.diagnoseHR = diagnoseHR;
    }

    public void setDiagnoseHemoglobin(int diagnoseHemoglobin) {
        this.diagnoseHemoglobin = diagnoseHemoglobin;
    }

    public void setDiagnoseRR(int diagnoseRR) {
        this.diagnoseRR = diagnoseRR;
    }

    public void setDiagnoseSound1(int diagnoseSound1) {
        this.diagnoseSound1 = diagnoseSound1;
    }

    public void setDiagnoseSound2(int diagnoseSound2) {
        this.diagnoseSound2 = diagnoseSound2;
    }

    public void setHeartRate(float heartRate) {
        this.heartRate = heartRate;
    }

    public void setMaxHRate(float maxHRate) {
        this.maxHRate = maxHRate;
    }

    public void setMinHRate(float minHRate) {
        this.minHRate = minHRate;
    }

    public void setNumArrhythmia(int numArrhythmia) {
        this.numArrhythmia = numArrhythmia;
    }

    public void setStrEcgValidArray(String strEcgValidArray) {
        this.strEcgValidArray = strEcgValidArray;
    }

    public void setStrHeartRateArray(String strHeartRateArray) {
        this.strHeartRateArray = strHeartRateArray;
    }

    public void setStrNoiseS1S2Array(String strNoiseS1S2Array) {
        this.strNoiseS1S2Array = strNoiseS1S2Array;
    }

    public void setStrNoiseS2S1Array(String strNoiseS2S1Array) {
        this.strNoiseS2S1Array = strNoiseS2S1Array;
    }

    public void setStrPcgValidArray(String strPcgValidArray) {
        this.strPcgValidArray = strPcgValidArray;
    }

    public void setStrRRArray(String strRRArray) {
        this.strRRArray = strRRArray;
    }

    public void setTotalPeriodsAnalyzed(int totalPeriodsAnalyzed) {
        this.totalPeriodsAnalyzed = totalPeriodsAnalyzed;
    }

    @Override
    public String toString() {
        // Serializes with the @SerializedName keys, so the output can be parsed back into this
        // class. Null strings are dropped by the default Gson, and parsing the output back leaves
        // them null.
        return new GsonBuilder().create().toJson(this, RecordAnalysisResult.class);
    }
}
