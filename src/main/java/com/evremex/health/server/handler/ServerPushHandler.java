/*
 * Each of the three handlers parses the push content with Gson, writes a local row through the
 * com.orm query API, acknowledges receipt with ackToServer and then calls postUnreadCount.
 * ackToServer sends a form PUT asynchronously and only logs failures. countUnread adds up the
 * unread rows of three tables for the account in AccountPrefs, and postUnreadCount posts that sum
 * on EventBus as a BadgeEvent. The feedback handler also derives a heart-rate diagnosis from the
 * alarm range in DevicePrefs and a rhythm diagnosis from the rhythm text.
 */
package com.evremex.health.server.handler;

import android.util.Log;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.DiagnoseResult;
import com.evremex.health.core.NotificationStatus;
import com.evremex.health.core.ReportType;
import com.evremex.health.data.bean.DiagnoseReport;
import com.evremex.health.data.bean.Feedback;
import com.evremex.health.data.bean.UserReport;
import com.evremex.health.event.BadgeEvent;
import com.evremex.health.server.ErrorCode;
import com.evremex.health.server.HttpResponse;
import com.evremex.health.server.RetrofitClient;
import com.evremex.health.server.api.ServerPushService;
import com.evremex.health.server.entity.JiGuangNotification;
import com.evremex.health.util.AppLogger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.orm.query.Condition;
import com.orm.query.Select;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Stores what the server pushes (by JPush or by the push-status poll) as unread rows for the
 * Messages tab, acknowledges each as received, updates the unread badge, and sends the server the
 * "read" acknowledgements.
 */
public class ServerPushHandler {

    private static final String TAG = "ServerPushHandler";

    /**
     * Only static methods are used; no instance is ever made.
     */
    private ServerPushHandler() {
    }

    /**
     * content is a JiGuangNotification.NotifyReport JSON ({"report_url": ...}). A report replaces
     * an earlier one of the same record.
     */
    public static void handleServerReport(String accountId, String recordId, String userName,
                                          long collectTime, String content) {
        JiGuangNotification.NotifyReport notifyReport;
        // Content that is not valid JSON for NotifyReport is logged and dropped, so no row is
        // stored and nothing is acknowledged.
        try {
            notifyReport = new Gson().fromJson(content, JiGuangNotification.NotifyReport.class);
        } catch (Exception e) {
            AppLogger.errorTag(TAG, "handleServerReport: " + e.toString());
            return;
        }
        // Gson returns null for null or empty content, so that case is also dropped, without a log
        // entry.
        if (notifyReport == null) {
            return;
        }

        // Looking up by record_id makes a repeated push for the same record update the existing
        // row instead of adding a second one. The row's account is then overwritten with the
        // accountId given.
        DiagnoseReport report = Select.from(DiagnoseReport.class)
                .where(Condition.prop("record_id").eq(recordId))
                .first();
        if (report == null) {
            report = new DiagnoseReport();
            report.setRecordID(recordId);
        }
        report.setAccountId(accountId);
        report.setUserName(userName);
        report.setCollectTime(collectTime);
        report.setReportUrl(notifyReport.reportUrl);
        // Every update is marked unread again, so a replaced report counts in the badge even if
        // the earlier one was read.
        report.setHasBeenRead(false);
        report.setReceivedTime(System.currentTimeMillis());
        // The row is saved before the badge is recounted, so countUnread already includes it.
        report.save();

        // A record push is acknowledged with an empty user id.
        ackToServer(recordId, "", ReportType.RECORD_REPORT.getValue(),
                NotificationStatus.NOTIFICATION_RECEIVED.getCode());
        postUnreadCount();
    }

