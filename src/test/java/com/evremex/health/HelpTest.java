package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.main.activity.AccountSignInActivity;
import com.evremex.health.main.activity.MainActivity;
import com.evremex.health.main.activity.QuickGuideActivity;
import com.evremex.health.main.activity.TutorialActivity;
import com.evremex.health.main.activity.WebViewActivity;
import com.evremex.health.server.ApiService;
import com.evremex.health.server.RetrofitClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.WxServer;

/** Help: the tutorial pages, the pages the web view shows, and the quick guide after the first sign-in. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private WxServer server;

    @Before
    public void setUp() {
        // The returned server is kept because report addresses and account activation go through
        // it.
        server = StandIns.start();
        AccountPrefs.clear();
        // With this flag set, the first sign-in in the quick-guide test counts as the device's
        // first.
        DevicePrefs.getInstance().setFirstTimeLogin(true);
    }

    @Test
    public void eachTutorialTitleOpensItsPage() {
        AccountPrefs.getInstance().setWxCookie("session");
        // Each row pairs the title extra sent to the screen with text its page must contain. The
        // last title is a fixed key rather than a string resource.
        String[][] pages = {
                {str(R.string.tutorial_pair_device), str(R.string.tutorial_pair_device_info)},
                {str(R.string.tutorial_trace), str(R.string.tutorial_recording_info)},
                {"our_story", str(R.string.tutorial_our_story_info)}};
        for (String[] page : pages) {
            Intent intent = new Intent(AppDriver.app(), TutorialActivity.class).putExtra("title", page[0]);
            String shown = AppDriver.screenText(AppDriver.open(intent));
            assertTrue(page[0] + ": " + shown, shown.contains(page[1]));
        }
    }

    @Test
    public void theWebViewShowsTheBundledPagesAndReportsAndTellsOfAMissingOne() {
        for (String category : new String[]{"user_experience", "eula"}) {
            String url = loadedUrl(new Intent(AppDriver.app(), WebViewActivity.class).putExtra("category", category));
            // Takes the file name between the last slash and the last dot, so a URL ending in
            // /name.html gives name, which must match a raw resource; getIdentifier returns 0 when
            // none exists.
            String page = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
            assertNotEquals(url, 0, AppDriver.app().getResources().getIdentifier(page, "raw",
                    AppDriver.app().getPackageName()));
        }

        String report = server.baseUrl() + "report?record_id=r1";
        // A report address is loaded as given with a language parameter appended, here &lang=EN.
        assertEquals(report + "&lang=EN", loadedUrl(new Intent(AppDriver.app(), WebViewActivity.class)
                .putExtra("category", "diagnose_report").putExtra("report_url", report)));

        // No bundled page exists for this category, so the screen shows the file-error text in a
        // dialog. Its positive button closes the screen.
        Activity missing = AppDriver.open(new Intent(AppDriver.app(), WebViewActivity.class)
                .putExtra("category", "user_guide"));
        assertTrue(AppDriver.screenText(missing).contains(missing.getString(R.string.file_error_content)));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(missing.isFinishing());
    }

    @Test
    public void theQuickGuideShowsAfterTheFirstSignInOnly() {
        // The name is made from the clock so each run registers an account the server has not
        // seen.
        String name = "guide" + (System.nanoTime() % 1_000_000_000L);
        RetrofitClient.getInstance().create(ApiService.class)
                .registerByEmail(1, name, name + "@example.com", "secret1").blockingGet();
        // Activation must succeed before sign-in, or the server would refuse the new account.
        assertTrue(server.activate(name + "@example.com"));

        Intent next = signIn(name, "secret1");
        assertEquals(QuickGuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("from_login", false));
        Activity guide = AppDriver.open(next);
        // Opening the guide clears the first-sign-in flag; this is what sends the second sign-in
        // below straight to the home screen.
        assertFalse(DevicePrefs.getInstance().isFirstTimeLogin());
        guide.findViewById(R.id.btnSkip).performClick();
        // The looper runs after the skip tap so the click's work, which starts the home screen,
        // takes place before nextStarted is checked.
        AppDriver.idle(50);
        next = AppDriver.nextStarted(1000);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());

        // A second sign-in of the same account skips the guide because the flag is now false.
        next = signIn(name, "secret1");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Signs in on the sign-in screen as a user would; returns the screen it opens next. */
    private static Intent signIn(String account, String password) {
        // The EULA box is ticked along with the fields, because sign-in runs only once all of them
        // are set.
        Activity signIn = AppDriver.open(new Intent(AppDriver.app(), AccountSignInActivity.class));
        ((EditText) signIn.findViewById(R.id.et_login_username)).setText(account);
        ((EditText) signIn.findViewById(R.id.et_login_password)).setText(password);
        ((CompoundButton) signIn.findViewById(R.id.checkbox_signin_eula)).setChecked(true);
        signIn.findViewById(R.id.btn_signin).performClick();
        Intent next = AppDriver.nextStarted(10000);
        // If no screen opens, the failure message is the sign-in screen's text, which shows any
        // error it printed.
        assertNotNull(AppDriver.screenText(signIn), next);
        return next;
    }

    private static String loadedUrl(Intent intent) {
        Activity activity = AppDriver.open(intent);
        WebView webView = activity.findViewById(R.id.webView);
        // Reads the address the web view was last told to load; Robolectric's shadow records it
        // without fetching anything.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static String str(int id) {
        return AppDriver.app().getString(id);
    }
}
