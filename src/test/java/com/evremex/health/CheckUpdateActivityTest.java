/*
 * Tests of the start-up update check against the server from StandIns. Each test sets the latest
 * version the server reports, stores a session cookie in the account preferences as WxCookieStore
 * encodes it, opens CheckUpdateActivity and reads the next activity it starts. A newer version
 * shows its name and notes in a dialog whose positive button opens the download link; otherwise a
 * live session leads to MainActivity, and an expired or empty one leads to sign-in.
 */
package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.main.activity.AccountSignInActivity;
import com.evremex.health.main.activity.CheckUpdateActivity;
import com.evremex.health.main.activity.MainActivity;
import com.evremex.health.server.cookie.WxCookieStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.Cookie;
import stubs.server.WxServer;

/** The update check at start: the server's latest version, then main screen or sign-in by the stored session. */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateActivityTest {

    /**
     * A fresh server from StandIns.start() for each test.
     */
    private WxServer server;

    @Before
    public void setUp() {
        server = StandIns.start();
        // The app's own version (the manifest's versionCode 210).
        server.setLatestVersion(210, "v2.1.0", "", "");
    }

    @Test
    public void aNewerVersionIsOfferedAndConfirmingOpensItsDownloadPage() {
        server.setLatestVersion(211, "v2.1.1", "Faster sync.", "http://127.0.0.1/download/app-211.apk");
        // A session that is valid for one more hour.
        storeSession(System.currentTimeMillis() + 3600_000L);

        String shown = AppDriver.screenText(AppDriver.open(updateCheck()));

        assertTrue(shown, shown.contains("v2.1.1"));
        assertTrue(shown, shown.contains("Faster sync."));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        Intent next = AppDriver.nextStarted(1000);
        assertNotNull(next);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http://127.0.0.1/download/app-211.apk", next.getDataString());
        // After the download link, no further activity is started within 200 ms.
        assertNull(AppDriver.nextStarted(200));
    }

    @Test
    public void noNewerVersionWithALiveSessionGoesToTheMainScreen() {
        storeSession(System.currentTimeMillis() + 3600_000L);

        AppDriver.open(updateCheck());

        Intent next = AppDriver.nextStarted(5000);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anExpiredOrMissingSessionGoesToSignIn() {
        storeSession(System.currentTimeMillis() - 1000L);
        AppDriver.open(updateCheck());
        Intent next = AppDriver.nextStarted(5000);
        assertNotNull(next);
        assertEquals(AccountSignInActivity.class.getName(), next.getComponent().getClassName());

        // With the stored cookie emptied, there is no session at all, and the check again goes to
        // sign-in.
        AccountPrefs.getInstance().setWxCookie("");
        AppDriver.open(updateCheck());
        next = AppDriver.nextStarted(5000);
        assertNotNull(next);
        assertEquals(AccountSignInActivity.class.getName(), next.getComponent().getClassName());
    }

    private static Intent updateCheck() {
        return new Intent(AppDriver.app(), CheckUpdateActivity.class);
    }

    /** The session cookie as the app's cookie store keeps it after a sign-in. */
    private static void storeSession(long expiresAt) {
        Cookie cookie = new Cookie.Builder().name("wx_session").value("token-1")
                .hostOnlyDomain("127.0.0.1").path("/").expiresAt(expiresAt).build();
        AccountPrefs.getInstance().setWxCookie(new WxCookieStore().encodeCookie(cookie));
    }
}
