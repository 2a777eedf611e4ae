/*
 * Gson data holder for a list of push entries under the key "to_push_list". Each entry names a
 * user, account and record, a notification type, extras, an integer push status and a message.
 */
package com.evremex.health.server.entity;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerPushStatus {
    @SerializedName("to_push_list")
    public List<PushStatus> pushStatusList;

    @Override
    public String toString() {
        return new GsonBuilder().create().toJson(this, ServerPushStatus.class);
    }

    /**
     * One list element; like the outer class, its toString builds a new Gson and emits its fields
     * under their snake_case JSON keys.
     */
    public class PushStatus {
        @SerializedName("user_id")
        public String userId;
        @SerializedName("account_id")
        public String accountId;
        @SerializedName("record_id")
        public String recordId;
        @SerializedName("notify_type")
        public String notifyType;
        @SerializedName("extras")
        public String extras;
        @SerializedName("push_status")
        public int pushStatus;
        @SerializedName("message")
        public String message;

        @Override
        public String toString() {
            return new GsonBuilder().create().toJson(this, PushStatus.class);
        }
    }
}
