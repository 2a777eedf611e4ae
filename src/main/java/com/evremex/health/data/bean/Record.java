/*
 * Describes one recording session: identity, device and app versions, collection settings and
 * results, file paths and upload state. Sugar ORM persists it and Gson maps it to JSON. The
 * no-argument constructor builds a new id from the device id and the current time and fills every
 * default, while the String constructor takes a given id and fills only some of them. The syncMask
 * string feeds getSyncPercent(), and syncStatus holds a SyncStatus code.
 */
package com.evremex.health.data.bean;

import com.blankj.utilcode.util.StringUtils;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.DeviceAppInfo;
import com.evremex.health.core.SyncStatus;
import com.evremex.health.util.DateFormatter;

import java.util.Date;

@Table(name = "wxhealth_record")
public class Record extends SugarRecord {

    // region GENERAL INFO

    @Unique
    @SerializedName("record_id")
    private String recordId;

    /**
     * Copied from DevicePrefs by both constructors, as are appVersion and fwVersion.
     */
    @SerializedName("serial_number")
    private String serialNumber;

    private String appVersion;

    @SerializedName("firmware_version")
    private String fwVersion;

    @SerializedName("user_id")
    private String userId;

    /**
     * Epoch milliseconds, set from the construction time by both constructors.
     */
    @SerializedName("collect_timestamp")
    private long collectTime;

    @SerializedName("collect_position")
    private String collectPosition;

    @SerializedName("analysis_result")
    private String analysisResult;

    @SerializedName("battery_power")
    private int batteryPower;

    @SerializedName("body_status")
    private String bodyStatus;

    private String recordPath;

    private String syncMask;        // 1's and 0's denote if one frame is synced successfully

    // endregion GENERAL INFO

    @SerializedName("error_seq_number")
    private int errorSeqNumber;

    @SerializedName("ble_data_begin_number")
    private int dataBeginNumber;

    private boolean ecgFiltered;

    /**
     * This and gainArray keep their values as single strings; the code here neither parses them
     * nor checks their format.
     */
    @SerializedName("melexis_temperature_array")
    private String temperatureArray;

    @SerializedName("gain")
    private String gainArray;

    /**
     * Paired with winSizeLastView; the no-argument constructor sets these to 0 and 6400.
     */
    private int startFrameLastView;

    private int winSizeLastView;

    @SerializedName("sample_rate_pcg")
    private int sampleRatePcg;

    @SerializedName("is_pcg_8k_only")
    private boolean isPcg8kOnly; // default is false

    // region CONSECUTIVE

    @SerializedName("consecutive_collect_uuid")
    private String consecutiveCollectUuid;

    @SerializedName("consecutive_collect_index")
    private int consecutiveCollectIndex;

    // endregion CONSECUTIVE

    @SerializedName("device_app_info")
    private String deviceAppInfo;

    @SerializedName("healforce_bo_result")
    private String boResult;

    private String zippedRecordPath;

    private long uploadTime;

    private int syncStatus;

    /**
     * Reads DevicePrefs for the device id and the version fields, so those values must be
     * available before a Record is built this way.
     */
    public Record() {
        // -- default constructor

        String deviceId = DevicePrefs.getInstance().getDeviceId();
        Date currDate = new Date();
        // The id is "rcd", then the first 10 characters of the device id, then the formatted date.
        // A device id shorter than 10 characters makes substring() throw. currDate is shared so
        // that the id and collectTime come from the same instant.
        String recordId = "rcd" +
                deviceId.substring(0, 10) + DateFormatter.format(currDate);
        setRecordId(recordId);

        setCollectTime(currDate.getTime());
        setCollectPosition("-");
        setAppVersion(DevicePrefs.getInstance().getAppVersion());
        setFwVersion(DevicePrefs.getInstance().getFirmwareVersion());
        setSerialNumber(DevicePrefs.getInstance().getFirmwareSerialNumber());
        setErrorSeqNumber(0);
        setDataBeginNumber(0);
        setStartFrameLastView(0);
        setWinSizeLastView(6400);
        setConsecutiveCollectUuid(null);
        setConsecutiveCollectIndex(-1);
        setEcgFiltered(false);
        setAnalysisResult(null);
        setDeviceAppInfo(new GsonBuilder().create().toJson(new DeviceAppInfo()));
        setBoResult(null);
        setBatteryPower(0);
        setPcg8kOnly(false);
        setSampleRatePcg(1000);
        setSyncStatus(SyncStatus.NOT_SYNCED_YET.getValue());
    }

    /**
     * Unlike the no-argument constructor, this one does not read the device id. It leaves
     * errorSeqNumber, dataBeginNumber, startFrameLastView, winSizeLastView and
     * consecutiveCollectIndex at 0 and the uuid at null.
     */
    public Record(String recordId) {
        setRecordId(recordId);
        setCollectTime(new Date().getTime());
        setCollectPosition("-");
        setAppVersion(DevicePrefs.getInstance().getAppVersion());
        setFwVersion(DevicePrefs.getInstance().getFirmwareVersion());
        setSerialNumber(DevicePrefs.getInstance().getFirmwareSerialNumber());
        setAnalysisResult(null);
        setDeviceAppInfo(new GsonBuilder().create().toJson(new DeviceAppInfo()));
        setEcgFiltered(false);
        setBoResult(null);
        setBatteryPower(0);
        setPcg8kOnly(false);
        setSampleRatePcg(1000);
        setSyncStatus(SyncStatus.NOT_SYNCED_YET.getValue());
    }