    /**
     * content is a JiGuangNotification.NotifyFeedback JSON. Its rhythm is "arrhythmic/analysed"
     * periods, for example "3/40". Feedback replaces an earlier one of the same record.
     */
    public static void handleServerFeedback(String accountId, String recordId, String userName,
                                            long collectTime, String content) {
        JiGuangNotification.NotifyFeedback notifyFeedback;
        try {
            notifyFeedback = new Gson().fromJson(content, JiGuangNotification.NotifyFeedback.class);
        } catch (Exception e) {
            AppLogger.errorTag(TAG, "handleServerFeedback: " + e.toString());
            return;
        }
        if (notifyFeedback == null) {
            return;
        }

        Feedback feedback = Select.from(Feedback.class)
                .where(Condition.prop("record_id").eq(recordId))
                .first();
        if (feedback == null) {
            feedback = new Feedback();
            feedback.setRecordID(recordId);
        }
        feedback.setAccountId(accountId);
        feedback.setUserName(userName);
        feedback.setCollectTime(collectTime);
        feedback.setHeartRate(notifyFeedback.hr);
        // The valid flags arrive as numbers, and any non-zero value counts as valid.
        feedback.setEcgValid(notifyFeedback.ecgValid != 0);
        feedback.setPcgValid(notifyFeedback.pcgValid != 0);
        feedback.setDiagnoseS1(notifyFeedback.diagnoseS1);
        feedback.setDiagnoseS2(notifyFeedback.diagnoseS2);
        feedback.setDiagnoseContent(notifyFeedback.suggestion);
        feedback.setDiagnoseHR(diagnoseHeartRate(notifyFeedback.hr));
        // When the text cannot be parsed, setRhythm leaves the rhythm fields as they were, so an
        // updated row may keep the values of an earlier feedback.
        setRhythm(feedback, notifyFeedback.rhythm);
        feedback.setHasBeenRead(false);
        feedback.setReceivedTime(System.currentTimeMillis());
        feedback.save();

        ackToServer(recordId, "", ReportType.FEEDBACK.getValue(),
                NotificationStatus.NOTIFICATION_RECEIVED.getCode());
        postUnreadCount();
    }

    /**
     * content is a JiGuangNotification.NotifyReport JSON ({"report_url": ...}) about a user rather
     * than one record.
     */
    public static void handleServerUserReport(String accountId, String userId, String userName,
                                              String content) {
        JiGuangNotification.NotifyReport notifyReport;
        try {
            notifyReport = new Gson().fromJson(content, JiGuangNotification.NotifyReport.class);
        } catch (Exception e) {
            AppLogger.errorTag(TAG, "handleServerUserReport: " + e.toString());
            return;
        }
        if (notifyReport == null) {
            return;
        }

        // Unlike reports and feedback, user reports are not looked up first, so each push adds a
        // new row.
        UserReport report = new UserReport();
        report.setUserId(userId);
        report.setAccountId(accountId);
        report.setUserName(userName);
        report.setReportUrl(notifyReport.reportUrl);
        report.setHasBeenRead(false);
        report.setReceivedTime(System.currentTimeMillis());
        report.save();

        // A user report is acknowledged with the user id and an empty record id.
        ackToServer("", userId, ReportType.USER_REPORT.getValue(),
                NotificationStatus.NOTIFICATION_RECEIVED.getCode());
        postUnreadCount();
    }

