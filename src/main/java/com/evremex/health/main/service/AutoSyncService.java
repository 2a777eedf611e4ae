/*
 * Keeps measurement records and medical-history images uploading in the background and polls the
 * server for pushed reports and feedback. Each start command refreshes the session when the
 * network allows and cancels the earlier periodic tasks. It then schedules one push-status query
 * after 5 seconds, a record pass every 60 seconds and an image pass every 15 seconds. A record
 * pass picks one pending Record at random and hands it to RecordUploadManager. When a pick is
 * rejected, the pass posts a SYNC_RECORD message to the static messageHandler, which runs another
 * pass a second later, and every sync status change is saved through the ORM so later queries see
 * it.
 */
package com.evremex.health.main.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ZipUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.RxSchedulers;
import com.evremex.health.core.BleConstants;
import com.evremex.health.core.JsonSerializers;
import com.evremex.health.core.ReportType;
import com.evremex.health.core.SyncStatus;
import com.evremex.health.data.bean.MedicalImage;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.server.ApiService;
import com.evremex.health.server.ErrorCode;
import com.evremex.health.server.ErrorConsumer;
import com.evremex.health.server.HttpResponse;
import com.evremex.health.server.RetrofitClient;
import com.evremex.health.server.api.RecordService;
import com.evremex.health.server.api.ServerPushService;
import com.evremex.health.server.api.UserService;
import com.evremex.health.server.entity.JiGuangNotification;
import com.evremex.health.server.entity.ServerPushStatus;
import com.evremex.health.server.handler.RecordUploadManager;
import com.evremex.health.server.handler.ServerPushHandler;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * 该后台服务用来自动同步用户测量数据，并监听云端推送消息。
 */
public class AutoSyncService extends Service {

    private static final String tag = "AutoSyncService";

    /**
     * Set to false by each periodic tick and back to true only by disposeSubscriptions;
     * onStartCommand calls that just before testing it, so the scheduling branch runs on every
     * start command.
     */
    private boolean isIdle = true;
    private final ServerPushService serverPushService =
            RetrofitClient.getInstance().create(ServerPushService.class);
    private final ApiService apiService =
            RetrofitClient.getInstance().create(ApiService.class);
    private final RecordService recordService =
            RetrofitClient.getInstance().create(RecordService.class);
    /**
     * Static and public so other code, including each RecordUploadManager created here, can post
     * SYNC_RECORD messages to this service; it is replaced on every onCreate.
     */
    public static Handler messageHandler;
    /**
     * Handles to the two interval subscriptions, kept so disposeSubscriptions can cancel them on a
     * later start command and in onDestroy.
     */
    private Disposable recordSyncTask;
    private Disposable imageSyncTask;

    @Override
    public void onCreate() {
        Log.d(tag, "onCreate() called");
        super.onCreate();
        // The handler must exist before any sync pass, because rejected picks and
        // RecordUploadManager post to it.
        initMessageHandler();
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        Log.d(tag, "onStartCommand() called");

        // Locks the same monitor as the synchronized syncRecords and refreshCookie, so a start
        // command does not reschedule while a record pass is choosing and marking a record.
        synchronized (AutoSyncService.this) {
            if (isConnectionAvailable()) {
                // The session refresh runs only when isConnectionAvailable accepts the current
                // network, so on mobile data with the preference off it is skipped.
                refreshCookie();
            }

            // Cancels any intervals from a previous start so repeated start commands do not stack
            // extra periodic tasks.
            disposeSubscriptions();

            if (isIdle) {
                disposeSubscriptions();
                // The push status is queried once per start command, 5 seconds after it; this
                // subscription is not stored, so disposeSubscriptions does not cancel it.
                io.reactivex.Observable.timer(5, TimeUnit.SECONDS).subscribe(aLong -> checkServerPushStatus());
                // The first record pass comes 60 seconds after start, not immediately, because
                // interval waits one period before its first tick; ticks run on RxJava's
                // computation scheduler.
                recordSyncTask = io.reactivex.Observable.interval(60, TimeUnit.SECONDS)
                        .subscribe(aLong -> {
                            isIdle = false;
                            syncRecords();
                        });
                // Image passes tick every 15 seconds, and each pass uploads at most one image.
                imageSyncTask = io.reactivex.Observable.interval(15, TimeUnit.SECONDS)
                        .subscribe(aLong -> {
                            isIdle = false;
                            syncMedicalHistoryImages();
                        });
            }
        }
        // If the system kills the service, it restarts it and redelivers the last intent, which
        // reschedules the tasks through this method.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is driven only by start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops both interval tasks so no new pass is scheduled after the service is gone.
        disposeSubscriptions();
        super.onDestroy();
    }

