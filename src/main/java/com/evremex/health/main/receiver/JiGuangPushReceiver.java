/*
 * Receives broadcasts from the push SDK and acts on the action string. A registration stores the
 * device's registration id in DevicePrefs. A delivered notification has its JSON extra parsed and
 * routed to ServerPushHandler by report type. An opened notification brings MainActivity to the
 * front. Custom messages and connection changes are only logged, and rich-push callbacks are
 * ignored; every intent's extras are first dumped to the debug log through bundleToString.
 */
package com.evremex.health.main.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.util.AppLogger;
import com.evremex.health.core.BleConstants;
import com.evremex.health.core.ReportType;
import com.evremex.health.main.activity.MainActivity;
import com.evremex.health.server.entity.JiGuangNotification;
import com.evremex.health.server.handler.ServerPushHandler;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责处理来自服务器的推送消息的类
 */
public class JiGuangPushReceiver extends BroadcastReceiver {

    private static final String TAG = "JiGuangPushReceiver";

    /**
     * The extras are logged before the switch, so actions that fall through to default still leave
     * a trace in the log.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "[MyReceiver] onReceive:" + intent.getAction() + ", extras: " + bundleToString(bundle));

        switch (intent.getAction()) {
            case "cn.jpush.android.intent.REGISTRATION":
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                // The id is kept in DevicePrefs, and a later registration broadcast overwrites it.
                DevicePrefs.getInstance().setJiguangPushRegistrationId(regId);
                break;

            case "cn.jpush.android.intent.MESSAGE_RECEIVED":
                Log.d(TAG, "[MyReceiver] 接收到推送的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                break;

            case "cn.jpush.android.intent.NOTIFICATION_RECEIVED":
                Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");

                // Only the EXTRA payload drives handling; the title and text of the notification
                // are not read here.
                handleNotification(bundle.getString("cn.jpush.android.EXTRA"));
                break;

            case "cn.jpush.android.intent.NOTIFICATION_OPENED":
                Log.d(TAG, "[MyReceiver] 用户点击打开了通知");

                Intent mIntent = new Intent();
                mIntent.setClass(context, MainActivity.class);
                mIntent.putExtra("from", "notification");
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // activity. CLEAR_TOP reuses a running MainActivity and finishes any activities
                // above it.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(mIntent);
                break;

            case "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK":
                break;

            case "cn.jpush.android.intent.CONNECTION":
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Log.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change: " + connected);
                break;

            default:
                break;
        }
    }

    /**
     * Parses the payload with Gson and forwards it by type. A parse error is only logged and
     * leaves notification null, so the method returns; a null or empty string also gives null and
     * no dispatch.
     */
    private void handleNotification(String strNotification) {
        Log.d(TAG, "handleNotification() called with: strNotification = [" + strNotification + "]");
        JiGuangNotification notification = null;
        try {
            Gson gson = new GsonBuilder().create();
            notification = gson.fromJson(strNotification, JiGuangNotification.class);
        } catch (Exception e) {
            AppLogger.error("handleNotification: " + e.toString());
        }

        Log.d(TAG, "handleNotification: notification = " + notification);

        if (notification == null) {
            return;
        }

        // A notification needs a type plus at least one of recordId or userId. For example, a type
        // with only userId passes, while a type alone is dropped.
        if (StringUtils.isEmpty(notification.type) ||
                (StringUtils.isEmpty(notification.recordId) && StringUtils.isEmpty(notification.userId))) {
            return;
        }
        String type = notification.type;
        String accountId = notification.accountId;
        String recordId = notification.recordId;
        String userId = notification.userId;
        String userName = notification.userName;

        long time = notification.collectTime;
        String desc = notification.content;
        Log.d(TAG, "handleNotification: notification.type = " + notification.type);

        // Types are matched case-insensitively against the ReportType values; a type matching none
        // of the three branches is dropped after the log line above.
        if (type.equalsIgnoreCase(ReportType.RECORD_REPORT.getValue())) {
            ServerPushHandler.handleServerReport(accountId, recordId, userName, time, desc);
        } else if (notification.type.trim().equalsIgnoreCase(ReportType.FEEDBACK.getValue())) {
            ServerPushHandler.handleServerFeedback(accountId, recordId, userName, time, desc);
            // The shared BleConstants.enabled flag is set only after a feedback push has been
            // handed on.
            BleConstants.enabled = true;
        } else if (notification.type.trim().equalsIgnoreCase(ReportType.USER_REPORT.getValue())) {
            // User reports pass no record id or collection time, only the account, user id, name
            // and content.
            ServerPushHandler.handleServerUserReport(accountId, userId, userName, desc);
        }

    }

    // 打印所有的 intent extra 数据
    private static String bundleToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            // The notification id and the connection flag are read with typed getters, so their
            // int and boolean values print as such.
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:").append(key).append(", value:").append(bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:").append(key).append(", value:").append(bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                // An empty EXTRA is skipped with an info log and adds no line to the output.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Log.i(TAG, "This message has no Extra data");
                    continue;
                }

                try {
                    // Each top-level JSON key becomes its own line; for example
                    // {"type":"a","recordId":"7"} gives "[type - a]" and "[recordId - 7]". A parse
                    // failure drops the whole extra from the output.
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:").append(key).append(", value:").append(bundle.get(key));
            }
        }
        return sb.toString();
    }

}
