/*
 * Checks the sign-in screen against the account server that StandIns.start() brings up for each
 * test. setUp gives every test a fresh eight-digit suffix for its name, phone and email. It also
 * empties the stored account, the current user and the User table. account() then creates the
 * account and its one user "Ann" through the server API. signIn() drives the form, and
 * assertSignedIn() compares the started screen, the stored account and the downloaded users with
 * what the server holds.
 */
package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.activity.AccountSignInActivity;
import com.evremex.health.main.activity.MainActivity;
import com.evremex.health.main.activity.QuickGuideActivity;
import com.evremex.health.server.ApiService;
import com.evremex.health.server.RetrofitClient;
import com.evremex.health.server.api.UserService;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Random;

import stubs.server.WxServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSignInTest {

    private static final String PASSWORD = "secret12";
    private WxServer server;
    private String name;
    private String phone;
    private String email;

    @Before
    public void setUp() {
        server = StandIns.start();
        // nextInt(90_000_000) gives 0 to 89,999,999, so n is always eight digits, from 10,000,000
        // to 99,999,999; for example, n = 12345678 gives the phone number 13912345678.
        int n = new Random().nextInt(90_000_000) + 10_000_000;
        name = "ann" + n;
        phone = "139" + n;
        email = "ann" + n + "@example.com";
        // Each prefs singleton is fetched before its static clear() is called, so it exists when
        // the stored values are wiped.
        AccountPrefs.getInstance();
        AccountPrefs.clear();
        CurrentUserPrefs.getInstance();
        CurrentUserPrefs.clear();
        SugarRecord.deleteAll(User.class);
        // With the first-time flag set, the tests expect the first successful sign-in to lead to
        // the quick guide instead of the main screen.
        DevicePrefs.getInstance().setFirstTimeLogin(true);
    }

    /** An active account on the server with one user "Ann", made through the server's own calls. */
    private void account(boolean byPhone) {
        ApiService api = RetrofitClient.getInstance().create(ApiService.class);
        // A phone account is activated by sending back the code the server last issued for that
        // number; an email account is switched active on the server directly.
        if (byPhone) {
            api.registerByPhone(1, name, phone, PASSWORD).blockingGet();
            api.registerVerifyPhone(phone, server.lastCode(phone)).blockingGet();
        } else {
            api.registerByEmail(1, name, email, PASSWORD).blockingGet();
            server.activate(email);
        }
        // The API login runs before addUser. The user is added under the account_id the server
        // reports for the name, and its user_id "u" + name is what the current-user check later
        // expects.
        api.loginByAccountName("t", 1, name, PASSWORD).blockingGet();
        String accountId = server.account(name).get("account_id").getAsString();
        RetrofitClient.getInstance().create(UserService.class).addUser("{\"user_id\":\"u" + name
                + "\",\"account_id\":\"" + accountId + "\",\"user_name\":\"Ann\",\"age\":30,\"gender\":2}")
                .blockingFirst();
        // Clears whatever the API calls left stored, so the checks after sign-in see only what the
        // screen itself saved.
        AccountPrefs.clear();
    }

    private static Activity signIn(String account, String password) {
        Activity activity = AppDriver.open(new Intent(AppDriver.app(), AccountSignInActivity.class));
        ((TextView) activity.findViewById(R.id.et_login_username)).setText(account);
        ((TextView) activity.findViewById(R.id.et_login_password)).setText(password);
        activity.findViewById(R.id.btn_signin).performClick();
        // idle() also keeps the looper running while a progress dialog shows, for up to 15
        // seconds, so the server's answer is handled before the activity is returned.
        AppDriver.idle(200);
        return activity;
    }

    private void assertSignedIn(Intent next, Class<?> screen) {
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        JsonObject account = server.account(name);
        assertEquals(account.get("account_id").getAsString(), AccountPrefs.getInstance().getAccountId());
        assertEquals(name, AccountPrefs.getInstance().getAccountName());
        // The session cookie must be kept, and the User table must hold exactly the one user that
        // account() made.
        assertTrue(AccountPrefs.getInstance().getWxCookie().contains("wx_session"));
        List<User> users = User.listAll(User.class);
        assertEquals(1, users.size());
        assertEquals("Ann", users.get(0).getUserName());
        assertEquals("u" + name, CurrentUserPrefs.getInstance().getCurrentUserId());
    }

    @Test
    public void signInByAccountNameThenByEmailStoresTheAccountAndItsUsers() {
        account(false);

        signIn(name, PASSWORD);
        Intent next = AppDriver.nextStarted(5000);
        assertSignedIn(next, QuickGuideActivity.class);
        assertEquals(email, AccountPrefs.getInstance().getAccountEmailAddress());
        // After the quick guide has been opened, the next sign-in is expected to go to the main
        // screen.
        AppDriver.open(next);

        // Prefs and users are wiped, so the email sign-in must fetch the account and its user from
        // the server again to pass the same checks.
        AccountPrefs.clear();
        SugarRecord.deleteAll(User.class);
        signIn(email, PASSWORD);
        assertSignedIn(AppDriver.nextStarted(5000), MainActivity.class);
    }

    /** The "cn" forms (values-zh) sign in by phone number. */
    @Test
    @Config(qualifiers = "zh")
    public void signInByPhone() {
        // Under the zh qualifier the form takes a phone number, and the stored phone must match
        // the one typed.
        account(true);

        signIn(phone, PASSWORD);
        assertSignedIn(AppDriver.nextStarted(5000), QuickGuideActivity.class);
        assertEquals(phone, AccountPrefs.getInstance().getAccountPhoneNumber());
    }

    @Test
    public void wrongPasswordUnknownAccountAndEmptyFieldsShowTheirMessages() {
        account(false);

        // A wrong password must show its message and empty the password field.
        Activity activity = signIn(name, "wrong123");
        assertTrue(AppDriver.screenText(activity).contains(activity.getString(R.string.passwd_not_correct)));
        assertEquals("", ((TextView) activity.findViewById(R.id.et_login_password)).getText().toString());

        activity = signIn("nobody" + name, PASSWORD);
        assertTrue(AppDriver.screenText(activity).contains(activity.getString(R.string.account_not_exist)));

        // With both fields empty, each field gets its own error text, no screen starts within 300
        // ms and no account id is stored.
        activity = signIn("", "");
        assertEquals(activity.getString(R.string.enter_account),
                ((TextView) activity.findViewById(R.id.tv_err_signin_account)).getText().toString());
        assertEquals(activity.getString(R.string.enter_password),
                ((TextView) activity.findViewById(R.id.tv_err_signin_password)).getText().toString());
        assertEquals(null, AppDriver.nextStarted(300));
        assertEquals("", AccountPrefs.getInstance().getAccountId());
    }
}
