package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.activity.AccountSignInActivity;
import com.evremex.health.main.activity.BleCollect8kActivity;
import com.evremex.health.main.activity.BleCollectActivity;
import com.evremex.health.main.activity.BleCollectLoopActivity;
import com.evremex.health.main.activity.ReplayActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.device.BleDeviceSimulator;
import stubs.device.ShadowBleAdapter;

/** Takes over Bluetooth LE with the simulated device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBleAdapter.class)
public class BleCollectTest {

    private BleDeviceSimulator device;

    @Before
    public void setUp() throws Exception {
        for (Class<?> prefs : new Class<?>[]{AccountPrefs.class, CurrentUserPrefs.class, DevicePrefs.class}) {
            Field instance = prefs.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Screens of earlier tests stay registered with the process-wide local broadcaster.
        Field broadcaster = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcaster.setAccessible(true);
        broadcaster.set(null, null);
        // A device has an ANDROID_ID, which the app keeps at its start and builds record ids from.
        Settings.Secure.putString(AppDriver.app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e81b4d706");
        DevicePrefs.getInstance().setDeviceId("5f3a9c2e81b4d706");
        // The app's event bus lives as long as the process; its main-thread queue of an earlier test is gone.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Record.deleteAll(Record.class);
        User.deleteAll(User.class);
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        StandIns.start();
        ShadowBleAdapter.install();
        device = ShadowBleAdapter.collector();
        DevicePrefs.getInstance().setFirmwareBluetoothType(2);
    }

    @After
    public void tearDown() {
        device.setInRange(false);
        RxJavaPlugins.setComputationSchedulerHandler(null);
    }

    private void signedIn() {
        AccountPrefs.getInstance().setAccountId("acc1");
        User user = new User();
        user.setAccountId("acc1");
        user.setUserId("usr1");
        user.setUserName("Ann");
        user.setAge(30);
        user.setGender(0);
        user.setCurrentUser(true);
        user.setDataFolder(Environment.getExternalStorageDirectory().getPath() + "/WxHealth/data/Ann_30_/");
        user.save();
        CurrentUserPrefs.getInstance().setCurrentUserId("usr1");
        CurrentUserPrefs.getInstance().setCurrentUserName("Ann");
    }

    /** Lets the time pass for the main looper as well as for the device and the app's threads. */
    private static void pass(long millis) {
        for (long t = 0; t < millis; t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static String waitForText(TextView view, String before, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (view.getText().toString().equals(before) && System.currentTimeMillis() < end) {
            pass(100);
        }
        return view.getText().toString();
    }

    private static void runStartedService() {
        Intent intent = shadowOf(AppDriver.app()).getNextStartedService();
        assertNotNull("no service started", intent);
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aTimedTakeFindsTheDeviceShowsTheHeartRateAndSavesAnAnalysedRecord() {
        signedIn();
        Activity collect = AppDriver.open(new Intent(AppDriver.app(), BleCollectActivity.class)
                .putExtra("is_trial", false).putExtra("collect_pos", "P"));
        pass(500);

        TextView hr = collect.findViewById(R.id.tv_ble_collect_bhr);
        String shown = waitForText(hr, hr.getText().toString(), 15000);
        int bpm = Integer.parseInt(shown.replaceAll("\\..*", ""));
        assertTrue("heart rate " + shown, bpm >= 68 && bpm <= 76);
        assertEquals(BleDeviceSimulator.SERIAL_NUMBER, DevicePrefs.getInstance().getFirmwareSerialNumber());

        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        AppDriver.idle(2000);

        List<Record> records = Record.listAll(Record.class);
        assertEquals(1, records.size());
        Record record = records.get(0);
        assertTrue(new File(record.getRecordPath()).length() > 32 * 5000);
        assertTrue(new File(record.getZippedRecordPath()).isFile());

        runStartedService();
        Intent replay = AppDriver.nextStarted(5000);
        assertEquals(ReplayActivity.class.getName(), replay.getComponent().getClassName());
        assertEquals(record.getRecordId(), replay.getStringExtra("record_id"));
        assertFalse(Record.find(Record.class, "record_id = ?", record.getRecordId()).get(0)
                .getAnalysisResult().isEmpty());
    }

    @Test
    public void aTrialTakeWithTheBleDevicePairedRunsItsMinuteButSavesNoRecord() {
        Activity signIn = AppDriver.open(new Intent(AppDriver.app(), AccountSignInActivity.class));
        signIn.findViewById(R.id.btn_trial).performClick();
        Intent trial = AppDriver.nextStarted(2000);
        assertEquals(BleCollectActivity.class.getName(), trial.getComponent().getClassName());
        assertTrue(trial.getBooleanExtra("is_trial", false));

        Activity collect = AppDriver.open(trial);
        pass(3000);
        assertTrue(device.isConnected());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        AppDriver.idle(1000);

        assertTrue(AppDriver.screenText(collect).contains(collect.getString(R.string.dataCollectPassed)));
        assertEquals(0, Record.count(Record.class));
    }

    @Test
    public void continuousMonitoringShowsTheRateAndBatteryJudgesTheRateAndReconnectsWhenTheLinkDrops() {
        signedIn();
        DevicePrefs.getInstance().setFirmwareSwitchToInfinitelyMode(true);
        device.setHeartRate(120);
        // the screen's countdowns and 90-second rounds run on this clock
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        ActivityController<BleCollectLoopActivity> screen = Robolectric.buildActivity(BleCollectLoopActivity.class,
                new Intent(AppDriver.app(), BleCollectLoopActivity.class)
                        .putExtra("is_trial", false).putExtra("collect_pos", "P")).setup();
        Activity loop = screen.get();

        TextView hr = loop.findViewById(R.id.tv_heart_rate);
        String shown = hr.getText().toString();
        for (long end = System.currentTimeMillis() + 15000; shown.equals(hr.getText().toString())
                && System.currentTimeMillis() < end; ) {
            clock.triggerActions();
            pass(100);
        }
        assertEquals("120", hr.getText().toString());

        device.dropLink();
        for (long end = System.currentTimeMillis() + 5000; Record.count(Record.class) == 0
                && System.currentTimeMillis() < end; ) {
            pass(100);
        }
        assertFalse(device.isConnected());
        assertEquals(1, Record.count(Record.class));
        // the screen counts 20 seconds down before it connects again
        for (int second = 0; second < 30 && !device.isConnected(); second++) {
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            pass(200);
        }
        assertTrue(device.isConnected());
        for (int i = 0; i < 40; i++) {
            clock.triggerActions();
            pass(100);
        }

        loop.findViewById(R.id.btn_finish).performClick();
        for (long end = System.currentTimeMillis() + 5000; !loop.isFinishing() && System.currentTimeMillis() < end; ) {
            pass(100);
        }
        assertTrue(loop.isFinishing());
        screen.pause().stop().destroy();
        List<Record> records = Record.listAll(Record.class);
        assertEquals(2, records.size());
        for (Record record : records) {
            assertTrue(record.getAnalysisResult(), record.getAnalysisResult().contains("\"diagnose_hr\":3"));
            assertEquals(75, record.getBatteryPower());
        }
    }

    @Test
    public void theEightKilohertzScreenSetsTheRateAndRecordsAtIt() {
        signedIn();
        Activity collect = AppDriver.open(new Intent(AppDriver.app(), BleCollect8kActivity.class)
                .putExtra("is_trial", false).putExtra("collect_pos", "P"));
        pass(3000);
        collect.findViewById(R.id.btn_ble_collect_finish).performClick();
        for (long end = System.currentTimeMillis() + 5000; Record.count(Record.class) == 0
                && System.currentTimeMillis() < end; ) {
            pass(100);
        }

        List<Record> records = Record.listAll(Record.class);
        assertEquals(1, records.size());
        // two seconds and more of 8000 samples a second, 32 bytes each
        assertTrue(new File(records.get(0).getRecordPath()).length() > 32 * 8000 * 2);
    }
}