    @Override
    public boolean stopService(Intent intent) {
        Log.d(tag, "stopService() called");
        return super.stopService(intent);
    }

    /**
     * 测量报告、云端消息、诊断结果
     */
    private void checkServerPushStatus() {
        Log.d(tag, "checkServerPushStatus() called");
        // Asks the server which push notifications are pending for the current account; the call
        // runs asynchronously and the callbacks below handle the result.
        Call<HttpResponse<JsonObject>> call = serverPushService.activeQueryServerPushStatus(
                AccountPrefs.getInstance().getAccountId());
        call.enqueue(new Callback<HttpResponse<JsonObject>>() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onResponse(Call<HttpResponse<JsonObject>> call, Response<HttpResponse<JsonObject>> response) {
                // An HTTP error status and a non-success result code both end the check without
                // retry; the next query comes only with the next start command.
                if (!response.isSuccessful()) {
                    AppLogger.errorTag(tag, "checkServerPushStatus() onResponse: cannot connect to server.");
                    return;
                }

                if (response.body().getResultCode() != ErrorCode.ERROR_SUCCESS) {
                    return;
                }

                //parse jpush server response here
                Gson gson = new GsonBuilder().create();
                JsonObject responseBody = response.body().getData();
                // The data object is mapped onto ServerPushStatus; a missing object or a missing
                // list ends processing.
                ServerPushStatus status = gson.fromJson(responseBody, ServerPushStatus.class);
                if (status == null || status.pushStatusList == null) {
                    return;
                }

                for (ServerPushStatus.PushStatus pushStatus : status.pushStatusList) {
                    Log.d(tag, "onResponse: pushStatus = " + pushStatus);

                    // Each entry's extras string is parsed separately into a JiGuangNotification
                    // carrying the type, ids, user name, collect time and content.
                    Gson extrasGson = new GsonBuilder().disableHtmlEscaping().create();
                    JiGuangNotification extras = extrasGson.fromJson(pushStatus.extras, JiGuangNotification.class);
                    // An entry with no type, or with neither a record id nor a user id, is
                    // skipped, and later entries in the same response are still handled.
                    if (extras == null || StringUtils.isEmpty(extras.type)
                            || (StringUtils.isEmpty(extras.recordId) && StringUtils.isEmpty(extras.userId))) {
                        continue;
                    }

                    String type = extras.type;
                    String accountId = extras.accountId;
                    String recordId = extras.recordId;
                    String userId = extras.userId;
                    String userName = extras.userName;
                    long date = extras.collectTime;
                    String feedback = extras.content;

                    // The type, compared case-insensitively, selects a record report, feedback or
                    // user report handler, and any other type is ignored; only the feedback and
                    // user-report checks trim the type first.
                    if (type.equalsIgnoreCase(ReportType.RECORD_REPORT.getValue())) {
                        //handle report
                        ServerPushHandler.handleServerReport(accountId, recordId, userName, date, feedback);
                    } else if (extras.type.trim().equalsIgnoreCase(ReportType.FEEDBACK.getValue())) {
                        //handle feedback
                        ServerPushHandler.handleServerFeedback(accountId, recordId, userName, date, feedback);
                        // Feedback, unlike the other two types, also sets the global
                        // BleConstants.enabled flag to true.
                        BleConstants.enabled = true;
                    } else if (extras.type.trim().equalsIgnoreCase(ReportType.USER_REPORT.getValue())) {
                        ServerPushHandler.handleServerUserReport(accountId, userId, userName, feedback);
                    }
                }
            }

            @Override
            public void onFailure(Call<HttpResponse<JsonObject>> call, Throwable t) {
                //do nothing
            }
        });
    }

    private void cleanTmpDataFolder() {
        Log.d(tag, "cleanTmpDataFolder() called");
        // Empties the tmp folder under external storage at the start of every record pass that has
        // network, before a new record is chosen.
        String workingPath = Environment.getExternalStorageDirectory().getPath() + "/WxHealth/tmp/";
        FileUtils.deleteFilesInDir(workingPath);
    }

    private void initMessageHandler() {
        // Created in onCreate on the main thread, so this Handler is bound to the main looper and
        // the record passes it triggers run there.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                String key = bundle.getString("Key");
                // Only the SYNC_RECORD key, sent by notifyToSyncRecord, starts a pass; other keys
                // do nothing.
                if (key.equals("SYNC_RECORD")) {
                    syncRecords();
                }
            }
        };
    }

    /**
     * Runs from the 60-second interval and from messageHandler; synchronized so two passes never
     * pick and mark records at the same time.
     */
    private synchronized void syncRecords() {
        Log.i(tag, "syncRecords() called");
        if (!isConnectionAvailable()) {
            Log.i(tag, "syncRecords: network is not available.");
            return;
        }

        cleanTmpDataFolder();
        com.orm.query.Select<Record> query = com.orm.query.Select.from(Record.class);
        // Candidates are records still marked -1 that have a user id, a real record id other than
        // the fake placeholder, and no bo_result value, taken newest first, at most 5.
        query.where(com.orm.query.Condition.prop("sync_status").eq("-1"),
                com.orm.query.Condition.prop("user_id").isNotNull(),
                com.orm.query.Condition.prop("record_id").isNotNull(),
                com.orm.query.Condition.prop("record_id").notEq("fake"),
                com.orm.query.Condition.prop("bo_result").isNull());
        query.orderBy("collect_time DESC");
        query.limit("5");
        List<Record> records = query.list();
        // With nothing pending, records left at status 0 are put back to NOT_SYNCED_YET so a later
        // pass can try them again.
        if (records == null || records.size() == 0) {
            //no records
            Log.i(tag, "syncRecords: all records has been synced.");
            resetSyncStatus();
            return;
        }

        int recordsCount = records.size();
        Random random = new Random();
        int randomIndex = 0;
        if (recordsCount > 1) {
            // Picks one of up to 5 candidates at random, so successive passes spread over them
            // instead of always taking the newest; for 3 candidates and a nextInt of -7, abs gives
            // 7 and 7 % 3 = 1, the second newest.
            randomIndex = Math.abs(random.nextInt()) % recordsCount;
        }
        Record lastRecord = records.get(randomIndex);
        com.orm.query.Select<User> userQuery = com.orm.query.Select.from(User.class);
        userQuery.where(com.orm.query.Condition.prop("user_id").eq(lastRecord.getUserId()));
        List<User> users = userQuery.list();

        // A record collected less than 5000 ms ago is left for now and another pass is posted 1
        // second later; collected at t and checked at t + 3000 ms, it is skipped.
        if ((System.currentTimeMillis() - lastRecord.getCollectTime()) < 1000 * 5) {
            Log.d(tag, "syncRecords: too close, will upload next time.");
            notifyToSyncRecord();
            return;
        }

        // Without a matching user the pass ends with no retry post, and the record waits for the
        // next 60-second tick.
        if (users == null || users.size() == 0) {
            Log.d(tag, "syncRecords: users is empty.");
            return;
        } else {
            User user = users.get(0);
            // A record whose user is not in SYNCED state is skipped and another pick is posted.
            if (user.getSyncStatus() != SyncStatus.SYNCED.getValue()) {
                Log.d(tag, "syncRecords: user not synced, fetch another one.");
                notifyToSyncRecord();
                return;
            }
        }

        // A damaged zip is rebuilt inside isRecordFileValid; the record is skipped with a retry
        // post only when rebuilding fails.
        if (!isRecordFileValid(lastRecord)) {
            Log.d(tag, "syncRecords: zip file not valid, fetch another one.");
            notifyToSyncRecord();
            return;
        }

        // Only a record in NOT_SYNCED_YET state is uploaded; any other state, such as one already
        // being uploaded, leads to another pick.
        if (lastRecord.getSyncStatus() != SyncStatus.NOT_SYNCED_YET.getValue()) {
            Log.d(tag, "syncRecords: maybe syncing, fetch another one.");
            notifyToSyncRecord();
            return;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Log.i(tag, "syncRecords: start to sync " + simpleDateFormat.format(lastRecord.getCollectTime()));

        // The upload manager receives messageHandler so it can post back to this service; when its
        // file check fails nothing is uploaded and the record keeps its state.
        RecordUploadManager manager = new RecordUploadManager(lastRecord, messageHandler);
        if (manager.checkRecordFile()) {
            // SYNCING is saved before the upload starts, so passes that run meanwhile turn this
            // record away at the status check above.
            lastRecord.setSyncStatus(SyncStatus.SYNCING.getValue());
            lastRecord.save();
            manager.initPieces();
            manager.startUpload();
        }
    }

    /**
     * 同步完成后，重置同步状态，然后等待下次同步。
     */
    private void resetSyncStatus() {
        // Selects every record with a real record id and status 0 and sets each back to
        // NOT_SYNCED_YET.
        Log.d(tag, "checkAndResetSyncStatus() called");
        com.orm.query.Select<Record> query = com.orm.query.Select.from(Record.class);
        query.where(com.orm.query.Condition.prop("record_id").isNotNull(), com.orm.query.Condition.prop("record_id").notEq("fake"),
                com.orm.query.Condition.prop("sync_status").eq("0"));
        query.orderBy("collect_time DESC");
        List<Record> records = query.list();

        for (Record record : records) {
            record.setSyncStatus(SyncStatus.NOT_SYNCED_YET.getValue());
            record.save();
        }
    }

    private boolean isConnectionAvailable() {
        boolean connectionAvailable = false;
        boolean userAllowDataConnect = DevicePrefs.getInstance().isSyncDuringDataConnect();

        // Wi-Fi always counts; any other active connection counts only when the device preference
        // allows syncing over data, and no connection gives false.
        if (NetworkUtils.isConnected() && NetworkUtils.isWifiConnected()) {
            connectionAvailable = true;
        } else if (NetworkUtils.isConnected() && !NetworkUtils.isWifiConnected()
                && userAllowDataConnect) {
            connectionAvailable = true;
        }
        Log.d(tag, "checkConnection called.");

        return connectionAvailable;
    }

    /**
     * Checks the zipped record file and zips the record again when the zip file is damaged.
     */
    private boolean isRecordFileValid(Record record) {
        Log.d(tag, "checkRecordFileValid() called with: zip record = " + record.getZippedRecordPath());

        String zipFilePath = record.getZippedRecordPath();
        File zipFile = new File(zipFilePath);
        // A valid zip is used as it is; an invalid one is deleted and rebuilt from the record's
        // unzipped path.
        if (!isZipFileValid(zipFile)) {
            Log.e(tag, "checkRecordValid: the zipfile format is not correct, need to zip again.");
            try {
                // If the damaged zip cannot be deleted, or zipping again fails or throws, the
                // record is reported invalid.
                if (FileUtils.delete(zipFilePath)) {
                    //zip file again
                    if (!ZipUtils.zipFile(record.getRecordPath(), zipFilePath)) {
                        return false;
                    } else {
                        Log.d(tag, "run: zip success for " + record.getRecordPath());
                    }
                } else {
                    return false;
                }
            } catch (IOException e) {
                AppLogger.errorTag(tag, "zip failed for: " + zipFilePath);
                AppLogger.errorTag(tag, Log.getStackTraceString(e));
                return false;
            }
        }
        return true;
    }

    /**
     * Reads every entry of the zip file; a damaged or empty zip file is not valid.
     */
    private boolean isZipFileValid(File file) {
        ZipFile zipFile = null;
        ZipInputStream zipInputStream = null;
        try {
            // Opening as ZipFile reads the central directory, while the ZipInputStream walks the
            // local entry headers, so damage in either part throws and yields false.
            zipFile = new ZipFile(file);
            zipInputStream = new ZipInputStream(new FileInputStream(file));
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            // A zip with no entries at all counts as invalid.
            if (zipEntry == null) {
                return false;
            }
            while (zipEntry != null) {
                InputStream inputStream = zipFile.getInputStream(zipEntry);
                long crcValue = zipEntry.getCrc();
                long zipEntrySize = zipEntry.getCompressedSize();
                String name = zipEntry.getName();
                // getNextEntry reads past the current entry's data, so each entry is read once;
                // the values fetched above are not checked.
                zipEntry = zipInputStream.getNextEntry();
            }
        } catch (ZipException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            // Both are closed however the try ends, and a failure while closing also returns
            // false.
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
            } catch (IOException e) {
                return false;
            }
        }

        return true;
    }

    private synchronized void refreshCookie() {
        Log.d(tag, "refreshCookie() called");
        // The stored push registration id is sent with the session refresh; the reply is only
        // logged and errors go to ErrorConsumer.
        String cookie = DevicePrefs.getInstance().getJiguangPushRegistrationId();
        apiService.refresh(cookie)
                .compose(RxSchedulers.ioToMainSingle())
                .subscribe(response -> AppLogger.infoTag(tag, "refresh session: " + response.toString()),
                        new ErrorConsumer());
    }

    private void notifyToSyncRecord() {
        Log.d(tag, "notifyToSyncRecord: called.");
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Key", "SYNC_RECORD");
        message.setData(bundle);
        // The message is delayed by 1000 ms, so a rejected pick leads to a new pass about a second
        // later on the main looper instead of an immediate loop.
        messageHandler.sendMessageDelayed(message, 1000L); //sync records again after a while
    }

    private void syncMedicalHistoryImages() {
        Log.d(tag, "syncMedicalHistoryImages() called");
        if (!isConnectionAvailable()) {
            Log.i(tag, "syncMedicalHistoryImages: network is not available.");
            return;
        }

        com.orm.query.Select<MedicalImage> query = com.orm.query.Select.from(MedicalImage.class);
        // Only the newest image still marked -1 with a user id and an image id is taken, so each
        // 15-second tick uploads at most one image.
        query.where(com.orm.query.Condition.prop("sync_status").eq("-1"),
                com.orm.query.Condition.prop("user_id").isNotNull(),
                com.orm.query.Condition.prop("img_id").isNotNull());
        query.orderBy("create_time DESC");
        query.limit("1");
        List<MedicalImage> images = query.list();
        if (images == null || images.size() == 0) {
            return;
        }
        syncMedicalHistoryImage(images.get(0));
    }

    private void syncMedicalHistoryImage(final MedicalImage image) {
        AppLogger.infoTag(tag, "syncMedicalHistoryImage() called with: image = [" + image + "]");
        // An image whose path is empty, or whose file no longer exists, is marked SYNCED without
        // uploading.
        if (image == null || StringUtils.isEmpty(image.getPath())) {
            image.setSyncStatus(SyncStatus.SYNCED.getValue());
            image.save();
            return;
        }

        final File file = new File(image.getPath());
        if (!FileUtils.isFileExists(file)) {
            image.setSyncStatus(SyncStatus.SYNCED.getValue());
            image.save();
            return;
        }

        // SYNCING is saved before the request and stays until the reply or error callback sets the
        // state again.
        image.setSyncStatus(SyncStatus.SYNCING.getValue());
        image.save();
        UserService uploadService = RetrofitClient.getInstance().create(UserService.class);
        // The image metadata goes as a JSON text part built with
        // JsonSerializers.gsonExcludingPath, and the file goes as a part named image carrying its
        // file name.
        String description = JsonSerializers.gsonExcludingPath.toJson(image);
        RequestBody descriptionBody =
                RequestBody.create(MediaType.parse("multipart/form-data"), description);
        Log.d(tag, "syncMedicalHistoryImage: description = " + description);
        //create RequestBody instance from file
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("multipart/form-data"), file);
        //MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("image", file.getName(), requestFile);
        uploadService.uploadImage(descriptionBody, body)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(new Observer<HttpResponse<JsonObject>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(HttpResponse<JsonObject> value) {
                        AppLogger.debugTag(tag, "syncMedicalHistoryImage onNext " + value);
                        // A success result code marks the image SYNCED; any other code sets it
                        // back to NOT_SYNCED_YET.
                        image.setSyncStatus(value.getResultCode() == ErrorCode.ERROR_SUCCESS ?
                                SyncStatus.SYNCED.getValue() : SyncStatus.NOT_SYNCED_YET.getValue());
                        image.save();
                    }

                    @Override
                    public void onError(Throwable e) {
                        String reason;
                        // An HTTP error logs only its status code and message, and any other error
                        // logs the full stack trace; either way the image goes back to
                        // NOT_SYNCED_YET.
                        if (e instanceof HttpException) {
                            HttpException httpException = (HttpException) e;
                            reason = "HttpException happen: " + httpException.code() + ", "
                                    + httpException.message();
                        } else {
                            reason = Log.getStackTraceString(e);
                        }
                        AppLogger.errorTag(tag, reason);
                        image.setSyncStatus(SyncStatus.NOT_SYNCED_YET.getValue());
                        image.save();
                    }

                    @Override
                    public void onComplete() {
                        AppLogger.infoTag(tag, "Sync completed for " + image.getPath());
                    }
                });
    }

    private void disposeSubscriptions() {
        Log.d(tag, "unSubscribed: ");
        // Marks the service idle and disposes each interval that is still active; handles that are
        // still null on a first start are skipped.
        isIdle = true;
        if (recordSyncTask != null && !recordSyncTask.isDisposed()) {
            recordSyncTask.dispose();
        }
        if (imageSyncTask != null && !imageSyncTask.isDisposed()) {
            imageSyncTask.dispose();
        }
    }
}
