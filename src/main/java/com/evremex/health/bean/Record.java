/*
 * Describes one collected recording, stored in the "wxhealth_record" table through Sugar ORM and
 * exchanged as JSON through Gson. Construction stamps the collect time and copies app version,
 * firmware version and serial number from DevicePrefs. Callers then fill paths, user, gain and
 * analysis strings through setters. Sync progress is kept as a per-channel mask string, which
 * getSyncPercent turns into a percentage, alongside syncStatus and uploadTime. recordId carries a
 * unique constraint, so ids produced by the constructors must not repeat.
 */
package com.evremex.health.bean;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import android.text.TextUtils;
import com.evremex.health.util.DateFormatter;
import com.evremex.health.app.info.DevicePrefs;

import java.util.Date;

@Table(name = "wxhealth_record")
public class Record extends SugarRecord {
    @SerializedName("record_id")
    @Unique
    private String recordId;
    @SerializedName("collect_timestamp")
    private long collectTime;
    @SerializedName("receive_time")
    private long receiveTime; // timestamp of the reception
    private String recordPath;
    private String zippedRecordPath;
    @SerializedName("firmware_version")
    private String fwVersion;
    private String appVersion;
    @SerializedName("serial_number")
    private String serialNumber; // device serial number
    @SerializedName("analysis_result")
    private String analysisResult;
    @SerializedName("server_feedback")
    private String serverFeedback;
    private int syncStatus;
    private long uploadTime;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("body_status")
    private String bodyStatus;
    private String syncMask; // one character per channel, '1' when synced
    @SerializedName("gain")
    private String gainArray;

    public Record() {
        // Gson also runs this constructor when parsing a Record. DevicePrefs must therefore be
        // usable then, even though the JSON values overwrite these defaults.
        String randomId = DevicePrefs.getInstance().getDeviceId();
        Date date = new Date();
        String dateStr = DateFormatter.format(date);
        // The id is "rcd", then the first ten characters of the device id, then the formatted
        // date. A device id shorter than ten characters makes substring throw
        // StringIndexOutOfBoundsException. Two Records built when DateFormatter returns the same
        // string get equal ids.
        setRecordId("rcd" + randomId.substring(0, 10) + dateStr);
        // Uses the same Date as the id, so the collect time and the id agree.
        setCollectTime(date.getTime());
        setAppVersion(DevicePrefs.getInstance().getAppVersion());
        setFwVersion(DevicePrefs.getInstance().getFirmwareVersion());
        setSerialNumber(DevicePrefs.getInstance().getFirmwareSerialNumber());
        setAnalysisResult(null);
        setServerFeedback(null);
        setSyncStatus(-1);
        setReceiveTime(0);
    }

    /**
     * Takes the id as given, without the device-id prefix, so the ten-character requirement does
     * not apply here. Every other default matches the no-argument constructor.
     */
    public Record(String recordId) {
        setRecordId(recordId);
        setCollectTime(new Date().getTime());
        setAppVersion(DevicePrefs.getInstance().getAppVersion());
        setFwVersion(DevicePrefs.getInstance().getFirmwareVersion());
        setSerialNumber(DevicePrefs.getInstance().getFirmwareSerialNumber());
        setAnalysisResult(null);
        setServerFeedback(null);
        setSyncStatus(-1);
        setReceiveTime(0);
    }

    public String getAnalysisResult() {
        return analysisResult;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getBodyStatus() {
        return bodyStatus;
    }

    public long getCollectTime() {
        return collectTime;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getGainArray() {
        return gainArray;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getRecordPath() {
        return recordPath;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getServerFeedback() {
        return serverFeedback;
    }

    public String getSyncMask() {
        return syncMask;
    }

    /**
     * Counts '1' characters and divides by the mask length with truncating integer division; any
     * other character counts as not synced. Example: "1101" has 3 ones, so 3 * 100 / 4 = 75, and
     * "111" gives 100. A null or empty mask returns 0 without dividing.
     */
    public int getSyncPercent() {
        int syncPctg = 0;
        int nOne = 0;
        if (!TextUtils.isEmpty(syncMask)) {
            for (int i = 0; i < syncMask.length(); i++) {
                if (syncMask.charAt(i) == '1') {
                    nOne ++;
                }
            }
            syncPctg = nOne * 100 / syncMask.length();
        }
        return syncPctg;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public String getUserId() {
        return userId;
    }

    public String getZippedRecordPath() {
        return zippedRecordPath;
    }

    public void setAnalysisResult(String analysisResult) {
        this.analysisResult = analysisResult;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setBodyStatus(String bodyStatus) {
        this.bodyStatus = bodyStatus;
    }

    public void setCollectTime(long collectTime) {
        this.collectTime = collectTime;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public void setGainArray(String gainArray) {
        this.gainArray = gainArray;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setServerFeedback(String serverFeedback) {
        this.serverFeedback = serverFeedback;
    }

    /**
     * Locks on this Record instance while storing the mask.
     */
    public synchronized void setSyncMask(String syncMask) {
        this.syncMask = syncMask;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setZippedRecordPath(String zippedRecordPath) {
        this.zippedRecordPath = zippedRecordPath;
    }

    @Override
    public String toString() {
        // The output includes every non-static, non-transient field declared here, including the
        // local paths, and omits fields holding null.
        return new GsonBuilder().create().toJson(this, Record.class);
    }
}
