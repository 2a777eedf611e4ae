/*
 * Receives the server's feedback on an analysis as public Gson-mapped fields. The constructor's
 * defaults stay in place for any key the JSON leaves out.
 */
package com.evremex.health.bean;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class FeedbackAnalysisResult {
    @SerializedName("diagnose")
    public String diagnose;
    @SerializedName("heart_rate")
    public int heartRate;
    @SerializedName("num_arrhythmia")
    public int numArrhythmia;
    @SerializedName("total_period_analyzed")
    public int totalPeriodsAnalyzed;
    @SerializedName("diagnose_hr")
    public int diagnoseHR;
    @SerializedName("diagnose_rr")
    public int diagnoseRR;
    @SerializedName("diagnoseS1")
    public int diagnoseS1;
    @SerializedName("diagnoseS2")
    public int diagnoseS2;
    @SerializedName("has_been_read")
    public boolean hasBeenRead;

    /**
     * Example: parsing {"heart_rate":72} gives diagnoseHR, diagnoseRR, diagnoseS1 and diagnoseS2
     * of -1 and hasBeenRead true, because Gson runs this constructor first.
     */
    public FeedbackAnalysisResult() {
        diagnoseHR = -1;
        diagnoseRR = -1;
        diagnoseS1 = -1;
        diagnoseS2 = -1;
        hasBeenRead = true;
    }

    @Override
    public String toString() {
        return new GsonBuilder().create().toJson(this, FeedbackAnalysisResult.class);
    }
}
