package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.activity.AccountSignInActivity;
import com.evremex.health.main.activity.MainActivity;
import com.evremex.health.main.activity.QuickGuideActivity;
import com.evremex.health.main.dialog.ClearableInputDialog;
import com.evremex.health.main.dialog.SearchDialog;
import com.evremex.health.server.ApiService;
import com.evremex.health.server.RetrofitClient;
import com.evremex.health.server.api.UserService;
import com.evremex.health.wxapi.WXEntryActivity;
import com.evremex.health.wxapi.WechatApiWrapper;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Random;

import stubs.server.WxServer;

@RunWith(RobolectricTestRunner.class)
public class WechatSignInTest {

    private WxServer server;
    private String name;
    private String phone;

    @Before
    public void setUp() throws Exception {
        server = StandIns.start();
        // n always has 8 digits (10,000,000 to 99,999,999), so each run gets its own name and an
        // 11-digit phone: n = 12345678 gives eve12345678 and 15812345678.
        int n = new Random().nextInt(90_000_000) + 10_000_000;
        name = "eve" + n;
        phone = "158" + n;
        AccountPrefs.getInstance();
        AccountPrefs.clear();
        CurrentUserPrefs.getInstance();
        CurrentUserPrefs.clear();
        // Local prefs and the User table are wiped so nothing from an earlier test counts as
        // signed in; the first-time flag is set so the first test can expect the guide screen.
        SugarRecord.deleteAll(User.class);
        DevicePrefs.getInstance().setFirstTimeLogin(true);
        // the app's WeChat API object is made once per process, with that run's application
        Field wxApi = WechatApiWrapper.class.getDeclaredField("api");
        // Clearing the static field drops the object tied to an earlier test's application.
        wxApi.setAccessible(true);
        wxApi.set(null, null);
        ApiService api = RetrofitClient.getInstance().create(ApiService.class);
        api.registerByPhone(1, name, phone, "secret12").blockingGet();
        api.registerVerifyPhone(phone, server.lastCode(phone)).blockingGet();
        api.loginByAccountName("t", 1, name, "secret12").blockingGet();
        String accountId = server.account(name).get("account_id").getAsString();
        // The profile's user_name is Eve, which the first test expects in the local User table
        // after sign-in.
        RetrofitClient.getInstance().create(UserService.class).addUser("{\"user_id\":\"u" + name
                + "\",\"account_id\":\"" + accountId + "\",\"user_name\":\"Eve\",\"age\":25,\"gender\":2}")
                .blockingFirst();
        // Cleared again so the sign-in screen starts with no stored account, whatever the calls
        // above stored.
        AccountPrefs.clear();
    }

    /** Taps the WeChat icon; the WeChat stand-in answers through the app's WXEntryActivity. */
    private static ActivityController<AccountSignInActivity> wechatSignIn() {
        ActivityController<AccountSignInActivity> signIn = Robolectric.buildActivity(AccountSignInActivity.class).setup();
        signIn.get().findViewById(R.id.img_wechat).performClick();
        // nextStarted waits up to the given milliseconds for an activity start and gives null if
        // none starts (see the last test).
        Intent entry = AppDriver.nextStarted(3000);
        assertEquals(WXEntryActivity.class.getName(), entry.getComponent().getClassName());
        AppDriver.open(entry);
        return signIn;
    }

    /** The dialog of that kind once it shows (bounded wait). */
    private static <T extends Dialog> T dialog(Class<T> kind) {
        // Polls up to 100 times with 50 ms idles, about 5 s in all, and looks only at the latest
        // dialog, so a matching dialog covered by a newer one is not found.
        for (int i = 0; i < 100; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (kind.isInstance(dialog) && dialog.isShowing()) {
                return kind.cast(dialog);
            }
            AppDriver.idle(50);
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    private void bindPhone(boolean rightCode) {
        SearchDialog bind = dialog(SearchDialog.class);
        bind.searchInput.setText(phone);
        bind.findViewById(R.id.searchConfirmButton).performClick();
        ClearableInputDialog codeDialog = dialog(ClearableInputDialog.class);
        String code = server.lastCode(phone);
        // The wrong code always differs from the real one: it is 000000, or 111111 when the real
        // code is 000000.
        codeDialog.input.setText(rightCode ? code : code.equals("000000") ? "111111" : "000000");
        codeDialog.findViewById(R.id.confirm_button).performClick();
    }

    @Test
    public void firstWechatSignInBindsThePhoneThenSignsInDirectly() {
        ActivityController<AccountSignInActivity> signIn = wechatSignIn();
        bindPhone(true);
        // With the first-time flag from setUp, the first sign-in must reach QuickGuideActivity
        // with the server's account id, the bound phone and the server's profile stored locally.
        Intent next = AppDriver.nextStarted(5000);
        assertEquals(QuickGuideActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.account(name).get("account_id").getAsString(), AccountPrefs.getInstance().getAccountId());
        assertEquals(phone, AccountPrefs.getInstance().getAccountPhoneNumber());
        assertEquals("Eve", User.listAll(User.class).get(0).getUserName());
        AppDriver.open(next);
        assertTrue(signIn.get().isFinishing());
        // Opening the next screen finishes the sign-in activity, which is torn down before the
        // second sign-in builds a new one.
        signIn.pause().stop().destroy();

        // After the account is cleared, a second WeChat sign-in must reach MainActivity without
        // the bind dialogs and restore the account name.
        AccountPrefs.clear();
        wechatSignIn();
        assertEquals(MainActivity.class.getName(), AppDriver.nextStarted(5000).getComponent().getClassName());
        assertEquals(name, AccountPrefs.getInstance().getAccountName());
    }

    @Test
    public void aWrongBindCodeSignsNothingIn() {
        Activity activity = wechatSignIn().get();
        bindPhone(false);
        // After a wrong code, the screen must show the save-to-cloud failure text, the account id
        // must stay empty and no activity may start within 300 ms.
        AppDriver.idle(500);
        assertTrue(AppDriver.screenText(activity).contains(activity.getString(R.string.login_save_to_cloud_failed)));
        assertEquals("", AccountPrefs.getInstance().getAccountId());
        assertEquals(null, AppDriver.nextStarted(300));
    }
}
