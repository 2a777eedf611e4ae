/*
 * Bundles the ids of an account, a user and a record with a start and end index into a Gson-mapped
 * payload with snake_case keys. Nothing is set on construction, so the Strings stay null and the
 * indices stay 0 until setters or parsing fill them. toString gives the JSON form.
 */
package com.evremex.health.bean;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class CustomerServiceContent {
    @SerializedName("account_id")
    private String accountId;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("record_id")
    private String recordId;
    @SerializedName("index_record_start")
    private long indexRecordStart;
    @SerializedName("index_record_end")
    private long indexRecordEnd;
    public CustomerServiceContent(){

    }

    public String getAccountId() {
        return accountId;
    }

    public long getIndexRecordEnd() {
        return indexRecordEnd;
    }

    public long getIndexRecordStart() {
        return indexRecordStart;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getUserId() {
        return userId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setIndexRecordEnd(long indexRecordEnd) {
        this.indexRecordEnd = indexRecordEnd;
    }

    public void setIndexRecordStart(long indexRecordStart) {
        this.indexRecordStart = indexRecordStart;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // The default Gson leaves out null fields, so an id that was never set is absent from the
        // output rather than written as null.
        return new GsonBuilder().create().toJson(this, CustomerServiceContent.class);
    }
}
