/*
 * Follows a record through its jobs. A take is synthesized, encoded and zipped as the collect
 * screens do, then analysed by AutoAnalyzeService. It is synced by AutoSyncService and
 * RecordUploadManager to the WxServer returned by StandIns.start, then shown in the records tab,
 * the messages tab and the replay screens. clearState routes RxJava's computation scheduler to a
 * TestScheduler, so the app's Rx timers fire only when the test moves clock; it also empties prefs
 * and all six tables, and restoreRx resets the plugins. Each test starts with signInWithUser and
 * take. waitFor then drives Rx time, the main looper and AppDriver together until a condition
 * holds or 20 s pass.
 */
package com.evremex.health;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.CollectStatus;
import com.evremex.health.core.DiagnoseResult;
import com.evremex.health.core.ExerciseState;
import com.evremex.health.core.LocalAnalysisResult;
import com.evremex.health.core.SyncStatus;
import com.evremex.health.core.WxCoreInterface;
import com.evremex.health.core.algorithm.ZipRunnable;
import com.evremex.health.core.codec.FirmwareDataRecorder;
import com.evremex.health.core.codec.RingBuffer;
import com.evremex.health.data.bean.DiagnoseReport;
import com.evremex.health.data.bean.Feedback;
import com.evremex.health.data.bean.MedicalImage;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.data.bean.UserReport;
import com.evremex.health.main.activity.MainActivity;
import com.evremex.health.main.activity.ReplayActivity;
import com.evremex.health.main.activity.ReplayLung8KActivity;
import com.evremex.health.main.activity.TutorialActivity;
import com.evremex.health.main.service.AutoAnalyzeService;
import com.evremex.health.main.service.AutoSyncService;
import com.evremex.health.main.view.MaterialBadgeTextView;
import com.evremex.health.server.ApiService;
import com.evremex.health.server.HttpResponse;
import com.evremex.health.server.RetrofitClient;
import com.evremex.health.server.api.UserService;
import com.evremex.health.server.cookie.WxCookieStore;
import com.evremex.health.server.handler.RecordUploadManager;
import com.evremex.health.server.entity.LoginResponseData;
import com.evremex.health.server.entity.ResponseAccount;
import com.evremex.health.util.DateFormatter;
import com.evremex.health.util.FrameEncoder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import stubs.server.WxServer;

