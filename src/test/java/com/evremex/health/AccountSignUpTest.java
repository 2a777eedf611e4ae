/*
 * Checks registration against the server started by StandIns.start(). signUp() fills and submits
 * the form, the verify screen is expected next, and each test follows one way to an active account
 * and a sign-in. setUp swaps the RxJava computation scheduler for a TestScheduler, so resend
 * countdowns and timed dismissals move only when a test advances the clock; tearDown restores the
 * default handlers. The phone test runs under the zh qualifier, the email test follows the
 * activation link over HTTP, and the last test registers one name twice.
 */
package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.main.activity.AccountSignInActivity;
import com.evremex.health.main.activity.AccountSignUpActivity;
import com.evremex.health.main.activity.AccountSignUpVerifyActivity;
import com.evremex.health.main.activity.QuickGuideActivity;
import com.evremex.health.main.dialog.ResultHintDialog;
import com.evremex.health.main.dialog.SignInButtonDialog;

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
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import stubs.server.WxServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSignUpTest {

    private static final String PASSWORD = "secret12";
    private WxServer server;
    private String name;
    /**
     * JUnit builds a new instance for each test method, so each test starts with its own clock at
     * zero.
     */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() {
        server = StandIns.start();
        // The suffix is eight digits, from 10,000,000 to 99,999,999, so "bob" plus the suffix
        // gives a name unique to the run.
        name = "bob" + (new Random().nextInt(90_000_000) + 10_000_000);
        AccountPrefs.getInstance();
        AccountPrefs.clear();
        DevicePrefs.getInstance().setFirstTimeLogin(true);
        // the screens' countdowns and auto-dismiss timers run on this clock
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void tearDown() {
        // Puts the default schedulers back so later tests are not left on this test's clock.
        RxJavaPlugins.reset();
    }

    private static Activity signUp(String name, String phoneOrEmail) {
        Activity activity = AppDriver.open(new Intent(AppDriver.app(), AccountSignUpActivity.class));
        ((TextView) activity.findViewById(R.id.et_register_username)).setText(name);
        ((TextView) activity.findViewById(R.id.et_register_phone_email)).setText(phoneOrEmail);
        ((TextView) activity.findViewById(R.id.et_register_password)).setText(PASSWORD);
        ((TextView) activity.findViewById(R.id.et_register_password2)).setText(PASSWORD);
        activity.findViewById(R.id.btn_register).performClick();
        // Waits 300 ms and then for as long as a progress dialog shows, so the registration answer
        // is handled before the activity is returned.
        AppDriver.idle(300);
        return activity;
    }

    private static Activity signIn(String account) {
        Activity activity = AppDriver.open(new Intent(AppDriver.app(), AccountSignInActivity.class));
        ((TextView) activity.findViewById(R.id.et_login_username)).setText(account);
        ((TextView) activity.findViewById(R.id.et_login_password)).setText(PASSWORD);
        activity.findViewById(R.id.btn_signin).performClick();
        AppDriver.idle(300);
        return activity;
    }

    private static String started() {
        Intent next = AppDriver.nextStarted(5000);
        // Null when nothing starts within five seconds; otherwise the class name of the started
        // screen.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The "cn" forms (values-zh) register by phone number. */
    @Test
    @Config(qualifiers = "zh")
    public void registerByPhoneVerifyTheResentCodeThenSignIn() {
        // Reuses the eight digits after "bob": for example, bob12345678 gives the phone number
        // 13712345678.
        String phone = "137" + name.substring(3);
        signUp(name, phone);
        Intent verify = AppDriver.nextStarted(5000);
        assertEquals(AccountSignUpVerifyActivity.class.getName(), verify.getComponent().getClassName());
        // The verify screen receives the "cn" tag, and the phone number is already stored before
        // verification.
        assertEquals("cn", verify.getStringExtra("account_tag"));
        assertEquals(phone, AccountPrefs.getInstance().getAccountPhoneNumber());

        Activity activity = AppDriver.open(verify);
        String firstCode = server.lastCode(phone);
        // Resend starts disabled. 120 simulated seconds on the clock are enough to enable it, and
        // a click disables it again while a new code is issued.
        assertFalse(activity.findViewById(R.id.btn_resend).isEnabled());
        clock.advanceTimeBy(120, TimeUnit.SECONDS);
        AppDriver.idle(100);
        assertTrue(activity.findViewById(R.id.btn_resend).isEnabled());
        activity.findViewById(R.id.btn_resend).performClick();
        AppDriver.idle(300);
        assertFalse(activity.findViewById(R.id.btn_resend).isEnabled());
        String code = server.lastCode(phone);
        // The resent code must differ from the first, so entering it shows that the newer code is
        // the one accepted.
        assertNotEquals(firstCode, code);

        ((TextView) activity.findViewById(R.id.et_code)).setText(code);
        activity.findViewById(R.id.btn_verify).performClick();
        AppDriver.idle(300);
        // A correct code shows the sign-in dialog and marks the account active on the server; the
        // dialog's button opens the sign-in screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SignInButtonDialog && dialog.isShowing());
        assertTrue(server.account(phone).get("active").getAsBoolean());
        dialog.findViewById(R.id.signInButton).performClick();
        assertEquals(AccountSignInActivity.class.getName(), started());

        // Because setUp set the first-time flag, the first sign-in leads to the quick guide, and
        // the account name is stored.
        signIn(phone);
        assertEquals(QuickGuideActivity.class.getName(), started());
        assertEquals(name, AccountPrefs.getInstance().getAccountName());
    }

    @Test
    public void registerByEmailResendTheActivationAndFollowItsLinkThenSignIn() throws IOException {
        String email = name + "@example.org";
        Activity activity = signUp(name, email);
        Intent verify = AppDriver.nextStarted(5000);
        assertEquals(AccountSignUpVerifyActivity.class.getName(), verify.getComponent().getClassName());

        activity = AppDriver.open(verify);
        // The verify screen shows the address that was typed. Its finish button sends a new
        // activation link, which the test confirms by the result dialog and by a link that differs
        // from the first.
        assertEquals(email, ((TextView) activity.findViewById(R.id.tv_email)).getText().toString());
        String firstLink = server.lastLink(email);
        activity.findViewById(R.id.btn_finish).performClick();
        AppDriver.idle(300);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ResultHintDialog);
        assertTrue(AppDriver.screenText(activity).contains(activity.getString(R.string.sync_success)));
        assertNotEquals(firstLink, server.lastLink(email));

        // Before the link is followed, signing in by name shows the not-activated message.
        activity = signIn(name);
        assertTrue(AppDriver.screenText(activity).contains(activity.getString(R.string.account_not_activated)));

        // Following the latest link with a plain GET must return 200, after which signing in by
        // email succeeds.
        HttpURLConnection link = (HttpURLConnection) new URL(server.lastLink(email)).openConnection();
        assertEquals(200, link.getResponseCode());
        link.disconnect();
        signIn(email);
        assertEquals(QuickGuideActivity.class.getName(), started());
        assertEquals(email, AccountPrefs.getInstance().getAccountEmailAddress());
    }

    @Test
    public void aTakenNameIsShownAsTaken() {
        signUp(name, name + "@example.org");
        // Takes the first registration's verify intent off the queue, so the later null check sees
        // only what the second attempt starts.
        AppDriver.nextStarted(5000);

        Activity activity = signUp(name, name + "@example.net");
        // A second registration with the same name and another email must show the name-taken
        // message and start no screen.
        assertTrue(AppDriver.screenText(activity).contains(activity.getString(R.string.err_register_name_exist)));
        assertEquals(null, AppDriver.nextStarted(300));
    }
}
