/*
 * Keeps device-level settings in the default shared preferences: IDs, paired firmware details,
 * heart-rate warning limits, permission flags, mode switches and first-run flags. Each setter has
 * a matching getter that uses the same key string and supplies a default for a fresh install.
 * WxHealthApp.onCreate fills the device ID once and overwrites the app version on every launch.
 */
package com.evremex.health.app.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evremex.health.WxHealthApp;

public class DevicePrefs {

    private static DevicePrefs instance;
    private SharedPreferences preferences;

    private DevicePrefs(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Lazily created from WxHealthApp's static context, so first use must come after
     * WxHealthApp.onCreate assigns it.
     */
    public static DevicePrefs getInstance() {
        if (instance == null) {
            instance = new DevicePrefs(WxHealthApp.getAppContext());
        }
        return instance;
    }

    public void setFirmwareBluetoothAddress(String address) {

        preferences.edit().putString("firmware_bluetooth_address", address).apply();

    }

    public void setFirmwareBluetoothName(String name) {

        // This key string must stay identical to the one in getFirmwareBluetoothName, or stored
        // names would no longer be read back.
        preferences.edit().putString("firmware_bluetooth_nanme", name).apply();

    }

    public void setFirmwareSerialNumber(String serialNumber) {

        preferences.edit().putString("firmware_serial_number", serialNumber).apply();

    }

    public void setFirmwareBluetoothType(int type) {

        preferences.edit().putInt("firmware_bluetooth_type", type).apply();

    }

    public void setFirmwareVersion(String version) {

        preferences.edit().putString("firmware_version", version).apply();

    }

    public void setHrWarningEnabled(boolean enabled) {

        preferences.edit().putBoolean("hr_warning_enabled", enabled).apply();
    }

    public void setHrWarningLower(int lower) {

        // Stored as given; nothing here checks it against the upper limit, so callers must keep
        // lower below upper themselves.
        preferences.edit().putInt("hr_warning_lower", lower).apply();
    }

    public void setHrWarningUpper(int upper) {

        preferences.edit().putInt("hr_warning_upper", upper).apply();
    }

    public void setJiguangPushRegistrationId(String registrationId) {

        preferences.edit().putString("jiguang_push_registration_id", registrationId).apply();
    }

    public void setHasFineLocationPermission(boolean has) {

        preferences.edit().putBoolean("has_fine_location_permission", has).apply();

    }

    public void setHasWriteExternalStoragePermission(boolean has) {

        preferences.edit().putBoolean("has_write_external_storage_permission", has).apply();

    }

    public void setSyncDuringDataConnect(boolean sync) {

        preferences.edit().putBoolean("sync_during_data_connect", sync).apply();

    }

    /**
     * Empty until WxHealthApp.onCreate stores ANDROID_ID on the first launch.
     */
    public String getDeviceId() {

        return preferences.getString("device_id", "");

    }

    public boolean isFirstTimeLogin() {

        // Defaults to true, so a fresh install counts as a first login until
        // setFirstTimeLogin(false) is called.
        return preferences.getBoolean("first_time_login", true);
    }

    public boolean isLicenseAgreed() {

        return preferences.getBoolean("wenxin_license_agreed", false);
    }

    public String getAppVersion() {

        return preferences.getString("app_version", "");

    }

    public boolean isEnableEcgFilter() {
        return preferences.getBoolean("enable_ecg_filter", false);
    }

    public boolean isFirmwareSwitchToInfinitelyMode() {

        return preferences.getBoolean("firmware_switch_to_infinitely_mode", false);

    }

    public boolean isFirmwareSwitchToEightKMode() {

        return preferences.getBoolean("firmware_switch_to_8k_mode", false);

    }

    public String getFirmwareBluetoothName() {

        return preferences.getString("firmware_bluetooth_nanme", "");

    }

    public String getFirmwareSerialNumber() {

        return preferences.getString("firmware_serial_number", "");
    }

    public int getFirmwareBluetoothType() {

        // Returns 0 when no firmware type has been stored yet.
        return preferences.getInt("firmware_bluetooth_type", 0);
    }

    public String getFirmwareVersion() {

        return preferences.getString("firmware_version", "");

    }

    public boolean isHrWarningEnabled() {
        // Warnings are on by default, and the limit getters below default to 60 and 100, so with
        // no saved settings the accepted heart-rate range is 60 to 100.
        return preferences.getBoolean("hr_warning_enabled", true);
    }

    public int getHrWarningLower() {

        return preferences.getInt("hr_warning_lower", 60);
    }

    public int getHrWarningUpper() {

        return preferences.getInt("hr_warning_upper", 100);
    }

    public String getJiguangPushRegistrationId() {

        return preferences.getString("jiguang_push_registration_id", "");
    }

    public boolean hasFineLocationPermission() {

        // The permission flags default to false and only reflect what was last stored through
        // their setters, not the system's current grant state.
        return preferences.getBoolean("has_fine_location_permission", false);
    }

    public boolean hasWriteExternalStoragePermission() {

        return preferences.getBoolean("has_write_external_storage_permission", false);
    }

    public boolean isSyncDuringDataConnect() {

        // Defaults to true, unlike most boolean flags here.
        return preferences.getBoolean("sync_during_data_connect", true);
    }

    public void setDeviceId(String deviceId) {

        preferences.edit().putString("device_id", deviceId).apply();

    }

    public void setFirstTimeLogin(boolean firstTimeLogin) {

        preferences.edit().putBoolean("first_time_login", firstTimeLogin).apply();

    }

    public void setLicenseAgreed(boolean agreed) {

        preferences.edit().putBoolean("wenxin_license_agreed", agreed).apply();
    }

    public void setAppVersion(String version) {

        // Overwritten on each launch by WxHealthApp.onCreate with the installed version name.
        preferences.edit().putString("app_version", version).apply();
    }

    public void setEnableEcgFilter(boolean is) {

        preferences.edit().putBoolean("enable_ecg_filter", is).apply();

    }

    public void setFirmwareSwitchToInfinitelyMode(boolean switchToInfinitelyMode) {

        preferences.edit().putBoolean("firmware_switch_to_infinitely_mode", switchToInfinitelyMode).apply();

    }

    public void setFirmwareSwitchToEightKMode(boolean switchToEightKMode) {

        preferences.edit().putBoolean("firmware_switch_to_8k_mode", switchToEightKMode).apply();

    }

}
