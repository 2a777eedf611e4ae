/*
 * Gson data holder for a notification about one record: user, account and record ids, collection
 * time, a type and a content string, each written under the snake_case JSON key from its
 * @SerializedName. Each toString builds a new Gson and returns the object as JSON. Two inner
 * classes describe other payload shapes: a measurement result and a report link.
 */
package com.evremex.health.server.entity;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class JiGuangNotification {
    @SerializedName("user_id")
    public String userId;
    @SerializedName("account_id")
    public String accountId;
    @SerializedName("user_name")
    public String userName;
    @SerializedName("record_id")
    public String recordId;
    @SerializedName("collect_time")
    public long collectTime;
    @SerializedName("notify_type")
    public String type;
    @SerializedName("notify_content")
    public String content;


    @Override
    public String toString() {
        // Serializes all seven fields under their JSON keys, not the Java field names.
        return new GsonBuilder().create().toJson(this, JiGuangNotification.class);
    }

    /**
     * Result payload: rhythm text, ECG and sound validity flags, heart rate, a suggestion and two
     * sound values, each under its own JSON key.
     */
    public class NotifyFeedback {
        @SerializedName("rhythm")
        public String rhythm;
        @SerializedName("ecg_valid")
        public int ecgValid;
        @SerializedName("sound_valid")
        public int pcgValid;
        @SerializedName("hr")
        public int hr;
        @SerializedName("suggestion")
        public String suggestion;
        @SerializedName("first_sound")
        public int diagnoseS1;
        @SerializedName("second_sound")
        public int diagnoseS2;

        @Override
        public String toString() {
            return new GsonBuilder().create().toJson(this, NotifyFeedback.class);
        }
    }

    public class NotifyReport {
        @SerializedName("report_url")
        public String reportUrl;

        @Override
        public String toString() {
            return new GsonBuilder().create().toJson(this, NotifyReport.class);
        }
    }
}
