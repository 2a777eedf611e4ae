/*
 * Robolectric tests of the password reset screen reached through the sign-in screen's
 * forgot-password link. One test resets by SMS code under the zh locale and the other by an email
 * link. Both then sign in again to show that the old password is refused and the new one accepted.
 * Accounts are created through the API with a random name. signIn tells success from refusal by
 * whether a next screen starts. The computation scheduler is swapped for a TestScheduler before
 * each test and reset after it.
 */
package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.main.activity.AccountResetPasswordActivity;
import com.evremex.health.main.activity.AccountSignInActivity;
import com.evremex.health.main.dialog.SignInPromptDialog;
import com.evremex.health.server.ApiService;
import com.evremex.health.server.RetrofitClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import stubs.server.WxServer;

@RunWith(RobolectricTestRunner.class)
public class AccountResetPasswordTest {

    private static final String OLD = "secret12";
    private static final String NEW = "newpass34";
    private WxServer server;
    private String name;

    @Before
    public void setUp() {
        server = StandIns.start();
        // The name is "cat" plus 8 digits, for example "cat12345678", and resetByPhoneCode reuses
        // those digits for the phone.
        name = "cat" + (new Random().nextInt(90_000_000) + 10_000_000);
        AccountPrefs.getInstance();
        AccountPrefs.clear();
        // the success hint's auto-dismiss timer waits on this clock
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> new TestScheduler());
    }

    @After
    public void tearDown() {
        // Restores the default scheduler handlers so the TestScheduler does not carry into other
        // tests.
        RxJavaPlugins.reset();
    }

    /** The reset screen as the sign-in screen's "forgot password" opens it. */
    private static Activity openReset() {
        Activity signIn = AppDriver.open(new Intent(AppDriver.app(), AccountSignInActivity.class));
        // The reset screen is reached by the forgot-password click, and the started intent must
        // name that activity before it is opened.
        signIn.findViewById(R.id.tv_err_signin_password_forget).performClick();
        Intent reset = AppDriver.nextStarted(2000);
        assertEquals(AccountResetPasswordActivity.class.getName(), reset.getComponent().getClassName());
        return AppDriver.open(reset);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Signs in on a new sign-in screen; returns the screen, or null once the next screen has started. */
    private static Activity signIn(String account, String password) {
        Activity activity = AppDriver.open(new Intent(AppDriver.app(), AccountSignInActivity.class));
        type(activity, R.id.et_login_username, account);
        type(activity, R.id.et_login_password, password);
        activity.findViewById(R.id.btn_signin).performClick();
        AppDriver.idle(300);
        // A null from nextStarted means no screen followed the click: the sign-in was refused and
        // the screen stayed.
        return AppDriver.nextStarted(3000) == null ? activity : null;
    }

    private static void assertRejected(Activity activity) {
        // A refusal needs both: the sign-in screen was returned, and it shows the wrong-password
        // text.
        assertTrue(activity != null
                && AppDriver.screenText(activity).contains(activity.getString(R.string.passwd_not_correct)));
    }

    /** The "cn" forms (values-zh) reset by phone. */
    @Test
    @Config(qualifiers = "zh")
    public void resetByPhoneCode() {
        // substring(3) drops "cat", so "cat12345678" gives "13612345678", 11 digits.
        String phone = "136" + name.substring(3);
        ApiService api = RetrofitClient.getInstance().create(ApiService.class);
        api.registerByPhone(1, name, phone, OLD).blockingGet();
        // The latest code the server recorded for the phone completes the sign-up.
        api.registerVerifyPhone(phone, server.lastCode(phone)).blockingGet();

        Activity activity = openReset();
        // The password fields stay hidden until a code has been sent.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_password).getVisibility());
        type(activity, R.id.et_phone, phone);
        activity.findViewById(R.id.btn_smd_send).performClick();
        AppDriver.idle(300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_password).getVisibility());
        // lastCode now returns the code sent by btn_smd_send, not the sign-up code.
        type(activity, R.id.et_verifyCode, server.lastCode(phone));
        type(activity, R.id.et_password, NEW);
        type(activity, R.id.et_password2, NEW);
        activity.findViewById(R.id.btn_reset_by_phone).performClick();
        AppDriver.idle(300);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The latest dialog must be a SignInPromptDialog that is still showing.
        assertTrue(prompt instanceof SignInPromptDialog && prompt.isShowing());
        assertEquals(activity.getString(R.string.please_back_to_login),
                ((TextView) prompt.findViewById(R.id.messageView)).getText().toString());

        // The old password is refused, while the new one starts the next screen.
        assertRejected(signIn(phone, OLD));
        assertEquals(null, signIn(phone, NEW));
        // A sign-in by phone stores the account's name.
        assertEquals(name, AccountPrefs.getInstance().getAccountName());
    }

    @Test
    public void resetByEmailTakesEffectWithTheResentLink() throws IOException {
        String email = name + "@example.com";
        RetrofitClient.getInstance().create(ApiService.class).registerByEmail(1, name, email, OLD).blockingGet();
        // Activates the email account on the server, so the sign-ins by email below can succeed.
        server.activate(email);

        Activity activity = openReset();
        type(activity, R.id.et_email, email);
        type(activity, R.id.et_password, NEW);
        type(activity, R.id.et_password2, NEW);
        activity.findViewById(R.id.btn_reset).performClick();
        AppDriver.idle(300);
        // The first link is kept to compare with the resent one.
        String firstLink = server.lastLink(email);
        assertTrue(AppDriver.screenText(activity).contains(email));
        activity.findViewById(R.id.btn_resend).performClick();
        AppDriver.idle(300);
        assertTrue(AppDriver.screenText(activity).contains(activity.getString(R.string.tip_get_link_again)));
        // The resend must produce a different link.
        assertTrue(!firstLink.equals(server.lastLink(email)));

        // Until a link is opened, the old password still signs in.
        assertEquals(null, signIn(email, OLD));
        // Opens the newest link, the resent one, which must answer HTTP 200; only after this is
        // the old password refused.
        HttpURLConnection link = (HttpURLConnection) new URL(server.lastLink(email)).openConnection();
        assertEquals(200, link.getResponseCode());
        link.disconnect();
        assertRejected(signIn(email, OLD));
        assertEquals(null, signIn(email, NEW));
    }
}
