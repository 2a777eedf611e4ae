package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.BleConstants;
import com.evremex.health.core.CollectPosition;
import com.evremex.health.core.CollectStatus;
import com.evremex.health.core.ExerciseState;
import com.evremex.health.core.DiagnoseResult;
import com.evremex.health.core.Gender;
import com.evremex.health.core.LocalAnalysisResult;
import com.evremex.health.core.SyncStatus;
import com.evremex.health.data.bean.DiagnoseReport;
import com.evremex.health.data.bean.Feedback;
import com.evremex.health.data.bean.MedicalImage;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.data.bean.UserReport;
import com.evremex.health.main.activity.DashboardSummaryActivity;
import com.evremex.health.main.activity.MainActivity;
import com.evremex.health.main.adapter.MainPagerAdapter;
import com.evremex.health.main.dialog.BoCollectDialog;
import com.evremex.health.main.dialog.CollectLungDialog;
import com.evremex.health.main.dialog.CollectPositionDialog;
import com.evremex.health.main.dialog.ParamInputDialog;
import com.evremex.health.main.service.AutoSyncService;
import com.evremex.health.main.widget.tablayout.TabLayout;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.gson.Gson;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import stubs.server.WxServer;

/** The home screen, its four tabs, and the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private WxServer server;
    /**
     * The signed-in account's id; reports, feedback and user reports are saved under it so the
     * messages tab finds them.
     */
    private String accountId;
    private User user;

    @Before
    public void setUp() {
        server = StandIns.start();
        AccountPrefs.clear();
        CurrentUserPrefs.clear();
        // Type 0 is the unpaired case the collect test starts from; later the test sets 1 and 2 to
        // switch routes.
        DevicePrefs.getInstance().setFirmwareBluetoothType(0);
        // what the app stores at start from ANDROID_ID, which Robolectric leaves empty
        DevicePrefs.getInstance().setDeviceId("9774d56d682e549c");
        SugarRecord.deleteAll(User.class);
        SugarRecord.deleteAll(Record.class);
        SugarRecord.deleteAll(DiagnoseReport.class);
        SugarRecord.deleteAll(Feedback.class);
        SugarRecord.deleteAll(UserReport.class);
        SugarRecord.deleteAll(MedicalImage.class);
        // Sign-in must come before the user is built, because the user id is formed from the
        // returned account id.
        accountId = StandIns.signIn();
        user = new User();
        user.setUserId(accountId + "-ann");
        user.setUserName("Ann");
        user.setGender(Gender.FEMALE.getCode());
        user.setAge(35);
        // The user is flagged current both in the table and in CurrentUserPrefs on the lines
        // below, since the screens may read either.
        user.setCurrentUser(true);
        user.save();
        CurrentUserPrefs.getInstance().setCurrentUserId(user.getUserId());
        CurrentUserPrefs.getInstance().setCurrentUserName("Ann");
    }

    /** Drops the prefs singletons, which keep this test's app's preferences, so the next test's app builds its own. */
    @After
    public void forgetPrefs() throws Exception {
        // Without this, the next test's application would read prefs still bound to this test's
        // application.
        AppDriver.forgetPrefs();
    }

    private static String label(TabLayout tabs, int index) {
        // Each tab view carries its own label text view; index counts tab views from the left.
        return ((TextView) tabs.getChildAt(index).findViewById(R.id.tab_label)).getText().toString();
    }

    @Test
    public void homeShowsTheCurrentUserFourTabsSwitchedByTheTabsOnlyTheUnreadBadgeAndStartsSync() {
        // One unread report saved before the screen opens is what the messages badge should count.
        DiagnoseReport unread = new DiagnoseReport();
        unread.setAccountId(accountId);
        unread.setRecordID("r1");
        unread.setHasBeenRead(false);
        unread.save();

        Activity home = AppDriver.open(new Intent(AppDriver.app(), MainActivity.class));
        // Opening the home screen starts the sync service; this reads Robolectric's queue of
        // started services.
        assertEquals(AutoSyncService.class.getName(),
                shadowOf(AppDriver.app()).getNextStartedService().getComponent().getClassName());
        assertEquals("Ann", ((TextView) home.findViewById(R.id.tv_current_user)).getText().toString());

        TabLayout tabs = home.findViewById(R.id.tabLayout);
        ViewPager pager = home.findViewById(R.id.view_pager);
        assertEquals(4, tabs.getChildCount());
        assertEquals(home.getString(R.string.device_status), label(tabs, 0));
        assertEquals(home.getString(R.string.tab_records), label(tabs, 1));
        assertEquals(home.getString(R.string.tab_messages), label(tabs, 2));
        assertEquals(home.getString(R.string.tab_my_center), label(tabs, 3));
        assertTrue(pager.getAdapter() instanceof MainPagerAdapter);
        assertTrue(tabs.getChildAt(0).isSelected());

        // the messages tab counts the unread report on its badge
        AppDriver.idle(100);
        TextView badge = tabs.getChildAt(2).findViewById(R.id.tab_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        // a tab click shows its page; a swipe does not move the pager
        tabs.getChildAt(3).performClick();
        AppDriver.idle(50);
        assertEquals(3, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(3).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());
        // Dragging from x 900 to x 100, 800 pixels to the left, must leave the pager on page 3:
        // pages change only through tab clicks.
        AppDriver.screenText(home);
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 500, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 500, 510, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 520, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 520, 0));
        AppDriver.idle(50);
        assertEquals(3, pager.getCurrentItem());

        // the current user's name leads to the user list
        tap(home, R.id.tv_current_user);
        Intent next = AppDriver.nextStarted(500);
        assertNotNull(next);
        assertEquals("com.evremex.health.main.activity.UserListActivity", next.getComponent().getClassName());
    }

    private static String toastAfter(View button) {
        ShadowToast.reset();
        button.performClick();
        AppDriver.idle(50);
        Toast toast = ShadowToast.getLatestToast();
        // A toast with its own view is read from its message text view; one without a view is read
        // from the shadow's recorded text. If no toast was shown, null comes back.
        return toast == null ? null : toast.getView() == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    /** A tap, then the main looper runs (ButterKnife takes one click per frame). */
    private static void tap(Activity activity, int id) {
        // The looper runs after each click because the click library lets only one click through
        // per frame, so back-to-back taps would otherwise be dropped.
        activity.findViewById(id).performClick();
        AppDriver.idle(20);
    }

    /** Taps a collect button; Dexter asks for storage through its own screen, which is opened here. */
    private static void collect(Activity home, int button) {
        home.findViewById(button).performClick();
        // A null intent means storage was already granted and nothing was asked; otherwise opening
        // the request screen lets the permission flow reach the collect dialog.
        Intent permission = AppDriver.nextStarted(500);
        if (permission != null) {
            AppDriver.open(permission);
        }
        AppDriver.idle(50);
    }

    private static String started() {
        Intent next = AppDriver.nextStarted(500);
        // Returns the short class name, relative to the package, which is how the assertions below
        // name screens; null means nothing started in time.
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void bodyStateIsCheckedAndKeptForTheUserAndCollectButtonsRouteByThePairedDeviceType() {
        // Storage is granted up front so the collect buttons reach their dialogs.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity home = AppDriver.open(new Intent(AppDriver.app(), MainActivity.class));
        // Takes the sync service start off the started-services queue.
        shadowOf(AppDriver.app()).getNextStartedService();
        tap(home, R.id.tv_after_exercise);
        tap(home, R.id.tv_chest_discomfort);
        tap(home, R.id.tv_head_discomfort);
        // The second tap on the same feeling turns it off again, so only the chest and the others
        // feelings remain; together they give the 1 | 8 checked below.
        tap(home, R.id.tv_head_discomfort);
        tap(home, R.id.tv_others);

        tap(home, R.id.rl_collect_status_add_bp);
        ParamInputDialog params = (ParamInputDialog) ShadowDialog.getLatestDialog();
        params.firstEdit.setText("120");
        // Only the high pressure is filled, so confirming shows the toast for a missing value and
        // the dialog stays open.
        assertEquals(home.getString(R.string.bo_collect_high_blood_pressure_null_toast), toastAfter(params.confirmButton));
        params.secondEdit.setText("201");
        // A low pressure of 201 is out of range; the toast ends with the upper limit 200.
        assertEquals(home.getString(R.string.bo_collect_invalid_low_blood_pressure) + "0, 200)", toastAfter(params.confirmButton));
        params.secondEdit.setText("80");
        params.thirdEdit.setText("25");
        assertEquals(home.getString(R.string.collect_invalid_glucose_range) + "1.0, 20.0)", toastAfter(params.confirmButton));
        params.thirdEdit.setText(".");
        // Both 25 and a lone dot fail the glucose range check of 1.0 to 20.0.
        assertEquals(home.getString(R.string.collect_invalid_glucose_range) + "1.0, 20.0)", toastAfter(params.confirmButton));
        params.thirdEdit.setText("6.1");
        // Option B files the glucose as after a meal, which is why pre-meal stays 0 and post-meal
        // is 6.1 in the kept status below.
        params.optionB.setChecked(true);
        params.fourthEdit.setText("0.5");
        assertEquals(home.getString(R.string.collect_invalid_ghb), toastAfter(params.confirmButton));
        // A glycated hemoglobin entry of 6.5 is shown as 6.50% but kept as the fraction 0.065, as
        // the checks further down show; 0.5 was rejected.
        params.fourthEdit.setText("6.5");
        params.fifthEdit.setText("201");
        assertEquals(home.getString(R.string.collect_invalid_weight), toastAfter(params.confirmButton));
        params.fifthEdit.setText("60");
        // With weight 60 every field passes, so the dialog closes and the values appear on the
        // home screen.
        params.confirmButton.performClick();
        assertFalse(params.isShowing());
        String text = AppDriver.screenText(home);
        assertTrue(text, text.contains("120/80"));
        assertTrue(text, text.contains("6.50%"));
        assertTrue(text, text.contains(home.getString(R.string.post_meal)));
        ((EditText) home.findViewById(R.id.et_remark)).setText("after lunch");

        // no device paired: the position dialog's start leads to the "not connected" tip and on to Settings
        collect(home, R.id.csSugar);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CollectPositionDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.collect_position_m).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.start_collect_button).performClick();
        assertTrue(AppDriver.screenText(home).contains(home.getString(R.string.usb_device_not_connected)));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(".main.activity.SettingsActivity", started());

        // The entered state is kept per user id in a shared map, so it outlives the dialogs and
        // survives going on to a collect screen.
        CollectStatus kept = BleConstants.collectStatusByDevice.get(user.getUserId());
        assertEquals(ExerciseState.AFTER_EXERCISE.getCode(), kept.getBodyStatus());
        assertEquals(1 | 8, kept.getFeelings());
        assertEquals(120, kept.getBpHigh());
        assertEquals(80, kept.getBpLow());
        assertEquals(0f, kept.getGlucosePreMeal(), 0f);
        assertEquals(6.1f, kept.getGlucosePostMeal(), 1e-4f);
        assertEquals(0.065f, kept.getGlucoseGlycosylatedHemoglobin(), 1e-4f);
        assertEquals(60f, kept.getBodyWeight(), 0f);
        assertEquals("after lunch", kept.getRemark());

        // a classic device opens the classic collect screen at the chosen position, a BLE one the BLE screen
        DevicePrefs.getInstance().setFirmwareBluetoothType(1);
        collect(home, R.id.csSugar);
        ShadowDialog.getLatestDialog().findViewById(R.id.start_collect_button).performClick();
        Intent classic = AppDriver.nextStarted(500);
        assertEquals(".main.activity.CollectActivity", classic.getComponent().getShortClassName());
        assertEquals(CollectPosition.M.getValue(), classic.getStringExtra("collect_pos"));
        // Type 2 routes through a dialog per button: the lung dialog leads to the BLE screen, and
        // the oxygen dialog to its own collect screen.
        DevicePrefs.getInstance().setFirmwareBluetoothType(2);
        collect(home, R.id.csRandomSugar);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CollectLungDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.lung_start_collect_button).performClick();
        assertEquals(".main.activity.BleCollectActivity", started());
        collect(home, R.id.csHemoglobin);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BoCollectDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.collect_button).performClick();
        assertEquals(".main.activity.BoCollectActivity", started());
    }

    private static View row(View page, int list, int position) {
        RecyclerView rows = page.findViewById(list);
        // Returns null when the row at that position has not been laid out.
        return rows.getLayoutManager().findViewByPosition(position);
    }

    private static int iconRes(ImageView image) {
        // The drawable's source resource id, compared in the tests with fixed generated ids.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordsTabListsTheCurrentUsersRecordsWithTheirResultAndSyncStateAndOpensTheReplay() {
        // The newer of this user's two records, so it is row 0; the pressure record below is a
        // minute older.
        Record mine = new Record("rcd-ann-1");
        mine.setUserId(user.getUserId());
        mine.setCollectPosition(CollectPosition.M.getValue());
        mine.setSyncStatus(SyncStatus.SYNCED.getValue());
        LocalAnalysisResult result = new LocalAnalysisResult();
        // A mean of 72.6 is shown as 72, so the list drops the fraction rather than rounding it.
        result.setMeanHeartRate(72.6f);
        result.setDiagnoseHR(DiagnoseResult.NORMAL.getDiagnose());
        mine.setAnalysisResult(new Gson().toJson(result));
        mine.save();
        // a blood pressure taken before any analysis
        Record bp = new Record("rcd-ann-0");
        bp.setUserId(user.getUserId());
        // Its collect time is set one minute (60000 ms) before the first record's, which fixes the
        // row order.
        bp.setCollectTime(mine.getCollectTime() - 60000);
        bp.setBodyStatus("{\"bp_high\":120,\"bp_low\":80}");
        bp.save();
        Record other = new Record("rcd-bob-1");
        // Another user's record, so the list must count only 2.
        other.setUserId("someone-else");
        other.save();

        Activity home = AppDriver.open(new Intent(AppDriver.app(), MainActivity.class));
        shadowOf(AppDriver.app()).getNextStartedService();
        ((TabLayout) home.findViewById(R.id.tabLayout)).getChildAt(1).performClick();
        AppDriver.idle(50);
        String text = AppDriver.screenText(home);
        RecyclerView records = home.findViewById(R.id.rv_record_list);
        assertEquals(2, records.getAdapter().getItemCount());
        assertTrue(text, text.contains(" 72 "));
        View row = records.getLayoutManager().findViewByPosition(0);
        assertEquals(home.getString(R.string.normal), ((TextView) row.findViewById(R.id.tv_hr_result)).getText().toString());
        assertEquals(2131230966, iconRes(row.findViewById(R.id.img_sync_status)));
        // The pressure-only record has no analysis, so its pressure result reads unknown even
        // though its body status holds 120/80.
        assertEquals(home.getString(R.string.unknown), ((TextView) records.getLayoutManager().findViewByPosition(1)
                .findViewById(R.id.tv_bp_result)).getText().toString());
        // the first tap on the row's icon folds its shown detail
        row.findViewById(R.id.img_collapse).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.layout_detail).getVisibility());

        row.findViewById(R.id.btn_replay).performClick();
        Intent replay = AppDriver.nextStarted(500);
        assertEquals(".main.activity.ReplayActivity", replay.getComponent().getShortClassName());
        assertEquals("rcd-ann-1", replay.getStringExtra("record_id"));
    }

    @Test
    public void messagesTabShowsReportsFeedbackAndUserReportsUnreadAndOpeningOneMarksItReadAndShowsIt() {
        DiagnoseReport report = new DiagnoseReport();
        report.setAccountId(accountId);
        report.setRecordID("rcd-ann-2");
        report.setUserName("Ann");
        report.setReportUrl(server.baseUrl() + "report?record_id=rcd-ann-2");
        report.setReceivedTime(System.currentTimeMillis());
        report.setHasBeenRead(false);
        report.save();
        Feedback feedback = new Feedback();
        feedback.setAccountId(accountId);
        feedback.setRecordID("rcd-ann-2");
        feedback.setHasBeenRead(false);
        feedback.save();
        UserReport userReport = new UserReport();
        userReport.setAccountId(accountId);
        userReport.setUserId(user.getUserId());
        userReport.setReportUrl(server.baseUrl() + "report?user_id=" + user.getUserId());
        userReport.setHasBeenRead(false);
        userReport.save();
        Record record = new Record("rcd-ann-2");
        record.setUserId(user.getUserId());
        record.save();

        // Opening from a notification lands on the messages tab, index 2.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(AppDriver.app(), MainActivity.class).putExtra("from", "notification")).setup();
        MainActivity home = screen.get();
        AppDriver.idle(100);
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        TextView badge = tabs.getChildAt(2).findViewById(R.id.tab_badge);
        assertEquals(2, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());
        // The unread report, feedback and user report give 3.
        assertEquals("3", badge.getText().toString());
        AppDriver.screenText(home);
        View reportRow = row(home.getWindow().getDecorView(), R.id.rv_diagnose_report, 0);
        assertEquals(2131231020, iconRes(reportRow.findViewById(R.id.img_report)));

        reportRow.findViewById(R.id.layout_diagnose_report).performClick();
        Intent page = AppDriver.nextStarted(500);
        // Opening the report marks it read in the table before the page loads.
        assertTrue(SugarRecord.findById(DiagnoseReport.class, report.getId()).hasBeenRead());
        assertEquals("diagnose_report", page.getStringExtra("category"));
        Activity web = AppDriver.open(page);
        WebView webView = (WebView) findFirst(web.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(report.getReportUrl()));
        // Pausing and resuming makes the screen count again; with the report read, the badge falls
        // to 2.
        screen.pause().resume();
        AppDriver.idle(50);
        assertEquals("2", badge.getText().toString());

        // the feedback page: opening the feedback marks it read and opens its record's replay
        ((com.google.android.material.tabs.TabLayout) home.findViewById(R.id.tab_message)).getTabAt(1).select();
        AppDriver.idle(50);
        AppDriver.screenText(home);
        row(home.getWindow().getDecorView(), R.id.rv_feedback, 0).findViewById(R.id.layout_feedback_item).performClick();
        Intent replay = AppDriver.nextStarted(500);
        assertEquals(".main.activity.ReplayActivity", replay.getComponent().getShortClassName());
        assertEquals("rcd-ann-2", replay.getStringExtra("record_id"));
        assertTrue(SugarRecord.findById(Feedback.class, feedback.getId()).hasBeenRead());

        // the user-report page opens its report page the same way
        ((com.google.android.material.tabs.TabLayout) home.findViewById(R.id.tab_message)).getTabAt(2).select();
        AppDriver.idle(50);
        AppDriver.screenText(home);
        row(home.getWindow().getDecorView(), R.id.rv_user_report, 0).findViewById(R.id.layout_user_report).performClick();
        Intent userPage = AppDriver.nextStarted(500);
        assertEquals("user_report", userPage.getStringExtra("category"));
        assertEquals(userReport.getReportUrl(), userPage.getStringExtra("report_url"));
        assertTrue(SugarRecord.findById(UserReport.class, userReport.getId()).hasBeenRead());
    }

    private static View findFirst(View view, Class<?> type) {
        // A depth-first search that checks a view before its children, returning the first match
        // or null.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findFirst(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Saves a record for the current user with a mean heart rate in its analysis and pressures and
     * pre-meal sugar in its body status.
     */
    private Record measured(String id, long time, float heartRate, int bpHigh, int bpLow, float sugarPreMeal) {
        Record record = new Record(id);
        record.setUserId(user.getUserId());
        record.setCollectTime(time);
        LocalAnalysisResult result = new LocalAnalysisResult();
        result.setMeanHeartRate(heartRate);
        record.setAnalysisResult(new Gson().toJson(result));
        CollectStatus status = new CollectStatus();
        status.setBpHigh(bpHigh);
        status.setBpLow(bpLow);
        status.setGlucosePreMeal(sugarPreMeal);
        record.setBodyStatus(new Gson().toJson(status));
        record.save();
        return record;
    }

    private static String started(Activity activity, int entry) {
        activity.findViewById(entry).performClick();
        return started();
    }

    @Test
    public void myCenterShowsTheAccountAndUserAndLeadsToEachOfItsScreens() {
        Activity home = AppDriver.open(new Intent(AppDriver.app(), MainActivity.class));
        shadowOf(AppDriver.app()).getNextStartedService();
        ((TabLayout) home.findViewById(R.id.tabLayout)).getChildAt(3).performClick();
        AppDriver.idle(50);
        assertEquals(AccountPrefs.getInstance().getAccountName(),
                ((TextView) home.findViewById(R.id.tv_my_account_name)).getText().toString());
        assertEquals("Ann", ((TextView) home.findViewById(R.id.tv_my_current_user)).getText().toString());
        assertEquals(".main.activity.AccountInfoActivity", started(home, R.id.tv_my_account_info));
        assertEquals(".main.activity.UserListActivity", started(home, R.id.tv_my_users));
        assertEquals(".main.activity.DashboardSummaryActivity", started(home, R.id.tv_my_dashboard));
        assertEquals(".main.activity.SettingsActivity", started(home, R.id.tv_my_settings));
        home.findViewById(R.id.tv_my_help).performClick();
        assertEquals("user_experience", AppDriver.nextStarted(500).getStringExtra("category"));
        home.findViewById(R.id.tv_my_medical_history).performClick();
        Intent history = AppDriver.nextStarted(500);
        assertEquals(".main.activity.MedicalHistoryActivity", history.getComponent().getShortClassName());
        assertEquals(user.getUserId(), history.getStringExtra("user_id"));
    }

    @Test
    public void dashboardChartsTheCurrentUsersDailyAveragesByDay() {
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        long day = 24L * 3600 * 1000;
        long yesterday = System.currentTimeMillis() - day;
        long before = yesterday - day;
        measured("rcd-d1", before, 70f, 120, 80, 5.0f);
        // The second reading one minute later on the same day lets the chart average them: heart
        // rate (70 + 75) / 2 = 72.5, expected as 72; high pressure (120 + 130) / 2 = 125; sugar
        // (5.0 + 7.0) / 2 = 6.0.
        measured("rcd-d2", before + 60_000, 75f, 130, 90, 7.0f);
        // Its pre-meal sugar of 0 means none was taken, so the sugar chart has no point for that
        // day.
        measured("rcd-d3", yesterday, 80f, 140, 85, 0f);
        // Another user's record on the same day must not change the current user's averages.
        Record other = new Record("rcd-other");
        other.setUserId("someone-else");
        other.setCollectTime(yesterday);
        other.save();

        Activity dashboard = AppDriver.open(new Intent(AppDriver.app(), DashboardSummaryActivity.class));
        AppDriver.idle(100);
        SimpleDateFormat dayFormat = new SimpleDateFormat("MM/dd", Locale.US);
        Map<String, Float> heartRates = new HashMap<>();
        heartRates.put(dayFormat.format(before), 72f);
        heartRates.put(dayFormat.format(yesterday), 80f);
        assertEquals(heartRates, byDay(dashboard.findViewById(R.id.chart_heart_rate), 0));
        Map<String, Float> highPressure = new HashMap<>();
        highPressure.put(dayFormat.format(before), 125f);
        highPressure.put(dayFormat.format(yesterday), 140f);
        assertEquals(highPressure, byDay(dashboard.findViewById(R.id.chart_blood_press), 1));
        Map<String, Float> sugarBeforeMeal = new HashMap<>();
        sugarBeforeMeal.put(dayFormat.format(before), 6.0f);
        assertEquals(sugarBeforeMeal, byDay(dashboard.findViewById(R.id.chart_blood_sugar), 0));
        LineChart heartRateChart = dashboard.findViewById(R.id.chart_heart_rate);
        // The heart rate axis is checked to top out at 100.
        assertEquals(100f, heartRateChart.getAxisLeft().getAxisMaximum(), 0f);
    }

    /** A chart data set's values keyed by the day label the x axis shows for them. */
    private static Map<String, Float> byDay(LineChart chart, int set) {
        ILineDataSet values = chart.getData().getDataSetByIndex(set);
        Map<String, Float> shown = new HashMap<>();
        for (int i = 0; i < values.getEntryCount(); i++) {
            Entry entry = values.getEntryForIndex(i);
            // Each point is keyed by the label the x axis formatter gives it, so points are
            // matched by day and not by their raw x values.
            shown.put(chart.getXAxis().getValueFormatter().getFormattedValue(entry.getX(), chart.getXAxis()), entry.getY());
        }
        return shown;
    }
}
