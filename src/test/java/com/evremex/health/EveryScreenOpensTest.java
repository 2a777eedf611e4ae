package com.evremex.health;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.core.CollectStatus;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.util.FrameEncoder;
import com.google.gson.Gson;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class EveryScreenOpensTest {

    /**
     * Saved during setup; its generated id goes into the current-user prefs, into the record and
     * into the user_id extra each screen gets.
     */
    private User user;
    private Record record;

    @Before
    public void signedInWithAUser() throws Exception {
        StandIns.start();
        // The id is written before onCreate on the next line, so the application finds it while
        // starting.
        Settings.Secure.putString(AppDriver.app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        AppDriver.app().onCreate();
        // Prefs and both tables are emptied first so that users and records left by earlier runs
        // cannot change what the screens show.
        AccountPrefs.clear();
        SugarRecord.deleteAll(User.class);
        SugarRecord.deleteAll(Record.class);
        AccountPrefs.getInstance().setAccountId("acc1");
        AccountPrefs.getInstance().setAccountName("alice");
        AccountPrefs.getInstance().setWxCookie("session");
        user = new User();
        user.setUserName("Bob");
        user.save();
        // The user must be saved before this line, because its id is only read back after save().
        CurrentUserPrefs.getInstance().setCurrentUserId(user.getUserId());
        CurrentUserPrefs.getInstance().setCurrentUserName("Bob");
        record = new Record();
        record.setUserId(user.getUserId());
        record.setRecordPath(recordFile());
        // A default CollectStatus serialised with Gson gives screens that parse the body status a
        // well-formed value instead of null.
        record.setBodyStatus(new Gson().toJson(new CollectStatus()));
        record.save();
        // Services are bound last, after the application has started and the user and record
        // exist.
        bindServices();
    }

    /** A record file as the collect screens write it: 32-byte frames of FrameEncoder. */
    private static String recordFile() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "WxHealth/data/record.txt");
        // The directory may not exist on a fresh emulated storage, and FileWriter fails without
        // it.
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            // Writes 2000 frames, where frame i passes i % 100 as its first and third values;
            // frame 150, for example, writes 50, 2048, 50, 2048, so the values repeat in cycles of
            // 100 frames.
            for (int i = 0; i < 2000; i++) {
                out.write(FrameEncoder.encode(i % 100, 2048, i % 100, 2048));
            }
        }
        // Only the path is stored in the record; screens that read the record open the file from
        // it.
        return file.getPath();
    }

    /** Binding a service hands the activity the binder the service itself returns, as on a device. */
    private static void bindServices() throws Exception {
        // Robolectric plays no sound: every media source (the app's warning sound) counts as a 1-second clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceInfo[] services = AppDriver.app().getPackageManager()
                .getPackageInfo(AppDriver.app().getPackageName(), PackageManager.GET_SERVICES).services;
        // Each declared service is created for real and its onBind result is registered on the
        // application's shadow for that intent, so a bindService for the component delivers this
        // binder. A service whose onBind returns null is skipped and is not registered.
        for (ServiceInfo info : services) {
            Intent intent = new Intent().setClassName(AppDriver.app(), info.name);
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent)
                    .create().get();
            IBinder binder = service.onBind(intent);
            if (binder != null) {
                shadowOf(AppDriver.app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            }
        }
    }

    @Test
    public void everyActivityOfTheManifestOpens() throws Exception {
        ActivityInfo[] activities = AppDriver.app().getPackageManager()
                .getPackageInfo(AppDriver.app().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        StringBuilder failures = new StringBuilder();
        // Every screen gets the same union of extras, so each screen that reads one of them finds
        // a value, whichever key it uses.
        for (ActivityInfo info : activities) {
            Intent intent = new Intent().setClassName(AppDriver.app(), info.name);
            intent.putExtra("collect_pos", "M");
            intent.putExtra("record_id", record.getRecordId());
            intent.putExtra("user_id", user.getUserId());
            intent.putExtra("category", "eula");
            intent.putExtra("title", "M");
            intent.putExtra("account_tag", "cn");
            // Throwable is caught, not just Exception, so a linkage or assertion error in one
            // screen is recorded and the loop goes on to the next screen.
            try {
                Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
                // Running the queued main-looper tasks inside the try makes a crash in work a
                // screen posts during setup count against that screen rather than a later one.
                ShadowLooper.idleMainLooper();
                // leaving it, so that its device threads stop as they do when the user leaves a screen
                screen.pause().stop().destroy();
            } catch (Throwable e) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                failures.append(info.name).append(": ").append(trace).append('\n');
            }
        }
        // The message holds each failing class name with its full stack trace, so one run shows
        // every broken screen at once.
        assertTrue(failures.toString(), failures.length() == 0);
    }
}
