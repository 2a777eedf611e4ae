/*
 * Takes a snapshot of device, screen, phone and locale attributes plus the user's data-sync
 * setting, and Gson serializes it under the snake_case names set by SerializedName. The
 * no-argument constructor passes a full bitmask to the masked constructor. That constructor
 * replaces each placeholder argument with a live reading from AndroidUtilCode utilities, Build
 * fields or DevicePrefs, then hands off to the plain constructor that assigns the fields. All
 * fields are final, so an instance reflects the device only as it was at construction.
 */
package com.evremex.health.core;

import android.os.Build;

import androidx.annotation.Keep;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.LanguageUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PhoneUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.google.gson.annotations.SerializedName;
import com.evremex.health.app.info.DevicePrefs;

import kotlin.jvm.internal.DefaultConstructorMarker;

@Keep
public final class DeviceAppInfo {

    /**
     * Taken from DevicePrefs.isSyncDuringDataConnect when mask bit 1 is set, so it reflects a
     * stored user setting rather than hardware.
     */
    @SerializedName(value = "app_allow_data_sync")
    private final boolean isAllowDataSync;

    @SerializedName(value = "sdk_version_name")
    private final String sdkVersionName;

    @SerializedName(value = "sdk_version_code")
    private final int sdkVersionCode;

    @SerializedName(value = "manufacturer")
    private final String manufacturer;

    @SerializedName(value = "brand")
    private final String brand;

    @SerializedName(value = "product")
    private final String product;

    @SerializedName(value = "model")
    private final String model;

    @SerializedName(value = "screen_width")
    private final int screenWidth;

    @SerializedName(value = "screen_height")
    private final int screenHeight;

    @SerializedName(value = "screen_density")
    private final float screenDensity;

    @SerializedName(value = "screen_density_dpi")
    private final int screenDensityDpi;

    @SerializedName(value = "is_tablet")
    private final boolean isTablet;

    @SerializedName(value = "is_sim_card_ready")
    private final boolean isSimCardReady;

    @SerializedName(value = "sim_operator_name")
    private final String simOperatorName;

    /**
     * Holds one of the fixed NETWORK_* strings produced by networkTypeName rather than the enum,
     * so the JSON value is a plain string.
     */
    @SerializedName(value = "network_type")
    private final String networkType;

    /**
     * Filled from the string form of the system language when bit 32768 is set.
     */
    @SerializedName(value = "locale_language")
    private final String localLanguage;

    // Mask 65535 sets all sixteen bits, so every field is read from the current device.
    public DeviceAppInfo() {
        // Every placeholder here is overridden, so these zeros, nulls and false values never reach
        // the fields. The trailing null only fills the marker parameter, which is never read.
        this(false, null, 0, null, null, null, null, 0, 0, 0.0F, 0, false, false, null, null, null, 65535, null);
    }

    /**
     * Assigns each argument as given with no checks; null strings stay null, and Gson's default
     * output drops null fields.
     */
    public DeviceAppInfo(boolean isAllowDataSync, String sdkVersionName, int sdkVersionCode, String manufacturer, String brand, String product, String model, int screenWidth, int screenHeight, float screenDensity, int screenDensityDpi, boolean isTablet, boolean isSimCardReady, String simOperatorName, String networkType, String localLanguage) {
        this.isAllowDataSync = isAllowDataSync;
        this.sdkVersionName = sdkVersionName;
        this.sdkVersionCode = sdkVersionCode;
        this.manufacturer = manufacturer;
        this.brand = brand;
        this.product = product;
        this.model = model;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.screenDensity = screenDensity;
        this.screenDensityDpi = screenDensityDpi;
        this.isTablet = isTablet;
        this.isSimCardReady = isSimCardReady;
        this.simOperatorName = simOperatorName;
        this.networkType = networkType;
        this.localLanguage = localLanguage;
    }