@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {

    /**
     * Source of random phone numbers, so each sign-up is a new account to the server.
     */
    private static final Random RANDOM = new Random();
    private WxServer server;
    /** The app's Rx timers (sync every minute, images every 15 s, the push check after 5 s) run on this clock. */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void clearState() {
        server = StandIns.start();
        // Every computation scheduler the app asks for becomes clock. Interval and timer work then
        // waits for advanceTimeBy or triggerActions instead of running on real threads and real
        // time.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // The secure ANDROID_ID and the DevicePrefs device id get the same value, so both agree.
        Settings.Secure.putString(AppDriver.app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        DevicePrefs.getInstance().setDeviceId("9774d56d682e549c");
        AccountPrefs.clear();
        CurrentUserPrefs.clear();
        // Empties all six tables, so counts and get(0) reads in the tests see only rows this test
        // made.
        for (Class<? extends SugarRecord> table : new Class[]{User.class, Record.class, Feedback.class,
                DiagnoseReport.class, UserReport.class, MedicalImage.class}) {
            SugarRecord.deleteAll(table);
        }
    }

    @After
    public void restoreRx() {
        // Puts RxJava's default schedulers back so clock does not reach other test classes.
        RxJavaPlugins.reset();
    }

    @Test
    public void analysisAfterATakeStoresHeartRateRhythmAndRangesThatRecordsTabAndReplayShow() {
        User user = signInWithUser();
        // 30 s at 75 bpm, one extra early beat 300 ms before the one at 15.2 s.
        Record record = take(user, 30, 800, 15200);

        // Runs the analysis service on the record synchronously, so the result is stored by the
        // next line.
        analyse(record);

        // The analysis result is stored as JSON on the Record row and read back here by record id.
        Record analysed = Record.find(Record.class, "record_id = ?", record.getRecordId()).get(0);
        LocalAnalysisResult result = new Gson().fromJson(analysed.getAnalysisResult(), LocalAnalysisResult.class);
        // The mean must be within 3 bpm of 75, which the single early beat among about 37 regular
        // ones cannot move past.
        assertEquals(75, result.getMeanHeartRate(), 3);
        assertTrue(result.getRrArray(), result.getRrArray().contains("800"));
        assertTrue(result.getArRange(), result.getArRange().startsWith("["));
        // arRange has the form "[begin,...". The begin value between '[' and the first comma must
        // fall in 13000–15000, a window ending just after the early beat that sinceBeat places at
        // 14900 ms.
        int begin = Integer.parseInt(result.getArRange().substring(1, result.getArRange().indexOf(',')));
        assertTrue("range " + result.getArRange(), begin > 13000 && begin < 15000);
        assertTrue(result.getAlgorithmVersion().length() > 0);

        // Truncated to an int because the records tab and the replay both show the rate as a whole
        // number followed by a unit.
        int hr = (int) result.getMeanHeartRate();
        Activity main = AppDriver.open(new Intent(AppDriver.app(), MainActivity.class));
        ((ViewGroup) main.findViewById(R.id.tabLayout)).getChildAt(1).performClick();
        // Lets the records tab lay out its rows before its text is read.
        AppDriver.idle(100);
        String recordsTab = AppDriver.screenText(main);
        assertTrue(recordsTab, recordsTab.contains(hr + " " + AppDriver.app().getString(R.string.bpm)));

        ((ViewGroup) main.findViewById(R.id.rv_record_list)).getChildAt(0).findViewById(R.id.btn_replay).performClick();
        // The first row's replay button starts the replay screen, which must show the same rate
        // with the heart_rate_unit string.
        Activity replay = AppDriver.open(AppDriver.nextStarted(1000));
        String replayText = AppDriver.screenText(replay);
        assertTrue(replayText, replayText.contains(hr + " " + AppDriver.app().getString(R.string.heart_rate_unit)));
    }

    @Test
    public void backgroundSyncRefreshesTheSessionUploadsPiecesResumingAfterADropAndHonoursTheDataSetting() throws Exception {
        User user = signInWithUser();
        // A 60 s take with no early beat. It is long enough that the upload splits into more than
        // three pieces, which the flags check below needs.
        Record record = take(user, 60, 800, -1);
        analyse(record);
        // A small photo in the user's data folder, which the MedicalImage row points to for the
        // image sync to upload.
        File photo = new File(user.getDataFolder(), "ss_photo.jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        MedicalImage image = new MedicalImage();
        image.setImgId(user.getUserId() + "_1");
        image.setUserId(user.getUserId());
        image.setPath(photo.getPath());
        image.save();
        // Expiry of the current session cookie. A later cookie with a larger expiry shows the
        // service refreshed the session.
        long sessionEnd = new WxCookieStore().decodeCookie(AccountPrefs.getInstance().getWxCookie()).expiresAt();
        // The one-second pause lets a session refreshed afterwards end later than sessionEnd, so
        // the comparison can tell the two apart.
        Thread.sleep(1100);

        // on Wi-Fi the service refreshes the session when it starts
        network(ConnectivityManager.TYPE_WIFI);
        Activity main = AppDriver.open(new Intent(AppDriver.app(), MainActivity.class));
        // Opening MainActivity starts AutoSyncService. Robolectric only records the start, so the
        // test builds the service and delivers the start command itself.
        Intent sync = shadowOf(AppDriver.app()).getNextStartedService();
        assertEquals(AutoSyncService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildService(AutoSyncService.class, sync).create().startCommand(0, 1);
        // Without Rx ticks, only the refresh done when the service starts can satisfy this, not
        // the minute timer.
        waitFor(false, () -> new WxCookieStore().decodeCookie(AccountPrefs.getInstance().getWxCookie()).expiresAt() > sessionEnd);
        // on mobile data, with syncing over mobile data switched off, a minute passes without uploads
        DevicePrefs.getInstance().setSyncDuringDataConnect(false);
        network(ConnectivityManager.TYPE_MOBILE);
        // One timer minute on mobile data with the setting off. No flags and no image on the
        // server show that nothing was uploaded.
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        AppDriver.idle(300);
        assertEquals(null, server.recordFlags(record.getRecordId()));
        assertEquals(null, server.image(image.getImgId()));

        // allowed on mobile data: the next minute uploads pieces until the connection drops
        DevicePrefs.getInstance().setSyncDuringDataConnect(true);
        // The server cuts the connection after two pieces, so this pass stops partway and the
        // record drops back to not synced.
        server.dropUploadAfter(2);
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        // With rxTicks, each round also moves clock by 100 ms for any timed steps inside the
        // upload.
        waitFor(true, () -> reload(record).getSyncStatus() == SyncStatus.NOT_SYNCED_YET.getValue());
        String flags = server.recordFlags(record.getRecordId());
        // The server's flags hold one character per piece. "110" followed by no further '1' from
        // index 2 on means pieces 0 and 1 arrived and none after. The record's syncMask must
        // match, so the next pass knows where to resume; the image uploads regardless.
        assertTrue(flags, flags.length() > 3 && flags.startsWith("110") && flags.indexOf("1", 2) < 0);
        assertEquals(flags, reload(record).getSyncMask());
        assertNotNull(server.image(image.getImgId()));

        // the minute after, the upload resumes at the first missing piece and completes
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        // The next minute's sync resumes the record and must bring it to SYNCED.
        waitFor(true, () -> reload(record).getSyncStatus() == SyncStatus.SYNCED.getValue());
        // Every piece is now flagged. The server's received count equal to the piece count shows
        // no piece was sent twice across the dropped and resumed passes.
        assertEquals("1".repeat(flags.length()), server.recordFlags(record.getRecordId()));
        assertEquals(flags.length(), server.piecesReceived(record.getRecordId()));
        assertNotNull(server.recordAudio(record.getRecordId()));
        assertEquals(SyncStatus.SYNCED.getValue(),
                SugarRecord.findById(MedicalImage.class, image.getId()).getSyncStatus());
    }

    @Test
    public void pushedFeedbackAndPolledReportAreStoredShownUnreadAndAcknowledged() {
        User user = signInWithUser();
        Record record = take(user, 20, 800, -1);
        analyse(record);
        // Syncs the record first; the account's push queue read next must then hold a feedback
        // push.
        uploadNow(record);
        String accountId = AccountPrefs.getInstance().getAccountId();
        JsonObject feedbackPush = null;
        // Keeps the last feedback-typed push in the queue. Its extras string is what the
        // notification broadcast below carries.
        for (JsonObject push : server.pushQueue(accountId)) {
            if (push.get("notify_type").getAsString().equals("feedback")) {
                feedbackPush = push;
            }
        }
        assertNotNull(feedbackPush);

        // JPush delivers the feedback as a notification
        Intent notification = new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
                .setPackage(AppDriver.app().getPackageName())
                .putExtra("cn.jpush.android.EXTRA", feedbackPush.get("extras").getAsString());
        AppDriver.app().sendBroadcast(notification);
        // Lets the app's receiver handle the broadcast and store the Feedback before it is read.
        AppDriver.idle(100);
        Feedback feedback = Feedback.find(Feedback.class, "record_id = ?", record.getRecordId()).get(0);
        // The stored feedback carries a heart rate above 60 and starts unread.
        assertTrue(feedback.getHeartRate() > 60 && !feedback.hasBeenRead());

        // the report comes by the push-status check 5 s after the sync service starts
        network(ConnectivityManager.TYPE_WIFI);
        Activity main = AppDriver.open(new Intent(AppDriver.app(), MainActivity.class));
        Robolectric.buildService(AutoSyncService.class, shadowOf(AppDriver.app()).getNextStartedService())
                .create().startCommand(0, 1);
        // The push-status check fires 5 s after the service starts, so moving clock exactly 5 s
        // runs it once.
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        // No Rx ticks are needed: the check was already fired, and the wait only lets its network
        // work finish.
        waitFor(false, () -> DiagnoseReport.count(DiagnoseReport.class) == 1);
        DiagnoseReport report = DiagnoseReport.listAll(DiagnoseReport.class).get(0);
        assertTrue(report.getReportUrl(), report.getReportUrl().contains(record.getRecordId()));
        // Every push in the account's queue must reach push_status 2. The replay test later waits
        // for 3 on the feedback push once it has been viewed.
        waitFor(false, () -> {
            for (JsonObject push : server.pushQueue(accountId)) {
                if (push.get("push_status").getAsInt() != 2) {
                    return false;
                }
            }
            return true;
        });

        View messagesTab = ((ViewGroup) main.findViewById(R.id.tabLayout)).getChildAt(2);
        messagesTab.performClick();
        AppDriver.idle(200);
        MaterialBadgeTextView badge = messagesTab.findViewById(R.id.tab_badge);
        // Two unread items: the pushed feedback and the polled report.
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void replayShowsWaveResultsAndFeedbackAndPlaysPausesAndSeeksTheServersAudio() throws Exception {
        User user = signInWithUser();
        Record record = take(user, 20, 800, -1);
        analyse(record);
        uploadNow(record);
        // Delivers each feedback push as a notification broadcast, the same way the previous test
        // delivers one.
        for (JsonObject push : server.pushQueue(AccountPrefs.getInstance().getAccountId())) {
            if (push.get("notify_type").getAsString().equals("feedback")) {
                AppDriver.app().sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
                        .setPackage(AppDriver.app().getPackageName())
                        .putExtra("cn.jpush.android.EXTRA", push.get("extras").getAsString()));
            }
        }
        AppDriver.idle(100);
        Feedback feedback = Feedback.find(Feedback.class, "record_id = ?", record.getRecordId()).get(0);
        // The replay plays a .wav beside the record's .txt. take never writes that file, so it
        // only appears once the screen fetches it from the server.
        String wav = record.getRecordPath().replace(".txt", ".wav");
        // Registers a 19000 ms duration for that wav path, so the screen can show 00:19 as the
        // clip length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), new ShadowMediaPlayer.MediaInfo(19000, 0));
        network(ConnectivityManager.TYPE_WIFI);

        Activity replay = AppDriver.open(new Intent(AppDriver.app(), ReplayActivity.class)
                .putExtra("record_id", record.getRecordId()));
        String text = AppDriver.screenText(replay);
        assertTrue(text, text.contains(feedback.getDiagnoseContent()));
        assertTrue(text, text.contains(feedback.getHeartRate() + " " + AppDriver.app().getString(R.string.heart_rate_unit)));
        assertTrue(text, text.contains("00:19"));
        // Opening the replay marks the feedback as read in its row.
        assertTrue(Feedback.findById(Feedback.class, feedback.getId()).hasBeenRead());

        // the audio check finds the record synced and fetches its heart sound from the server
        clock.triggerActions();
        // audioPlayer becomes non-null once the heart sound is in place. Its bytes must then equal
        // the server's copy.
        waitFor(false, () -> ReflectionHelpers.getField(replay, "audioPlayer") != null);
        assertArrayEquals(Files.readAllBytes(server.recordAudio(record.getRecordId()).toPath()),
                Files.readAllBytes(new File(wav).toPath()));

        // Reaches the MediaPlayer inside audioPlayer by reflection, so its shadow state can be
        // checked.
        MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(replay, "audioPlayer"), "mediaPlayer");
        ImageView play = replay.findViewById(R.id.btnPlayPcg);
        // The first click must start playback and the second must pause it, each waited for on the
        // shadow player's state.
        play.performClick();
        waitFor(false, () -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
        play.performClick();
        waitFor(false, () -> shadowOf(player).getState() == ShadowMediaPlayer.State.PAUSED);

        SeekBar seekBar = replay.findViewById(R.id.seekbarCollectResult);
        // Seeks to half of the 19 s clip. The label's 00:09 fits half of 19 s, 9.5 s, cut to whole
        // seconds. The player must then sit at the record's stored startFrameLastView, so the seek
        // is also saved on the row.
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("00:09", ((TextView) replay.findViewById(R.id.tvTimeRange)).getText().toString());
        waitFor(false, () -> player.getCurrentPosition() == reload(record).getStartFrameLastView());

        RecyclerView results = replay.findViewById(R.id.rvCollectResult);
        // The diagnose cell of the first result row must open TutorialActivity at the heart-rate
        // help page.
        results.getChildAt(0).findViewById(R.id.tv_result_diagnose).performClick();
        Intent tutorial = AppDriver.nextStarted(1000);
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // the heart-rate row's help is the heart-rate page
        String help = AppDriver.screenText(AppDriver.open(tutorial));
        assertTrue(help, help.contains(AppDriver.app().getString(R.string.tutorial_diagnose_hr_info)));
        // Only the first feedback push found in the queue is checked. Having been viewed, it must
        // reach push_status 3.
        waitFor(false, () -> {
            for (JsonObject push : server.pushQueue(AccountPrefs.getInstance().getAccountId())) {
                if (push.get("notify_type").getAsString().equals("feedback")) {
                    return push.get("push_status").getAsInt() == 3;
                }
            }
            return false;
        });
    }

    @Test
    public void replayOfARecordNotYetAnalysedShowsFeedbackThatCouldNotDiagnoseIt() {
        User user = signInWithUser();
        Record record = take(user, 10, 800, -1);
        // Feedback for a record that was never analysed, with UNKNOWN for both HR and RR
        // diagnoses. The replay must show the invalid-diagnosis message.
        Feedback feedback = new Feedback();
        feedback.setRecordID(record.getRecordId());
        feedback.setDiagnoseHR(DiagnoseResult.UNKNOWN.getDiagnose());
        feedback.setDiagnoseRR(DiagnoseResult.UNKNOWN.getDiagnose());
        feedback.save();

        Activity replay = AppDriver.open(new Intent(AppDriver.app(), ReplayActivity.class)
                .putExtra("record_id", record.getRecordId()));
        String text = AppDriver.screenText(replay);
        assertTrue(text, text.contains(AppDriver.app().getString(R.string.msg_info_diagnose_hr_rr_invalid)));
    }

    @Test
    public void lungRecordOpensFromTheRecordsTabInTheLungReplayWhichSeeksThroughItsSound() {
        User user = signInWithUser();
        // A 4000 Hz lung take of 10 s. sinceBeat works on the sample index, so a beat comes every
        // 250 samples, 62.5 ms at this rate.
        Record record = take(user, 10, 250, -1, 4000);

        Activity main = AppDriver.open(new Intent(AppDriver.app(), MainActivity.class));
        ((ViewGroup) main.findViewById(R.id.tabLayout)).getChildAt(1).performClick();
        AppDriver.idle(100);
        // the list is laid out as the screen is drawn
        AppDriver.screenText(main);
        ((ViewGroup) main.findViewById(R.id.rv_record_list)).getChildAt(0).findViewById(R.id.btn_replay).performClick();
        Intent next = AppDriver.nextStarted(1000);
        assertEquals(ReplayLung8KActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(record.getRecordId(), next.getStringExtra("record_id"));

        Activity replay = AppDriver.open(next);
        TextView total = replay.findViewById(R.id.tvTimeTotal);
        // take keeps only whole 256-sample blocks: 40000 samples give 156 blocks, 39936 samples or
        // 9.984 s at 4000 Hz. That is under ten seconds, matching the 00:09 total.
        waitFor(false, () -> total.getText().toString().equals("00:09"));
        SeekBar seekBar = replay.findViewById(R.id.seekbarCollectResult);
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        AppDriver.idle(300);
        // Half of 9.984 s is 4.992 s, shown as 00:04.
        assertEquals("00:04", ((TextView) replay.findViewById(R.id.tvTimeRange)).getText().toString());
    }

    // ---- helpers ----

    /** Signs up, activates and signs in an account through the server, as the sign-in screen stores it, with one user. */
    private User signInWithUser() {
        ApiService api = RetrofitClient.getInstance().create(ApiService.class);
        // "139" plus eight zero-padded random digits, an 11-digit number such as 13900012345.
        String phone = "139" + String.format("%08d", RANDOM.nextInt(100000000));
        String password = "secret1";
        api.registerByPhone(1, "u" + phone, phone, password).blockingGet();
        // The verification code the server last issued for this phone activates the account before
        // login.
        api.registerVerifyPhone(phone, server.lastCode(phone)).blockingGet();
        HttpResponse<JsonObject> login = api.loginByPhone("reg-1", 1, phone, password).blockingGet();
        // 10000 is the result code these tests treat as success, for login and for addUser alike.
        assertEquals(10000, login.getResultCode());
        // The account from the login data is copied into AccountPrefs field by field, as the
        // sign-in screen stores it.
        ResponseAccount account = new Gson().fromJson(login.getData(), LoginResponseData.class).getAccount();
        AccountPrefs prefs = AccountPrefs.getInstance();
        prefs.setAccountId(account.getAccountId());
        prefs.setAccountType(account.getAccountType());
        prefs.setAccountName(account.getAccountName());
        prefs.setAccountPhoneNumber(account.getPhoneNumber());

        User user = new User();
        user.setUserName("Ann");
        user.setAge(40);
        // The folder ends with '/' because take appends the user id and file name directly to it.
        user.setDataFolder(Environment.getExternalStorageDirectory().getPath() + "/WxHealth/data/Ann__40_/");
        HttpResponse<JsonObject> added = RetrofitClient.getInstance().create(UserService.class)
                .addUser(new Gson().toJson(user)).blockingFirst();
        assertEquals(10000, added.getResultCode());
        // Marked synced since the server already has the user; it is then made the current user in
        // its row and in CurrentUserPrefs.
        user.setSyncStatus(SyncStatus.SYNCED.getValue());
        user.setCurrentUser(true);
        user.save();
        CurrentUserPrefs.getInstance().setCurrentUserId(user.getUserId());
        CurrentUserPrefs.getInstance().setCurrentUserName(user.getUserName());
        return user;
    }

    /**
     * A take of the given seconds as the classic collection ends it: frames encoded by FrameEncoder
     * (raw PCG, raw ECG, filtered PCG) written by FirmwareDataRecorder, zipped by ZipRunnable, and
     * the Record saved with the fields CollectActivity sets. Beats every rrMs, one early by 300 ms
     * at earlyAt (ms, or -1 for none).
     */
    private Record take(User user, int seconds, int rrMs, int earlyAt) {
        return take(user, seconds, rrMs, earlyAt, 0);
    }

    /** With lungRate > 0, a lung-sound take (PCG only at that rate, no ECG) as CollectLungActivity saves it. */
    private Record take(User user, int seconds, int rrMs, int earlyAt, int lungRate) {
        // The file name is the user id plus the formatted current time, inside the user's data
        // folder.
        String path = user.getDataFolder() + user.getUserId() + "_" + DateFormatter.format(new Date()) + ".txt";
        // A 32768-byte ring buffer carries frames from this thread to the recorder, which writes
        // them to path.
        RingBuffer fifo = new RingBuffer(32768);
        FirmwareDataRecorder recorder = new FirmwareDataRecorder(fifo, path);
        WxCoreInterface core = WxCoreInterface.getInstance();
        // Resets the filter state before filterPCG is used on the first block.
        core.filterInit();
        float[] rawPcg = new float[256];
        float[] rawEcg = new float[256];
        // Samples per second are 1000 for heart takes, or lungRate. Only whole 256-sample blocks
        // are written: 30 s gives 30000 samples, 117 blocks, 29952 samples.
        int n = seconds * (lungRate > 0 ? lungRate : 1000);
        for (int start = 0; start + 256 <= n; start += 256) {
            for (int i = 0; i < 256; i++) {
                int t = start + i;
                int sinceBeat = sinceBeat(t, rrMs, earlyAt);
                // The ECG's R wave is a narrow Gaussian 20 ms after each beat and its T wave a
                // wider one at 250 ms. Both sit on a 2048 baseline with a small sine added; lung
                // takes write a flat zero ECG.
                double r = Math.exp(-Math.pow((sinceBeat - 20) / 6.0, 2));
                double tw = Math.exp(-Math.pow((sinceBeat - 250) / 40.0, 2));
                rawEcg[i] = lungRate > 0 ? 0f : (float) (2048 + 900 * r + 150 * tw + 10 * Math.sin(t * 0.05));
                // S1 is a decaying sine in the first 80 ms after a beat and S2 a short burst from
                // 320 to 380 ms. Both are scaled by 700 around 2048.
                double s1 = sinceBeat < 80 ? Math.sin(sinceBeat * 0.9) * Math.exp(-sinceBeat / 25.0) : 0;
                double s2 = sinceBeat > 320 && sinceBeat < 380 ? Math.sin((sinceBeat - 320) * 1.2) * 0.6 : 0;
                rawPcg[i] = (float) (2048 + 700 * (s1 + s2));
            }
            // The filtered channel comes from running the app's PCG filter over the whole raw
            // block at once.
            float[] filteredPcg = core.filterPCG(rawPcg, 0, 256);
            for (int i = 0; i < 256; i++) {
                byte[] frame = FrameEncoder.encode(rawPcg[i], rawEcg[i], filteredPcg[i], 0.0f).getBytes();
                // Spins while the buffer has no more free bytes than the frame needs, waiting for
                // the recorder to drain it.
                while (fifo.free() <= frame.length) {
                    Thread.yield();
                }
                fifo.write(frame, frame.length);
            }
        }
        // The buffer must be empty and the recorder thread finished before zipping, or the .txt
        // file could be incomplete.
        while (fifo.available() > 0) {
            Thread.yield();
        }
        recorder.stopRecording();
        while (recorder.isThreadAlive()) {
            Thread.yield();
        }

        Record record = new Record();
        String zipped = path.replace(".txt", ".zip");
        // Run on this thread, so the zip exists by the next line.
        new ZipRunnable(path, zipped).run();
        record.setRecordPath(path);
        record.setZippedRecordPath(zipped);
        // "0" as the starting sync mask; the upload manager later replaces it with one flag per
        // piece.
        record.setSyncMask("0");
        record.setUserId(user.getUserId());
        CollectStatus status = new CollectStatus();
        status.setBodyStatus(ExerciseState.AFTER_REST.getCode());
        status.setBpHigh(120);
        status.setBpLow(80);
        // Lung takes save an empty body status, while heart takes save resting state and 120/80 as
        // JSON.
        record.setBodyStatus(lungRate > 0 ? "" : new Gson().toJson(status));
        if (lungRate > 0) {
            record.setPcg8kOnly(true);
            record.setSampleRatePcg(lungRate);
        }
        record.setCollectPosition("1");
        record.setGainArray("[150, 150]");
        record.setBatteryPower(80);
        // the take ended a little while ago
        record.setCollectTime(System.currentTimeMillis() - 10000);
        record.save();
        // Guards against an empty zip, which would leave nothing to upload later.
        assertTrue(new File(zipped).length() > 0);
        return record;
    }

    /** Runs AutoAnalyzeService on the record, as the collect screen starts it when the take is saved. */
    private static void analyse(Record record) {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(record.getRecordId());
        Intent analyze = new Intent(AppDriver.app(), AutoAnalyzeService.class).putStringArrayListExtra("record_ids", ids);
        // handleIntent runs the service's intent handling on the test thread, so the analysis is
        // stored when this returns.
        Robolectric.buildIntentService(AutoAnalyzeService.class, analyze).create().handleIntent();
    }

    /** Uploads the record through the app's RecordUploadManager, as an earlier sync did. */
    private void uploadNow(Record record) {
        // Works on a freshly read row. checkRecordFile must pass before the pieces are prepared
        // and the upload starts.
        RecordUploadManager manager = new RecordUploadManager(reload(record), null);
        assertTrue(manager.checkRecordFile());
        manager.initPieces();
        manager.startUpload();
        // Ticks the Rx clock while waiting, for the upload's timed steps, until the row reads
        // SYNCED.
        waitFor(true, () -> reload(record).getSyncStatus() == SyncStatus.SYNCED.getValue());
    }

    private static Record reload(Record record) {
        // Reads the row again by id, since the app's jobs update their own copies of the record
        // rather than this one.
        return SugarRecord.findById(Record.class, record.getId());
    }

    /** The device's active network: Wi-Fi or mobile data, connected. */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        // NetworkInfo.newInstance takes no subtype name, so it is set by reflection: "LTE" for
        // mobile data and empty for Wi-Fi.
        ReflectionHelpers.setField(info, "mSubtypeName", type == ConnectivityManager.TYPE_MOBILE ? "LTE" : "");
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * Lets background work and the main looper's timers run until the condition holds, at most 20 s;
     * with rxTicks the app's Rx clock moves on too.
     */
    private void waitFor(boolean rxTicks, BooleanSupplier condition) {
        // The condition is tested before the first round, so one that already holds returns at
        // once. Each round checks the 20 s limit, moves clock 100 ms only with rxTicks, and runs
        // the main looper's next 100 ms. It then gives AppDriver 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            clock.advanceTimeBy(rxTicks ? 100 : 0, TimeUnit.MILLISECONDS);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            AppDriver.idle(20);
        }
    }

    private static int sinceBeat(int t, int rrMs, int earlyAt) {
        // With earlyAt 15200, samples 14900 to 15199 return 0 to 299, putting a beat at 14900. The
        // regular beat before it is at 14400 and the next at 15200, so the intervals become 500
        // and 300 ms.
        if (earlyAt >= 0 && t >= earlyAt - 300 && t < earlyAt) {
            // the early beat falls 300 ms before the regular one at earlyAt
            return t - (earlyAt - 300);
        }
        // The position within the regular period, for example t 1650 with rrMs 800 gives 50.
        return t % rrMs;
    }
}
