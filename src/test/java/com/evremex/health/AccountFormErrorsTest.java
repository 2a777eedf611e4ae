/*
 * Robolectric tests that fill the sign-up and sign-in forms with malformed text, press the submit
 * button once and compare each field's error view with the app's string resource. StandIns.start
 * runs before each test. The helpers at the end set and read TextViews by id and load the expected
 * texts.
 */
package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.evremex.health.main.activity.AccountSignInActivity;
import com.evremex.health.main.activity.AccountSignUpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-in and sign-up forms reject malformed input with an error under each field, before any request. */
@RunWith(RobolectricTestRunner.class)
public class AccountFormErrorsTest {

    @Before
    public void startServer() {
        StandIns.start();
    }

    @Test
    public void signUpShowsTheErrorOfEachMalformedField() {
        Activity screen = AppDriver.open(new Intent(AppDriver.app(), AccountSignUpActivity.class));
        // An account name must start with a letter, an email needs a domain with a dot, a password 6 characters.
        type(screen, R.id.et_register_username, "9lives");
        type(screen, R.id.et_register_phone_email, "bob@mail");
        type(screen, R.id.et_register_password, "abc12");
        type(screen, R.id.et_register_password2, "abc12");
        // One click checks all three fields at once, so each error view must show its own string;
        // one failing field must not hide the errors of the others.
        screen.findViewById(R.id.btn_register).performClick();
        AppDriver.idle(100);
        assertEquals(text(R.string.err_account_name_invalid_fmt), shown(screen, R.id.tv_err_signup_account));
        assertEquals(text(R.string.err_email_fmt_invalid), shown(screen, R.id.tv_err_signup_phone_email));
        assertEquals(text(R.string.err_password_invalid_fmt), shown(screen, R.id.tv_err_signup_password));

        // Both passwords now have 7 characters and pass the length rule, so the only error left to
        // report is that the two fields differ.
        type(screen, R.id.et_register_password, "abcdef1");
        type(screen, R.id.et_register_password2, "abcdef2");
        screen.findViewById(R.id.btn_register).performClick();
        AppDriver.idle(100);
        assertEquals(text(R.string.err_pw_not_equal), shown(screen, R.id.tv_err_signup_password2));
        // A null from nextStarted shows that no screen was started after either of the failed
        // submits.
        assertNull(AppDriver.nextStarted(200));
    }

    @Test
    public void signInShowsAccountAndPasswordErrors() {
        Activity screen = AppDriver.open(new Intent(AppDriver.app(), AccountSignInActivity.class));
        // Neither an account name, a phone number nor an email; a password with a space.
        type(screen, R.id.et_login_username, "bob@");
        type(screen, R.id.et_login_password, "abc 123");
        // A single click must fill both error views.
        screen.findViewById(R.id.btn_signin).performClick();
        AppDriver.idle(100);
        assertEquals(text(R.string.account_error), shown(screen, R.id.tv_err_signin_account));
        assertEquals(text(R.string.password_error), shown(screen, R.id.tv_err_signin_password));
    }

    /**
     * Sets the text directly on the view, without key events.
     */
    private static void type(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Expected texts are read from the app's resources, so the asserts follow the resource values
     * of the running locale.
     */
    private static String text(int id) {
        return AppDriver.app().getString(id);
    }
}
