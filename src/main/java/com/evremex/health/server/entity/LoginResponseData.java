/*
 * Gson wrapper whose single account field maps to the JSON key "account", with a getter, a setter
 * and a toString that returns it as JSON.
 */
package com.evremex.health.server.entity;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class LoginResponseData {
    @SerializedName("account")
    private ResponseAccount account;

    public ResponseAccount getAccount() {
        return account;
    }

    public void setAccount(ResponseAccount account) {
        this.account = account;
    }

    @Override
    public String toString() {
        return new GsonBuilder().create().toJson(this, LoginResponseData.class);
    }
}
