package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.Gender;
import com.evremex.health.data.bean.DiagnoseReport;
import com.evremex.health.data.bean.Feedback;
import com.evremex.health.data.bean.MedicalImage;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.data.bean.UserReport;
import com.evremex.health.main.activity.MainActivity;
import com.evremex.health.main.adapter.MainPagerAdapter;
import com.evremex.health.main.service.AutoSyncService;
import com.evremex.health.main.widget.tablayout.TabLayout;
import com.evremex.health.server.ApiService;
import com.evremex.health.server.HttpResponse;
import com.evremex.health.server.RetrofitClient;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

import stubs.server.WxServer;

/** Issue 8: the home screen, its four tabs, and the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private WxServer server;
    private String accountId;
    private User user;

    @Before
    public void setUp() {
        server = StandIns.start();
        AccountPrefs.clear();
        CurrentUserPrefs.clear();
        DevicePrefs.getInstance().setFirmwareBluetoothType(0);
        SugarRecord.deleteAll(User.class);
        SugarRecord.deleteAll(Record.class);
        SugarRecord.deleteAll(DiagnoseReport.class);
        SugarRecord.deleteAll(Feedback.class);
        SugarRecord.deleteAll(UserReport.class);
        SugarRecord.deleteAll(MedicalImage.class);
        accountId = signIn();
        user = new User();
        user.setUserId(accountId + "-ann");
        user.setUserName("Ann");
        user.setGender(Gender.FEMALE.getCode());
        user.setAge(35);
        user.setCurrentUser(true);
        user.save();
        CurrentUserPrefs.getInstance().setCurrentUserId(user.getUserId());
        CurrentUserPrefs.getInstance().setCurrentUserName("Ann");
    }

    /** Registers and activates an account on the server stand-in and signs in as sign-in does: cookie and account id in AccountPrefs. */
    private String signIn() {
        ApiService api = RetrofitClient.getInstance().create(ApiService.class);
        Random random = new Random();
        String phone = "138" + String.format("%08d", random.nextInt(100_000_000));
        String name = "home" + random.nextInt(1_000_000);
        assertEquals(10000, api.registerByPhone(1, name, phone, "secret1").blockingGet().getResultCode());
        assertEquals(10000, api.registerVerifyPhone(phone, server.lastCode(phone)).blockingGet().getResultCode());
        HttpResponse<JsonObject> login = api.loginByPhone("token", 1, phone, "secret1").blockingGet();
        String id = login.getData().getAsJsonObject("account").get("account_id").getAsString();
        AccountPrefs.getInstance().setAccountId(id);
        AccountPrefs.getInstance().setAccountName(name);
        return id;
    }

    private static String label(TabLayout tabs, int index) {
        return ((TextView) tabs.getChildAt(index).findViewById(R.id.tab_label)).getText().toString();
    }

    @Test
    public void homeShowsTheCurrentUserFourTabsSwitchedByTheTabsOnlyTheUnreadBadgeAndStartsSync() {
        DiagnoseReport unread = new DiagnoseReport();
        unread.setAccountId(accountId);
        unread.setRecordID("r1");
        unread.setHasBeenRead(false);
        unread.save();

        Activity home = AppDriver.open(new Intent(AppDriver.app(), MainActivity.class));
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
        AppDriver.screenText(home);
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 500, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 500, 510, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 520, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 520, 0));
        AppDriver.idle(50);
        assertEquals(3, pager.getCurrentItem());

        // the current user's name leads to the user list
        home.findViewById(R.id.tv_current_user).performClick();
        Intent next = AppDriver.nextStarted(500);
        assertNotNull(next);
        assertEquals("com.evremex.health.main.activity.UserListActivity", next.getComponent().getClassName());
    }
}