    public String getAnalysisResult() {
        return analysisResult;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public int getBatteryPower() {
        return batteryPower;
    }

    public String getBoResult() {
        return boResult;
    }

    public String getBodyStatus() {
        return bodyStatus;
    }

    public String getCollectPosition() {
        return collectPosition;
    }

    public long getCollectTime() {
        return collectTime;
    }

    public int getConsecutiveCollectIndex() {
        return consecutiveCollectIndex;
    }

    public String getConsecutiveCollectUuid() {
        return consecutiveCollectUuid;
    }

    public int getDataBeginNumber() {
        return dataBeginNumber;
    }

    public String getDeviceAppInfo() {
        return deviceAppInfo;
    }

    public int getErrorSeqNumber() {
        return errorSeqNumber;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getGainArray() {
        return gainArray;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getRecordPath() {
        return recordPath;
    }

    public int getSampleRatePcg() {
        return sampleRatePcg;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getStartFrameLastView() {
        return startFrameLastView;
    }

    public String getSyncMask() {
        return syncMask;
    }

    /**
     * Counts the '1' characters and divides by the mask length in integer arithmetic, so the
     * result truncates: "1101" gives 3 * 100 / 4 = 75, and "101" gives 200 / 3 = 66. A null or
     * empty mask returns 0, which avoids a division by zero, and any character other than '1'
     * counts as not synced.
     */
    public int getSyncPercent() {
        // get sync percent from syncMask
        if (StringUtils.isEmpty(syncMask)) {
            return 0;
        } else {
            int c = 0;
            for (int i = 0; i < syncMask.length(); i++) {
                if (syncMask.charAt(i) == '1') {
                    c += 1;
                }
            }
            return c * 100 / syncMask.length();
        }
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public String getTemperatureArray() {
        return temperatureArray;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public String getUserId() {
        return userId;
    }

    public int getWinSizeLastView() {
        return winSizeLastView;
    }

    public String getZippedRecordPath() {
        return zippedRecordPath;
    }

    public boolean isEcgFiltered() {
        return ecgFiltered;
    }

    public boolean isPcg8kOnly() {
        return isPcg8kOnly;
    }

    public void setAnalysisResult(String analysisResult) {
        this.analysisResult = analysisResult;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setBatteryPower(int batteryPower) {
        this.batteryPower = batteryPower;
    }

    public void setBoResult(String boResult) {
        this.boResult = boResult;
    }

    public void setBodyStatus(String bodyStatus) {
        this.bodyStatus = bodyStatus;
    }

    public void setCollectPosition(String collectPosition) {
        this.collectPosition = collectPosition;
    }

    public void setCollectTime(long collectTime) {
        this.collectTime = collectTime;
    }

    public void setConsecutiveCollectIndex(int consecutiveCollectIndex) {
        this.consecutiveCollectIndex = consecutiveCollectIndex;
    }

    public void setConsecutiveCollectUuid(String consecutiveCollectUuid) {
        this.consecutiveCollectUuid = consecutiveCollectUuid;
    }

    public void setDataBeginNumber(int dataBeginNumber) {
        this.dataBeginNumber = dataBeginNumber;
    }

    public void setDeviceAppInfo(String deviceAppInfo) {
        this.deviceAppInfo = deviceAppInfo;
    }

    public void setEcgFiltered(boolean ecgFiltered) {
        this.ecgFiltered = ecgFiltered;
    }

    public void setErrorSeqNumber(int errorSeqNumber) {
        this.errorSeqNumber = errorSeqNumber;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public void setGainArray(String gainArray) {
        this.gainArray = gainArray;
    }

    public void setPcg8kOnly(boolean isPcg8kOnly) {
        this.isPcg8kOnly = isPcg8kOnly;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
    }

    public void setSampleRatePcg(int sampleRatePcg) {
        this.sampleRatePcg = sampleRatePcg;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setStartFrameLastView(int startFrameLastView) {
        this.startFrameLastView = startFrameLastView;
    }

    /**
     * The mask is replaced as a whole string, never edited in place, so a reader always holds one
     * complete mask.
     */
    public synchronized void setSyncMask(String syncMask) {
        this.syncMask = syncMask;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public void setTemperatureArray(String temperatureArray) {
        this.temperatureArray = temperatureArray;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setWinSizeLastView(int winSizeLastView) {
        this.winSizeLastView = winSizeLastView;
    }

    public void setZippedRecordPath(String zippedRecordPath) {
        this.zippedRecordPath = zippedRecordPath;
    }

    @Override
    public String toString() {
        // Serializes every field with a default Gson, under the annotated keys or the plain field
        // names.
        return new GsonBuilder().create().toJson(this, Record.class);
    }
}
