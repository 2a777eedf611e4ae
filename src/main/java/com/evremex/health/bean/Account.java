/*
 * Holds one account's profile as a Gson-mapped object. @SerializedName fixes the JSON keys for id,
 * name, type and phone number, while realName, email, age and gender are written under their own
 * field names. Callers move values through plain getters and setters, and toString renders the
 * whole object as JSON.
 */
package com.evremex.health.bean;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class Account {
    @SerializedName("account_id")
    private String account_id;
    @SerializedName("account_name")
    private String account_name;
    @SerializedName("account_type")
    private int account_type;
    @SerializedName("phone_number")
    private String phoneNumber;
    private String realName;
    private String email;
    private int age;
    private int gender;

    /**
     * Sets gender to 0 explicitly. Gson runs this constructor before filling fields, so gender
     * stays 0 when the JSON has no gender key.
     */
    public Account() {
        setGender(0);
    }

    public String getAccount_id() {
        return account_id;
    }

    public String getAccount_name() {
        return account_name;
    }

    public int getAccount_type() {
        return account_type;
    }

    public int getAge() {
        return age;
    }

    public String getEmail() {
        return email;
    }

    public int getGender() {
        return gender;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getRealName() {
        return realName;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public void setAccount_name(String account_name) {
        this.account_name = account_name;
    }

    public void setAccount_type(int account_type) {
        this.account_type = account_type;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    @Override
    public String toString() {
        // Builds a new Gson on every call. Fields holding null are left out of the output because
        // the default Gson skips nulls.
        return new GsonBuilder().create().toJson(this, Account.class);
    }
}
