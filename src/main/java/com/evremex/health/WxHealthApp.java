/*
 * Application subclass that runs once per process start. It keeps the application context and a
 * log directory path in static fields so code without its own Context can reach them, installs a
 * crash handler, and records the device ID and app version in DevicePrefs. It then starts Sugar
 * ORM and JPush, and finally resets sync flags left behind in the database. The static getters
 * return null until onCreate has run.
 */
package com.evremex.health;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import cn.jpush.android.api.JPushInterface;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LanguageUtils;
import com.blankj.utilcode.util.Utils;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.SyncStatus;
import com.evremex.health.data.bean.MedicalImage;
import com.evremex.health.data.bean.Record;
import com.evremex.health.util.CrashHandler;

import java.util.List;

public class WxHealthApp extends MultiDexApplication {

    /**
     * Set in onCreate; the preference singletons read it on first use, so it must be assigned
     * before any of them is created.
     */
    private static Context appContext;
    private static String logDirectory;

    public static Context getAppContext() {
        return appContext;
    }

    public static String getLogDirectory() {
        return logDirectory;
    }

    /**
     * Puts rows that a previous run left marked as syncing back to NOT_SYNCED_YET, so they are
     * picked up again instead of staying stuck.
     */
    private void resetSyncStatus() {
        Log.d("WxHealthApp", "resetSyncStatus: ");
        Select<Record> query = Select.from(Record.class);
        Condition hasRecordId = Condition.prop("record_id");
        hasRecordId.isNotNull();
        Condition notFake = Condition.prop("record_id");
        notFake.notEq("fake");
        // Both conditions apply together: record_id must be non-null and must differ from the
        // literal "fake".
        query.where(hasRecordId, notFake);

        List<Record> list = query.list();
        for (Record record : list) {
            // The query excludes null IDs but not empty strings, so records with an empty ID are
            // skipped here and left unchanged.
            if (!TextUtils.isEmpty(record.getRecordId())) {
                if (record.getSyncStatus() == SyncStatus.SYNCING.getValue()) {
                    record.setSyncStatus(SyncStatus.NOT_SYNCED_YET.getValue());
                    record.save();
                }
            }
        }

        Select<MedicalImage> imageQuery = Select.from(MedicalImage.class);
        Condition syncing = Condition.prop("sync_status");
        // Images are selected by the raw column value "0", and every match is set to
        // NOT_SYNCED_YET and saved one by one.
        syncing.eq("0");
        imageQuery.where(syncing);
        List<MedicalImage> images = imageQuery.list();
        for (MedicalImage img : images) {
            img.setSyncStatus(SyncStatus.NOT_SYNCED_YET.getValue());
            img.save();
        }
    }

    @Override
    public void onCreate() {
        Log.d("WxHealthApp", "onCreate: app launched.");
        super.onCreate();

        Log.d("WxHealthApp", "onCreate: system language is: " + LanguageUtils.getSystemLanguage().toString());

        // Assigned before DevicePrefs.getInstance below, which builds its preferences from this
        // context.
        appContext = getApplicationContext();
        Log.d("WxHealthApp", "onCreate: mAppContext = " + appContext);

        // init Util library
        Utils.init(this);
        // setup crash handler
        CrashHandler.install(new CrashHandler(getApplicationContext()));

        // setup device preferences
        DevicePrefs devicePrefs = DevicePrefs.getInstance();
        // The ID is taken from ANDROID_ID only when none is stored yet, so the stored value stays
        // the same across launches.
        if (TextUtils.isEmpty(devicePrefs.getDeviceId())) {
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            devicePrefs.setDeviceId(deviceId);
        }
        // Rewritten on every launch, so the stored version matches the installed build.
        devicePrefs.setAppVersion(AppUtils.getAppVersionName());

        // Ends with a slash so callers can append a file name directly.
        logDirectory = Environment.getExternalStorageDirectory().getPath() + "/WxHealth/log/";

        // setup database ORM instance
        com.orm.SugarContext.init(this);

        // init Jiguang Push
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        // Runs last because its queries need the ORM started by SugarContext.init above.
        resetSyncStatus();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // release database ORM instance resources
        com.orm.SugarContext.terminate();
    }
}
