/*
 * Gson fills the private fields from the server's account JSON by their SerializedName keys, and
 * the getters only read them back.
 */
package com.evremex.health.server.entity;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in account as the server returns it under "account".
 */
public class ResponseAccount {
    @SerializedName("account_id")
    private String accountId;
    @SerializedName("account_type")
    private int accountType;
    @SerializedName("account_name")
    private String accountName;
    @SerializedName("phone_number")
    private String phoneNumber;
    @SerializedName("email")
    private String email;

    public String getAccountId() {
        return accountId;
    }

    public int getAccountType() {
        return accountType;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Builds a new Gson on each call. The output uses the same snake_case keys as the server's
     * JSON, because SerializedName also applies when writing.
     */
    @Override
    public String toString() {
        return new GsonBuilder().create().toJson(this, ResponseAccount.class);
    }
}