    // Each set bit in the mask replaces the matching argument with the value read from the device.
    public DeviceAppInfo(boolean isAllowDataSync, String sdkVersionName, int sdkVersionCode, String manufacturer, String brand, String product, String model, int screenWidth, int screenHeight, float screenDensity, int screenDensityDpi, boolean isTablet, boolean isSimCardReady, String simOperatorName, String networkType, String localLanguage, int mask, DefaultConstructorMarker marker) {
        // Bit values follow parameter order: 1 sync flag, 2 SDK name, 4 SDK code, 8 manufacturer,
        // up to 16384 network type and 32768 language. For example, mask 4096 + 8192 = 12288 reads
        // only SIM readiness and operator name and keeps every other argument. A utility is called
        // only when its bit is set, so cleared bits skip that device query.
        this((mask & 1) != 0 ? DevicePrefs.getInstance().isSyncDuringDataConnect() : isAllowDataSync, (mask & 2) != 0 ? DeviceUtils.getSDKVersionName() : sdkVersionName, (mask & 4) != 0 ? DeviceUtils.getSDKVersionCode() : sdkVersionCode, (mask & 8) != 0 ? DeviceUtils.getManufacturer() : manufacturer, (mask & 16) != 0 ? Build.BRAND : brand, (mask & 32) != 0 ? Build.PRODUCT : product, (mask & 64) != 0 ? DeviceUtils.getModel() : model, (mask & 128) != 0 ? ScreenUtils.getScreenWidth() : screenWidth, (mask & 256) != 0 ? ScreenUtils.getScreenHeight() : screenHeight, (mask & 512) != 0 ? ScreenUtils.getScreenDensity() : screenDensity, (mask & 1024) != 0 ? ScreenUtils.getScreenDensityDpi() : screenDensityDpi, (mask & 2048) != 0 ? DeviceUtils.isTablet() : isTablet, (mask & 4096) != 0 ? PhoneUtils.isSimCardReady() : isSimCardReady, (mask & 8192) != 0 ? PhoneUtils.getSimOperatorName() : simOperatorName, (mask & 16384) != 0 ? networkTypeName(NetworkUtils.getNetworkType()) : networkType, (mask & 32768) != 0 ? LanguageUtils.getSystemLanguage().toString() : localLanguage);
    }

    /**
     * Maps the library enum to a fixed string; null and any constant without a case give
     * NETWORK_UNKNOWN, so this path never yields null.
     */
    private static String networkTypeName(NetworkUtils.NetworkType type) {
        if (type == null) {
            return "NETWORK_UNKNOWN";
        }
        switch (type) {
            case NETWORK_2G:
                return "NETWORK_2G";
            case NETWORK_3G:
                return "NETWORK_3G";
            case NETWORK_4G:
                return "NETWORK_4G";
            case NETWORK_ETHERNET:
                return "NETWORK_ETHERNET";
            case NETWORK_WIFI:
                return "NETWORK_WIFI";
            case NETWORK_NO:
                return "NETWORK_NO";
            default:
                return "NETWORK_UNKNOWN";
        }
    }

    public final String getNetworkType() {
        return this.networkType;
    }

    public final String getLocalLanguage() {
        return this.localLanguage;
    }

    public final String getSimOperatorName() {
        return this.simOperatorName;
    }

    public final boolean isSimCardReady() {
        return this.isSimCardReady;
    }

    public final boolean isTablet() {
        return this.isTablet;
    }

    public final float getScreenDensity() {
        return this.screenDensity;
    }

    public final int getScreenWidth() {
        return this.screenWidth;
    }

    public final int getScreenHeight() {
        return this.screenHeight;
    }

    public final int getScreenDensityDpi() {
        return this.screenDensityDpi;
    }

    public final boolean isAllowDataSync() {
        return this.isAllowDataSync;
    }

    public final String getSdkVersionName() {
        return this.sdkVersionName;
    }

    public final int getSdkVersionCode() {
        return this.sdkVersionCode;
    }

    public final String getManufacturer() {
        return this.manufacturer;
    }

    public final String getBrand() {
        return this.brand;
    }

    public final String getModel() {
        return this.model;
    }

    public final String getProduct() {
        return this.product;
    }
}
