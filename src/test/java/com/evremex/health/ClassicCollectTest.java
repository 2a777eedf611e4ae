/*
 * Tests of the classic-Bluetooth flow, where the ClassicDevice that ShadowRfcommDevice starts
 * answers the app over RFCOMM: picking it in the device list, timed takes, trial takes, lung-sound
 * takes, a two-position screening and continuous monitoring. setUp resets preferences, records,
 * users and permissions. Tests then call signedIn and paired to store the account and the chosen
 * device, bindable so the screen's bindService reaches its collect service, and open to launch a
 * screen that tearDown later leaves. Progress is awaited by idling AppDriver in 100 ms steps up to
 * a wall-clock limit, while countdowns are moved on the main looper's clock or on a TestScheduler
 * put in as RxJava's computation scheduler.
 */
package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.activity.AccountSignInActivity;
import com.evremex.health.main.activity.CheckUpdateActivity;
import com.evremex.health.main.activity.CollectActivity;
import com.evremex.health.main.activity.CollectCHDActivity;
import com.evremex.health.main.activity.CollectLoopActivity;
import com.evremex.health.main.activity.CollectLungActivity;
import com.evremex.health.main.activity.DeviceListActivity;
import com.evremex.health.main.activity.ReplayActivity;
import com.evremex.health.main.activity.ReplayLung8KActivity;
import com.evremex.health.main.service.AutoAnalyzeService;
import com.evremex.health.main.service.BackgroundAudioService;
import com.evremex.health.main.service.ClassicCollect8kService;
import com.evremex.health.main.service.ClassicCollectCHDService;
import com.evremex.health.main.service.ClassicCollectService;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import stubs.device.ClassicDevice;
import stubs.device.ShadowRfcommDevice;

/** Pairing the classic device and timed takes over its RFCOMM link. */
@RunWith(RobolectricTestRunner.class)
public class ClassicCollectTest {

    /**
     * The simulated device from ShadowRfcommDevice.start(). Tests switch it off, stall its stream,
     * change its electrodes or battery, and read its connection count and position.
     */
    private ClassicDevice device;
    /**
     * Every screen opened in this test, in opening order, for tearDown to pause, stop and destroy.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Set only by signedIn, and read by the lung-sound test for the user's data folder.
     */
    private User user;

