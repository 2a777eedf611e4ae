/*
 * Holds one feedback entry that Sugar ORM persists in the annotated table and Gson maps to JSON
 * through the @SerializedName keys. Besides identity and time fields, it carries counts, validity
 * flags and four coded diagnose values. The class only stores these values, with plain getters and
 * setters, and renders itself as JSON in toString().
 */
package com.evremex.health.data.bean;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.evremex.health.core.DiagnoseResult;

import java.util.Date;

@Table(name = "wxhealth_server_feedback")
public class Feedback extends SugarRecord {

    @Unique
    @SerializedName("record_id")
    private String recordID;

    @SerializedName("account_id")
    private String accountId;
    @SerializedName("user_name")
    private String userName;
    @SerializedName("collect_time")
    private long collectTime;
    /**
     * The int fields without an initialiser, such as this one, default to 0 when absent from the
     * JSON or never set.
     */
    @SerializedName("heart_rate")
    private int heartRate;
    @SerializedName("ecg_valid")
    private boolean ecgValid;
    @SerializedName("pcg_valid")
    private boolean pcgValid;
    @SerializedName("num_arrhythmia")
    private int numArrhythmia;
    @SerializedName("diagnose_content")
    private String diagnoseContent;
    /**
     * The four coded diagnose fields start at the int code of DiagnoseResult.UNKNOWN rather than
     * 0. Gson creates objects through the no-argument constructor, so this also applies when the
     * JSON omits their keys.
     */
    @SerializedName("diagnose_hr")
    private int diagnoseHR = DiagnoseResult.UNKNOWN.getDiagnose();
    @SerializedName("diagnose_rr")
    private int diagnoseRR = DiagnoseResult.UNKNOWN.getDiagnose();
    /**
     * This key and the next are camelCase, unlike the snake_case keys around them, and Gson
     * matches them exactly as written.
     */
    @SerializedName("diagnoseS1")
    private int diagnoseS1 = DiagnoseResult.UNKNOWN.getDiagnose();
    @SerializedName("diagnoseS2")
    private int diagnoseS2 = DiagnoseResult.UNKNOWN.getDiagnose();
    /**
     * The field name is plural while the JSON key is singular; Gson matches the key, not the field
     * name.
     */
    @SerializedName("total_period_analyzed")
    private int totalPeriodsAnalyzed;
    @SerializedName("has_been_read")
    private boolean hasBeenRead = false;
    /**
     * This defaults to the construction time in epoch milliseconds and is kept when the JSON lacks
     * received_time.
     */
    @SerializedName("received_time")
    private long receivedTime = new Date().getTime();

    public Feedback() {}

    public String getAccountId() {
        return accountId;
    }

    public long getCollectTime() {
        return collectTime;
    }

    public String getDiagnoseContent() {
        return diagnoseContent;
    }

    /**
     * Returns the raw int code, so compare it with DiagnoseResult codes obtained through
     * getDiagnose(), not with enum instances.
     */
    public int getDiagnoseHR() {
        return diagnoseHR;
    }

    public int getDiagnoseRR() {
        return diagnoseRR;
    }

    public int getDiagnoseS1() {
        return diagnoseS1;
    }

    public int getDiagnoseS2() {
        return diagnoseS2;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public int getNumArrhythmia() {
        return numArrhythmia;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public String getRecordID() {
        return recordID;
    }

    public int getTotalPeriodsAnalyzed() {
        return totalPeriodsAnalyzed;
    }

    public String getUserName() {
        return userName;
    }

    public boolean hasBeenRead() {
        return hasBeenRead;
    }

    public boolean isEcgValid() {
        return ecgValid;
    }

    public boolean isPcgValid() {
        return pcgValid;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setCollectTime(long collectTime) {
        this.collectTime = collectTime;
    }

    public void setDiagnoseContent(String diagnoseContent) {
        this.diagnoseContent = diagnoseContent;
    }

    /**
     * No range check is made, so any int is stored, including one that matches no DiagnoseResult
     * code.
     */
    public void setDiagnoseHR(int diagnoseHR) {
        this.diagnoseHR = diagnoseHR;
    }

    public void setDiagnoseRR(int diagnoseRR) {
        this.diagnoseRR = diagnoseRR;
    }

    public void setDiagnoseS1(int diagnoseS1) {
        this.diagnoseS1 = diagnoseS1;
    }

    public void setDiagnoseS2(int diagnoseS2) {
        this.diagnoseS2 = diagnoseS2;
    }

    public void setEcgValid(boolean ecgValid) {
        this.ecgValid = ecgValid;
    }

    public void setHasBeenRead(boolean hasBeenRead) {
        this.hasBeenRead = hasBeenRead;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setNumArrhythmia(int numArrhythmia) {
        this.numArrhythmia = numArrhythmia;
    }

    public void setPcgValid(boolean pcgValid) {
        this.pcgValid = pcgValid;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public void setRecordID(String recordID) {
        this.recordID = recordID;
    }

    public void setTotalPeriodsAnalyzed(int totalPeriodsAnalyzed) {
        this.totalPeriodsAnalyzed = totalPeriodsAnalyzed;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        // A default Gson writes every field under its serialized key, giving the same JSON shape
        // that parsing expects.
        return new GsonBuilder().create().toJson(this, Feedback.class);
    }
}
