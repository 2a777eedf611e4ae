/*
 * Describes one stored image file of a user, saved by Sugar ORM in the annotated table and mapped
 * to JSON by Gson; each new instance is stamped with the current time and marked as not synced
 * yet.
 */
package com.evremex.health.data.bean;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.evremex.health.core.SyncStatus;

import java.util.Date;

@Table(name = "wxhealth_medical_image")
public class MedicalImage extends SugarRecord {

    @Unique
    @SerializedName("image_id")
    private String imgId;

    @SerializedName("user_id")
    private String userId;

    private String path;

    @SerializedName("create_time")
    private long createTime;

    /**
     * Holds the int code of a SyncStatus value rather than the enum itself.
     */
    private int syncStatus;

    public MedicalImage() {
        setCreateTime(new Date().getTime());
        setSyncStatus(SyncStatus.NOT_SYNCED_YET.getValue());
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getImgId() {
        return imgId;
    }

    public String getPath() {
        return path;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public String getUserId() {
        return userId;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setImgId(String imgId) {
        this.imgId = imgId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // Serializes every field with a default Gson, using the same keys as parsing.
        return new GsonBuilder().create().toJson(this, MedicalImage.class);
    }
}