    /**
     * Tells the server that a push was received or read. reportType is a ReportType value, status a
     * NotificationStatus code. The request runs in the background; its answer is only logged.
     */
    public static void ackToServer(String recordId, String userId, String reportType, int status) {
        Log.d(TAG, "ackToServer() called with: recordId = [" + recordId + "], userId = [" + userId
                + "], reportType = [" + reportType + "], status = [" + status + "]");
        // Uses the shared Retrofit with the cookie jar, so the acknowledgement carries the session
        // cookie.
        ServerPushService service = RetrofitClient.getInstance().create(ServerPushService.class);
        // enqueue returns at once and the answer arrives in the callback, so callers never learn
        // whether the acknowledgement succeeded.
        service.ackServerPushStatus(recordId, userId, reportType, status)
                .enqueue(new Callback<HttpResponse<JsonObject>>() {
                    @Override
                    public void onResponse(Call<HttpResponse<JsonObject>> call,
                                           Response<HttpResponse<JsonObject>> response) {
                        // Counted as a failure when the HTTP status is not successful, the body is
                        // missing, or result_code is not ERROR_SUCCESS.
                        if (!response.isSuccessful() || response.body() == null
                                || response.body().getResultCode() != ErrorCode.ERROR_SUCCESS) {
                            AppLogger.errorTag(TAG, "ackToServer failed: " + response.code() + ", "
                                    + response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<HttpResponse<JsonObject>> call, Throwable t) {
                        AppLogger.errorTag(TAG, "ackToServer failed: " + t.toString());
                    }
                });
    }

    /**
     * Unread reports, feedback and user reports of the signed-in account.
     */
    public static int countUnread() {
        // All three counts filter on this account id, so rows of other accounts stored on the
        // device are not counted.
        String accountId = AccountPrefs.getInstance().getAccountId();
        // A row counts as unread when its has_been_read column equals 0.
        long count = Select.from(DiagnoseReport.class)
                .where(Condition.prop("account_id").eq(accountId),
                        Condition.prop("has_been_read").eq(0))
                .count();
        count += Select.from(Feedback.class)
                .where(Condition.prop("account_id").eq(accountId),
                        Condition.prop("has_been_read").eq(0))
                .count();
        count += Select.from(UserReport.class)
                .where(Condition.prop("account_id").eq(accountId),
                        Condition.prop("has_been_read").eq(0))
                .count();
        // The three counts are added as a long and narrowed to int only at the end.
        return (int) count;
    }

    /**
     * The Messages tab shows the count as its badge.
     */
    public static void postUnreadCount() {
        // The database is queried on the calling thread before the event is posted.
        EventBus.getDefault().post(new BadgeEvent(countUnread()));
    }

    /**
     * Below the alarm range is low, above it high, using the range the user set.
     */
    private static int diagnoseHeartRate(int heartRate) {
        DevicePrefs devicePrefs = DevicePrefs.getInstance();
        // A rate of zero or below gives UNKNOWN. With an alarm range of 50 to 120, a rate of 45 is
        // LOW and 130 is HIGH, while 50 and 120 themselves are NORMAL because both comparisons are
        // strict.
        if (heartRate <= 0) {
            return DiagnoseResult.UNKNOWN.getDiagnose();
        } else if (heartRate < devicePrefs.getHrWarningLower()) {
            return DiagnoseResult.LOW.getDiagnose();
        } else if (heartRate > devicePrefs.getHrWarningUpper()) {
            return DiagnoseResult.HIGH.getDiagnose();
        }
        return DiagnoseResult.NORMAL.getDiagnose();
    }

    /**
     * "3/40" gives 3 arrhythmic of 40 analysed periods, diagnosed abnormal when any is arrhythmic.
     * Any other text leaves the rhythm unknown.
     */
    private static void setRhythm(Feedback feedback, String rhythm) {
        // A null text leaves the rhythm fields as they were.
        if (rhythm == null) {
            return;
        }
        // The text must split into exactly two parts: "3/40" gives "3" and "40", while "3", "3/"
        // (split drops the trailing empty part) and "3/40/1" are ignored.
        String[] parts = rhythm.trim().split("/");
        if (parts.length != 2) {
            return;
        }
        try {
            // Both numbers are parsed before any field is set, so a bad second number leaves the
            // feedback untouched.
            int arrhythmic = Integer.parseInt(parts[0].trim());
            int analysed = Integer.parseInt(parts[1].trim());
            feedback.setNumArrhythmia(arrhythmic);
            feedback.setTotalPeriodsAnalyzed(analysed);
            // "0/40" gives NORMAL and "3/40" gives ABNORMAL; the analysed count does not affect
            // the diagnosis.
            feedback.setDiagnoseRR(arrhythmic > 0 ? DiagnoseResult.ABNORMAL.getDiagnose()
                    : DiagnoseResult.NORMAL.getDiagnose());
        } catch (NumberFormatException e) {
            // A non-numeric part is only logged; the caller still saves the feedback.
            AppLogger.errorTag(TAG, "setRhythm: " + rhythm);
        }
    }
}