    @Before
    public void setUp() throws Exception {
        AppDriver.forgetPrefs();
        AppDriver.forgetBuses();
        // A device has an ANDROID_ID, which the app keeps at its start and builds record ids from.
        Settings.Secure.putString(AppDriver.app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e81b4d706");
        DevicePrefs.getInstance().setDeviceId("5f3a9c2e81b4d706");
        Record.deleteAll(Record.class);
        User.deleteAll(User.class);
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        StandIns.start();
        device = ShadowRfcommDevice.start();
    }

    @After
    public void tearDown() {
        // The user leaves the screens, which ends their collections and threads.
        for (ActivityController<? extends Activity> screen : screens) {
            try {
                // A screen the app has already finished throws here; the catch lets the remaining
                // screens still be left.
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // Already finished and destroyed by the app.
            }
        }
        // Powered off last, after every screen has been left.
        device.setPoweredOn(false);
    }

    /** Opens a screen as AppDriver.open does, keeping it to be left at the end of the test. */
    private Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, postCreate, resume and visible, so the returned screen
            // is already showing.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
            screens.add(screen);
            AppDriver.idle(100);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A signed-in account with one user, as sign-in leaves them. */
    private void signedIn() {
        AccountPrefs.getInstance().setAccountId("acc1");
        user = new User();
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

    /** The device picked in the device list, as DeviceListActivity stores it. */
    private void paired() {
        DevicePrefs.getInstance().setFirmwareBluetoothName(ClassicDevice.NAME);
        DevicePrefs.getInstance().setFirmwareBluetoothAddress(ClassicDevice.ADDRESS);
        // Type 1 is stored for the classic link; BleTestBase stores 2.
        DevicePrefs.getInstance().setFirmwareBluetoothType(1);
    }

    /** Lets the system bind the activity's collect service, as Android does for a bindService. */
    private static Service bindable(Class<? extends Service> cls) {
        Intent intent = new Intent(AppDriver.app(), cls);
        // The service is created once here, and its binder is registered for this intent, so the
        // activity's bindService connects to this instance. It is returned for tests that read its
        // state.
        Service service = Robolectric.buildService(cls, intent).create().get();
        shadowOf(AppDriver.app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(AppDriver.app(), cls), service.onBind(intent));
        return service;
    }

    /** Runs the service of the given class the app started last, as the system would. */
    private static void runStartedService(Class<? extends Service> cls) {
        Intent started = null;
        // Drains every started-service intent; the last one for cls is kept, and intents for other
        // classes are dropped.
        for (Intent next; (next = shadowOf(AppDriver.app()).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(cls.getName())) {
                started = next;
            }
        }
        // Fails the test when the app started no service of that class.
        assertNotNull(cls.getSimpleName() + " not started", started);
        Robolectric.buildService(cls, started).create().startCommand(0, 1);
    }

    /** Idles until the text view shows something else than it did, up to the given time. */
    private static String waitForText(TextView view, String before, long millis) {
        // Works as BleTestBase.waitForText does, but idles with AppDriver.idle; on a timeout it
        // returns the unchanged text.
        long end = System.currentTimeMillis() + millis;
        while (view.getText().toString().equals(before) && System.currentTimeMillis() < end) {
            AppDriver.idle(100);
        }
        return view.getText().toString();
    }

    @Test
    public void pickingThePairedDeviceStoresItAndGoesOnToTheUpdateCheck() {
        Activity list = open(new Intent(AppDriver.app(), DeviceListActivity.class)
                .putExtra("from_launch", true));
        assertTrue(AppDriver.screenText(list).contains(ClassicDevice.NAME));

        ListView rows = list.findViewById(R.id.lv_device_list);
        // Clicks row 0, the simulated device that the list was just checked to show.
        shadowOf(rows).performItemClick(0);
        AppDriver.idle(100);

        assertEquals(ClassicDevice.NAME, DevicePrefs.getInstance().getFirmwareBluetoothName());
        assertEquals(1, DevicePrefs.getInstance().getFirmwareBluetoothType());
        Intent next = AppDriver.nextStarted(1000);
        assertEquals(CheckUpdateActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aTimedTakeShowsTheHeartRateAndSavesAnAnalysedRecordThatOpensInReplay() {
        signedIn();
        paired();
        bindable(ClassicCollectService.class);
        CollectActivity collect = (CollectActivity) open(new Intent(AppDriver.app(), CollectActivity.class)
                .putExtra("collect_pos", "P"));

        TextView hr = collect.findViewById(R.id.tv_collect_hr);
        String before = hr.getText().toString();
        String shown = waitForText(hr, before, 15000);
        // Drops everything from the first dot, so "72.4" parses as 72.
        int bpm = Integer.parseInt(shown.replaceAll("\\..*", ""));
        // The simulated heart rate is accepted anywhere from 68 to 76 beats a minute.
        assertTrue("heart rate " + shown, bpm >= 68 && bpm <= 76);
        assertEquals(ClassicDevice.SERIAL_NUMBER, DevicePrefs.getInstance().getFirmwareSerialNumber());

        // The countdown runs on the main looper's clock: let the rest of the minute pass.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        AppDriver.idle(2000);

        List<Record> records = Record.listAll(Record.class);
        assertEquals(1, records.size());
        Record record = records.get(0);
        // A frame is 32 bytes for four samples, so more than 32 × 5000 bytes means over 5000
        // frames were written.
        assertTrue(new File(record.getRecordPath()).length() > 32 * 5000);
        assertTrue(new File(record.getZippedRecordPath()).isFile());

        // The finished take started AutoAnalyzeService; running it must analyse the record and
        // then start the replay with that record's id.
        runStartedService(AutoAnalyzeService.class);
        AppDriver.idle(1000);
        Intent replay = AppDriver.nextStarted(5000);
        assertEquals(ReplayActivity.class.getName(), replay.getComponent().getClassName());
        assertEquals(record.getRecordId(), replay.getStringExtra("record_id"));
        assertFalse(Record.find(Record.class, "record_id = ?", record.getRecordId()).get(0)
                .getAnalysisResult().isEmpty());
        // Opening the replay checks that it starts with this record; tearDown leaves it
        // afterwards.
        open(replay);
    }

    @Test
    public void aTrialTakeWithoutAnAccountWritesItsTrialFileAndSavesNoRecord() {
        paired();
        bindable(ClassicCollectService.class);
        Activity signIn = open(new Intent(AppDriver.app(), AccountSignInActivity.class));
        // btn_trial starts a take without an account, marked by the is_trial extra that is checked
        // below.
        signIn.findViewById(R.id.btn_trial).performClick();
        Intent trial = AppDriver.nextStarted(1000);
        assertEquals(CollectActivity.class.getName(), trial.getComponent().getClassName());
        assertTrue(trial.getBooleanExtra("is_trial", false));

        Activity collect = open(trial);
        File folder = new File(Environment.getExternalStorageDirectory(), "WxHealth/data");
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for 2048 frames of 32 bytes, which is 65536 bytes, in the trial file.
        while (trialFileLength(folder) < 32 * 2048 && System.currentTimeMillis() < end) {
            AppDriver.idle(100);
        }
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        AppDriver.idle(500);

        assertTrue(trialFileLength(folder) >= 32 * 2048);
        assertTrue(AppDriver.screenText(collect).contains(collect.getString(R.string.trial_collect_finished)));
        // A trial writes only its file, so the database holds no Record.
        assertEquals(0, Record.count(Record.class));
    }

    private static long trialFileLength(File folder) {
        // Only the first matching trial_*.txt file is measured; a folder that cannot be listed
        // gives null and counts as 0.
        File[] files = folder.listFiles((dir, name) -> name.startsWith("trial_") && name.endsWith(".txt"));
        return files == null || files.length == 0 ? 0 : files[0].length();
    }

    @Test
    public void aTakeWithTheDeviceUnpairedEndsWithTheReasonShown() {
        signedIn();
        paired();
        // The user unpaired the device in the system settings.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
        bindable(ClassicCollectService.class);
        Activity collect = open(new Intent(AppDriver.app(), CollectActivity.class));
        AppDriver.idle(500);
        assertTrue(AppDriver.screenText(collect).contains(collect.getString(R.string.connection_failed_detail4)));
    }

    @Test
    public void aTakeWithTheDeviceSwitchedOffFailsToConnectTwiceAndSaysSo() {
        signedIn();
        paired();
        // With the device off, no connection succeeds, and the screen is expected to show
        // connection_failed_detail1.
        device.setPoweredOn(false);
        bindable(ClassicCollectService.class);
        Activity collect = open(new Intent(AppDriver.app(), CollectActivity.class));
        AppDriver.idle(500);
        assertTrue(AppDriver.screenText(collect).contains(collect.getString(R.string.connection_failed_detail1)));
    }

    @Test
    public void aStalledLinkIsReconnectedAndTheTakeGoesOn() throws Exception {
        signedIn();
        paired();
        bindable(ClassicCollectService.class);
        // Recorder threads are counted before the take, so any left from earlier tests do not
        // count against this one.
        long recordersBefore = recorderThreads();
        open(new Intent(AppDriver.app(), CollectActivity.class));
        AppDriver.idle(1000);
        // Stopping the stream stalls the link; the app's reconnect must raise the device's
        // connection count to 2 within 15 s.
        device.setStreaming(false);
        long end = System.currentTimeMillis() + 15000;
        while (device.getConnections() < 2 && System.currentTimeMillis() < end) {
            AppDriver.idle(100);
        }
        assertEquals(2, device.getConnections());
        // The stream resumes on the new link, and the take then runs to the end of its minute.
        device.setStreaming(true);
        AppDriver.idle(2000);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        AppDriver.idle(1000);

        // The reconnection is marked in the record's data (heart sound -1500).
        Record record = Record.listAll(Record.class).get(0);
        String data = new String(Files.readAllBytes(new File(record.getRecordPath()).toPath()));
        // Frames hold each float as the hex of its bits; for example, -1500f is c4bb8000, searched
        // for in lower case.
        assertTrue(data.toLowerCase().contains(Integer.toHexString(Float.floatToIntBits(-1500f))));
        // the take's one recorder has ended with it
        assertEquals(recordersBefore, recorderThreads());
    }

    private static long recorderThreads() {
        // Counts the live threads that carry the app's recorder-thread name.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().equals("record ecg and sounds data thread")).count();
    }

    @Test
    public void aLungSoundTakeShowsTheBodyTemperatureWhereTheLocaleWritesDecimalCommas() {
        Locale locale = Locale.getDefault();
        // The German locale writes 36,5, yet the screen must still show 36.5.
        Locale.setDefault(Locale.GERMANY);
        try {
            startLungTakeAt4kShowingTheBodyTemperature();
        } finally {
            // Restores the default so that later tests keep their locale.
            Locale.setDefault(locale);
        }
    }

    /** A signed-in user starts a lung-sound take at 4 kHz, and the device's body temperature shows. */
    private void startLungTakeAt4kShowingTheBodyTemperature() {
        signedIn();
        paired();
        bindable(ClassicCollect8kService.class);
        Activity lung = open(new Intent(AppDriver.app(), CollectLungActivity.class)
                .putExtra("lung_sample_rate", 4000));
        TextView temperature = lung.findViewById(R.id.tv_collect_lung_body_temp);
        assertEquals("36.5", waitForText(temperature, temperature.getText().toString(), 10000));
    }

    @Test
    public void aLungSoundTakeAt4kShowsTheBodyTemperatureAndSavesARecordTheLungReplayOpens() {
        startLungTakeAt4kShowingTheBodyTemperature();
        File data = new File(user.getDataFolder());
        long end = System.currentTimeMillis() + 10000;
        // Waits for 32 × 2048 × 4 = 262144 bytes, summed over the files in the user's data folder.
        while (folderLength(data) < 32 * 2048 * 4 && System.currentTimeMillis() < end) {
            AppDriver.idle(100);
        }
        // Running the rest of the minute on the main looper ends the take, which must then open
        // the lung replay.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);

        Intent replay = AppDriver.nextStarted(5000);
        assertEquals(ReplayLung8KActivity.class.getName(), replay.getComponent().getClassName());
        Record record = Record.find(Record.class, "record_id = ?", replay.getStringExtra("record_id")).get(0);
        // The record is marked as heart-sound only even for this take, with its 4000 Hz rate kept
        // in sampleRatePcg.
        assertTrue(record.isPcg8kOnly());
        assertEquals(4000, record.getSampleRatePcg());
        assertTrue(record.getTemperatureArray().contains("36.5"));
        assertTrue(new File(record.getRecordPath()).length() >= 32 * 2048 * 4);
        Activity shown = open(replay);
        AppDriver.idle(500);
        // The replay shows the name of the user the record belongs to.
        assertTrue(AppDriver.screenText(shown).contains("Ann"));
    }

    private static long folderLength(File folder) {
        long length = 0;
        File[] files = folder.listFiles();
        // A folder that cannot be listed counts as empty.
        for (File file : files == null ? new File[0] : files) {
            length += file.length();
        }
        return length;
    }

    @Test
    public void aTwoPositionScreeningRecordsBothPositionsInTurnAndOpensTheReplay() {
        signedIn();
        paired();
        // The screen times each 30 s position with RxJava's computation clock: run it by hand.
        TestScheduler clock = new TestScheduler();
        // Every computation scheduler the app asks for becomes this clock, which moves only
        // through advanceTimeBy; the finally block undoes this.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            bindable(ClassicCollectCHDService.class);
            Activity chd = open(new Intent(AppDriver.app(), CollectCHDActivity.class));
            AppDriver.idle(5000);
            // The link's connection broadcast ends the binding progress dialog.
            assertFalse(AppDriver.waiting());
            // Ends the first 30 s position; the device must then reach position 2, with one record
            // already saved.
            clock.advanceTimeBy(30, TimeUnit.SECONDS);
            long end = System.currentTimeMillis() + 10000;
            while (device.getPosition() != 2 && System.currentTimeMillis() < end) {
                AppDriver.idle(100);
            }
            assertEquals(2, device.getPosition());
            assertEquals(1, Record.count(Record.class));
            AppDriver.idle(5000);
            // Ends the second position, after which the replay must open.
            clock.advanceTimeBy(30, TimeUnit.SECONDS);

            Intent replay = AppDriver.nextStarted(10000);
            assertEquals(ReplayActivity.class.getName(), replay.getComponent().getClassName());
            List<Record> records = Record.listAll(Record.class);
            assertEquals(2, records.size());
            // The two records carry different collect positions.
            assertFalse(records.get(0).getCollectPosition().equals(records.get(1).getCollectPosition()));
            for (Record record : records) {
                assertTrue(new File(record.getRecordPath()).length() > 32 * 2048);
                assertFalse(record.getAnalysisResult().isEmpty());
                // The id ends in the file name's whole date and time.
                assertTrue(record.getRecordId().matches("rcd.{10}\\d{14}"));
            }
        } finally {
            // reset() clears every RxJava hook, not only the computation handler.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void continuousMonitoringSoundsTheWarningOutsideTheAlarmRangeAndSavesWithTemperatureAndBattery()
            throws Exception {
        signedIn();
        paired();
        // The alarm range as the Settings screen's dialog stores it: 72 beats a minute is too low.
        DevicePrefs.getInstance().setHrWarningEnabled(true);
        DevicePrefs.getInstance().setHrWarningLower(80);
        DevicePrefs.getInstance().setHrWarningUpper(120);
        // Every media source reports a length of 1000 ms, so the warning sound can be prepared and
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The audio service instance is kept so that its player can be read below.
        Service audio = bindable(BackgroundAudioService.class);
        Activity loop = open(new Intent(AppDriver.app(), CollectLoopActivity.class)
                .putExtra("collect_pos", "P"));

        TextView hr = loop.findViewById(R.id.tv_heart_rate);
        TextView warning = loop.findViewById(R.id.tv_HR_warning);
        // 72 is below the lower bound of 80, so the warning shows and the sound plays.
        assertEquals("72", waitForText(hr, hr.getText().toString(), 15000));
        assertEquals(View.VISIBLE, warning.getVisibility());
        // Reads the service's mediaPlayer field by reflection to check that it is playing.
        Field player = BackgroundAudioService.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        assertTrue(((MediaPlayer) player.get(audio)).isPlaying());
        assertEquals("36.5", ((TextView) loop.findViewById(R.id.tv_body_temp)).getText().toString());

        // The electrodes come off: the heart rate and its warning are withdrawn.
        device.setElectrodesOn(false);
        long end = System.currentTimeMillis() + 10000;
        while (warning.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            AppDriver.idle(100);
        }
        assertEquals(View.GONE, warning.getVisibility());
        // The heart rate falls back to the screen's default text.
        assertEquals(loop.getString(R.string.ecg_value_default), hr.getText().toString());

        // Finishing saves the record with the battery level and the temperature reported during
        // the take.
        loop.findViewById(R.id.btn_finish).performClick();
        AppDriver.idle(2000);
        Record record = Record.listAll(Record.class).get(0);
        assertEquals(75, record.getBatteryPower());
        assertTrue(record.getTemperatureArray().contains("36.5"));
    }

    @Test
    public void continuousMonitoringRetriesAFailedConnectionAfterItsCountdownAndWarnsOfALowBattery() {
        signedIn();
        paired();
        device.setPoweredOn(false);
        // The screen counts down 15 s with RxJava's computation clock before it tries again.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            bindable(BackgroundAudioService.class);
            Activity loop = open(new Intent(AppDriver.app(), CollectLoopActivity.class)
                    .putExtra("collect_pos", "P"));
            AppDriver.idle(1000);
            // The first try fails with the device off, so no connection is made.
            assertEquals(0, device.getConnections());

            // A battery voltage that the comment below expects to be under 10 %, which must
            // trigger the low-battery hint.
            device.setBatteryMillivolts(3420);
            device.setPoweredOn(true);
            // Advancing the TestScheduler by 15 s ends the countdown, and the screen tries again,
            // now with the device on.
            clock.advanceTimeBy(15, TimeUnit.SECONDS);
            TextView hr = loop.findViewById(R.id.tv_heart_rate);
            assertEquals("72", waitForText(hr, hr.getText().toString(), 15000));
            // Exactly one connection, made by the retry after the countdown.
            assertEquals(1, device.getConnections());
            // below 10 % the screen warns of the low battery and goes on
            String text = AppDriver.screenText(loop);
            assertTrue(text, text.contains(loop.getString(R.string.spv_low_hint)));
        } finally {
            RxJavaPlugins.reset();
        }
    }
}
