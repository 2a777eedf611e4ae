/*
 * Describes the content of a customer-service request: an account, a user and a measurement
 * record, plus a start and end record index, serialized by Gson under the @SerializedName keys.
 * The constructor fills the account and user ids with the literal strings "account_id" and
 * "current_user_id" and the record id with an empty string, so real ids must come through the
 * setters.
 */
package com.evremex.health.core;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * OPTIONALS
 * account_id  string 帐号
 * user_id    string 用户ID
 * record_id    string 测量记录
 */
@Keep
public final class CustomerServiceContent {
    @SerializedName("account_id")
    private String accountId;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("record_id")
    private String recordId;

    /**
     * Serialized as index_record_start and index_record_end alongside the three fields the class
     * comment lists; both start at 0.
     */
    @SerializedName("index_record_start")
    private long indexRecordStart;

    @SerializedName("index_record_end")
    private long indexRecordEnd;

    public CustomerServiceContent() {
        super();
        accountId = "account_id";
        userId = "current_user_id";
        recordId = "";
    }

    public final String getAccountId() {
        return accountId;
    }

    public final long getIndexRecordEnd() {
        return indexRecordEnd;
    }

    public final long getIndexRecordStart() {
        return indexRecordStart;
    }

    public final String getRecordId() {
        return recordId;
    }

    public final String getUserId() {
        return userId;
    }

    public final void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public final void setIndexRecordEnd(long indexRecordEnd) {
        this.indexRecordEnd = indexRecordEnd;
    }

    public final void setIndexRecordStart(long indexRecordStart) {
        this.indexRecordStart = indexRecordStart;
    }

    public final void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

}
