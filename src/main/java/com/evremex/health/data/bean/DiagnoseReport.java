/*
 * Holds one report entry that Sugar ORM stores as a row of the annotated table and Gson maps to
 * and from JSON through the @SerializedName keys; it only stores fields and renders itself as
 * JSON.
 */
package com.evremex.health.data.bean;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.util.Date;

@Table(name = "wxhealth_diagnose_report")
public class DiagnoseReport extends SugarRecord {

    @Unique
    @SerializedName("record_id")
    private String recordID;

    @SerializedName("account_id")
    private String accountId;
    @SerializedName("user_name")
    private String userName;
    @SerializedName("collect_time")
    private long collectTime;
    @SerializedName("report_url")
    private String reportUrl;
    @SerializedName("has_been_read")
    private boolean hasBeenRead = false;
    /**
     * This defaults to the construction time in epoch milliseconds; Gson builds objects through
     * the no-argument constructor, so JSON without received_time keeps that time.
     */
    @SerializedName("received_time")
    private long receivedTime = new Date().getTime();

    public DiagnoseReport() {}

    public String getAccountId() {
        return accountId;
    }

    public long getCollectTime() {
        return collectTime;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public String getRecordID() {
        return recordID;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * New reports start unread, because hasBeenRead is initialised to false.
     */
    public boolean hasBeenRead() {
        return hasBeenRead;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setCollectTime(long collectTime) {
        this.collectTime = collectTime;
    }

    public void setHasBeenRead(boolean hasBeenRead) {
        this.hasBeenRead = hasBeenRead;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public void setRecordID(String recordID) {
        this.recordID = recordID;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        // A default Gson serializes the fields under the same keys used for parsing, so the output
        // can be read back as a DiagnoseReport.
        return new GsonBuilder().create().toJson(this, DiagnoseReport.class);
    }
}
