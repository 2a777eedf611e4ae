/*
 * Stores account details in the app's default shared preferences behind a lazily created
 * singleton. Every string getter returns an empty string when its key is absent, and clear resets
 * all fields. CurrentUserPrefs and DevicePrefs use the same preference file, so key names must
 * stay distinct across the three classes.
 */
package com.evremex.health.app.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evremex.health.WxHealthApp;

public class AccountPrefs {

    private static AccountPrefs instance;
    private SharedPreferences preferences;

    private AccountPrefs(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Created on first call from WxHealthApp's static context, so it must not run before
     * WxHealthApp.onCreate has assigned that context.
     */
    public static AccountPrefs getInstance() {
        if (instance == null) {
            instance = new AccountPrefs(WxHealthApp.getAppContext());
        }
        return instance;
    }

    /**
     * Writes reset values rather than removing keys: strings become "", age and gender 0, and type
     * -1, apart from the password handled below.
     */
    public static void clear() {
        AccountPrefs accountPrefs = getInstance();
        accountPrefs.setWxCookie("");
        accountPrefs.setAccountId("");
        accountPrefs.setAccountName("");
        accountPrefs.setAccountAge(0);
        accountPrefs.setAccountEmailAddress("");
        // Passing null to putString removes the key, so getAccountPassword then falls back to its
        // default "".
        accountPrefs.setAccountPassword(null);
        accountPrefs.setAccountGender(0);
        accountPrefs.setAccountPhoneNumber("");
        accountPrefs.setAccountRealName("");
        accountPrefs.setAccountType(-1);
    }

    public String getAccountEmailAddress() {
        return preferences.getString("account_email_address", "");
    }

    public String getAccountId() {
        return preferences.getString("account_id", "");
    }

    public String getAccountName() {
        return preferences.getString("account_name", "");
    }

    public String getAccountPassword() {
        return preferences.getString("account_password", "");
    }

    public String getAccountPhoneNumber() {
        return preferences.getString("account_phone_number", "");
    }

    public String getWxCookie() {
        return preferences.getString("wx_cookie", "");
    }

    public void setAccountAge(int age) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        preferences.edit().putInt("account_age", age).apply();
    }

    public void setAccountEmailAddress(String emailAddress) {
        preferences.edit()
                .putString("account_email_address", emailAddress)
                .apply();
    }

    public void setAccountGender(int gender) {
        preferences.edit().putInt("account_gender", gender).apply();
    }

    public void setAccountId(String accountId) {
        preferences.edit().putString("account_id", accountId).apply();
    }

    public void setAccountName(String accountName) {
        preferences.edit().putString("account_name", accountName).apply();
    }

    public void setAccountPassword(String password) {
        preferences.edit().putString("account_password", password).apply();
    }

    public void setAccountPhoneNumber(String phoneNumber) {
        preferences.edit().putString("account_phone_number", phoneNumber).apply();
    }

    public void setAccountRealName(String realName) {
        preferences.edit().putString("account_real_name", realName).apply();
    }

    public void setAccountType(int type) {
        preferences.edit().putInt("account_type", type).apply();
    }

    public void setWxCookie(String cookie) {
        preferences.edit().putString("wx_cookie", cookie).apply();
    }

}
