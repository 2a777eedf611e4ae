/*
 * Stores a received report as a Sugar ORM row in wxhealth_user_report, tying a report URL to a
 * user id, account id and user name, with a read flag and a receive time; toString renders it as
 * JSON using the SerializedName keys.
 */
package com.evremex.health.data.bean;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Table;

import java.util.Date;

@Table(name = "wxhealth_user_report")
public class UserReport extends SugarRecord {

    /**
     * Not marked unique, so one user id can own many reports.
     */
    @SerializedName("user_id")
    private String userId;
    @SerializedName("account_id")
    private String accountId;
    @SerializedName("user_name")
    private String userName;
    @SerializedName("has_been_read")
    private boolean hasBeenRead = false;
    @SerializedName("received_time")
    private long receivedTime = new Date().getTime();
    @SerializedName("report_url")
    private String reportUrl;

    public String getAccountId() {
        return accountId;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean hasBeenRead() {
        return hasBeenRead;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setHasBeenRead(boolean hasBeenRead) {
        this.hasBeenRead = hasBeenRead;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        return new GsonBuilder().create().toJson(this, UserReport.class);
    }
}
