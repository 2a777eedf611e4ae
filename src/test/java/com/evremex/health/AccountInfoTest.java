/*
 * Robolectric tests of the account page. setUp registers, verifies and signs in a fresh account
 * through the API, adds one user to it and then clears the stored account, so each test starts
 * signed out. Each test signs in on the sign-in screen, opens the account page and signs out
 * through its dialog. It then checks the next screen, the stored session and the stored users. One
 * test also checks that the server refuses the old session afterwards.
 */
package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.activity.AccountInfoActivity;
import com.evremex.health.main.activity.AccountSignInActivity;
import com.evremex.health.server.ApiService;
import com.evremex.health.server.RetrofitClient;
import com.evremex.health.server.api.UserService;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Random;

import stubs.server.WxServer;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoTest {

    private static final String PASSWORD = "secret12";
    private WxServer server;
    private String name;
    private String phone;
    private ApiService api;

    @Before
    public void setUp() {
        server = StandIns.start();
        // n lies in 10,000,000..99,999,999 and so always has 8 digits. For example, n = 12345678
        // gives the name "dan12345678" and the 11-digit phone "13512345678", and the random part
        // keeps accounts apart on the server.
        int n = new Random().nextInt(90_000_000) + 10_000_000;
        name = "dan" + n;
        phone = "135" + n;
        AccountPrefs.getInstance();
        AccountPrefs.clear();
        CurrentUserPrefs.getInstance();
        CurrentUserPrefs.clear();
        // No User rows remain, so the single row that signIn asserts can only come from the
        // sign-in.
        SugarRecord.deleteAll(User.class);
        api = RetrofitClient.getInstance().create(ApiService.class);
        api.registerByPhone(1, name, phone, PASSWORD).blockingGet();
        api.registerVerifyPhone(phone, server.lastCode(phone)).blockingGet();
        api.loginByAccountName("t", 1, name, PASSWORD).blockingGet();
        String accountId = server.account(name).get("account_id").getAsString();
        // Adds one user with id "u" plus the account name to the new account on the server.
        RetrofitClient.getInstance().create(UserService.class).addUser("{\"user_id\":\"u" + name
                + "\",\"account_id\":\"" + accountId + "\",\"user_name\":\"Dan\",\"age\":40,\"gender\":1}")
                .blockingFirst();
        // Clears the account stored by the API sign-in, so the screens start signed out.
        AccountPrefs.clear();
    }

    /** Signs in on the sign-in screen, as the user does before opening the account page. */
    private void signIn() {
        Activity activity = AppDriver.open(new Intent(AppDriver.app(), AccountSignInActivity.class));
        ((TextView) activity.findViewById(R.id.et_login_username)).setText(name);
        ((TextView) activity.findViewById(R.id.et_login_password)).setText(PASSWORD);
        activity.findViewById(R.id.btn_signin).performClick();
        AppDriver.idle(300);
        // Waits for the screen the sign-in starts; which screen it is goes unchecked.
        AppDriver.nextStarted(3000);
        assertEquals(1, User.count(User.class));
    }

    /** Opens the account page and answers "yes" to its sign-out question. */
    private static Activity signOut() {
        Activity activity = AppDriver.open(new Intent(AppDriver.app(), AccountInfoActivity.class));
        activity.findViewById(R.id.btn_account_logout).performClick();
        AppDriver.idle(100);
        // button1 is the dialog's positive button, the "yes" answer.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppDriver.idle(300);
        return activity;
    }

    private static void assertSignedOut(Activity activity) {
        Intent next = AppDriver.nextStarted(3000);
        assertEquals(AccountSignInActivity.class.getName(), next.getComponent().getClassName());
        // The sign-in screen must start with FLAG_ACTIVITY_CLEAR_TASK, so no earlier screen stays
        // beneath it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
        assertEquals("", AccountPrefs.getInstance().getAccountId());
        assertEquals("", AccountPrefs.getInstance().getWxCookie());
        // Signing out also deletes the users that the sign-in stored.
        assertEquals(0, User.count(User.class));
    }

    @Test
    public void showsTheAccountAndSigningOutEndsTheSession() {
        signIn();
        Activity activity = AppDriver.open(new Intent(AppDriver.app(), AccountInfoActivity.class));
        assertEquals(name, ((TextView) activity.findViewById(R.id.et_account_name)).getText().toString());
        assertEquals(phone, ((TextView) activity.findViewById(R.id.et_account_phone)).getText().toString());
        // The phone number is shown but cannot be edited.
        assertFalse(activity.findViewById(R.id.et_account_phone).isEnabled());
        // The cookie is kept so the ended session can be replayed after signing out clears it.
        String cookie = AccountPrefs.getInstance().getWxCookie();

        assertSignedOut(signOut());
        // Puts the old cookie back so the next call goes out with the ended session, for which the
        // test expects result code 10207.
        AccountPrefs.getInstance().setWxCookie(cookie);
        assertEquals(10207, api.getUserList(server.account(name).get("account_id").getAsString())
                .blockingGet().getResultCode());
    }

    /** A session the server has already ended (HTTP 403) is signed out locally all the same. */
    @Test
    public void aSessionEndedElsewhereIsSignedOutLocally() {
        signIn();
        String cookie = AccountPrefs.getInstance().getWxCookie();
        // Ends the session on the server through the API, expecting result code 10000.
        assertEquals(10000, api.logout().blockingGet().getResultCode());
        // Restores the saved cookie, so the account page signs out holding a session the server
        // has already ended.
        AccountPrefs.getInstance().setWxCookie(cookie);

        assertSignedOut(signOut());
    }
}
