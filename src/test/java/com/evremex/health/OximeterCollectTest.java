/*
 * Runs pulse oximetry end to end against OximeterSimulator behind ShadowBleAdapter: from the
 * BoCollectDialog button to the BoCollectActivity screen and the Record it saves. setUp resets
 * static Bluetooth client fields by reflection, clears prefs, buses, Record and User rows and
 * fixes the device id. It then installs the simulated adapter and signs in account "acc1" with
 * current user "usr1". The tests change the simulator's readings or range and poll the screen's
 * text views with waitForText while AppDriver lets time pass. They then check the saved Record's
 * bo result.
 */
package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.measurement.BluetoothClientHolder;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.activity.BoCollectActivity;
import com.evremex.health.main.dialog.BoCollectDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import stubs.device.OximeterSimulator;
import stubs.device.ShadowBleAdapter;

/** Pulse oximetry with the simulated "PC-60F" oximeter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBleAdapter.class)
public class OximeterCollectTest {

    /**
     * Kept so the tests can change its readings and tearDown can take it out of range.
     */
    private OximeterSimulator oximeter;

    @Before
    public void setUp() throws Exception {
        AppDriver.forgetPrefs();
        // The app keeps one Bluetooth client for its whole run; each test is a new run.
        Field client = BluetoothClientHolder.class.getDeclaredField("client");
        client.setAccessible(true);
        // Clearing the holder's static client makes the next getClient call build a new one for
        // this test.
        client.set(null, null);
        // BoCollectActivity keeps its own static client reference. Setting it to the fresh client
        // from getClient makes screen and holder share one client rather than one left over from
        // an earlier test.
        Field screenClient = BoCollectActivity.class.getDeclaredField("bluetoothClient");
        screenClient.setAccessible(true);
        screenClient.set(null, BluetoothClientHolder.getClient());
        AppDriver.forgetBuses();
        // The secure ANDROID_ID and the DevicePrefs device id get the same value, so both ways of
        // reading the device id agree.
        Settings.Secure.putString(AppDriver.app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e81b4d706");
        DevicePrefs.getInstance().setDeviceId("5f3a9c2e81b4d706");
        Record.deleteAll(Record.class);
        User.deleteAll(User.class);
        StandIns.start();
        ShadowBleAdapter.install();
        oximeter = ShadowBleAdapter.oximeter();

        AccountPrefs.getInstance().setAccountId("acc1");
        AccountPrefs.getInstance().setWxCookie("session=1");
        // A current user for acc1 is saved as a row and named in CurrentUserPrefs.
        // withNoCurrentUserTheScreenAsksForOne deletes the row to see what happens without one.
        User user = new User();
        user.setAccountId("acc1");
        user.setUserId("usr1");
        user.setUserName("Ann");
        user.setAge(30);
        user.setCurrentUser(true);
        user.save();
        CurrentUserPrefs.getInstance().setCurrentUserId("usr1");
        CurrentUserPrefs.getInstance().setCurrentUserName("Ann");
    }

    @After
    public void tearDown() {
        // Takes the simulator out of range after each test, as the range test also does
        // mid-reading.
        oximeter.setInRange(false);
    }

    private static void waitForText(TextView view, String expected, long millis) {
        // Passes time in 100 ms steps through AppDriver until the text matches or millis runs out.
        // The single assert at the end makes a timeout fail showing both the expected text and the
        // last text shown.
        for (long end = System.currentTimeMillis() + millis; !view.getText().toString().equals(expected)
                && System.currentTimeMillis() < end; ) {
            AppDriver.pass(100);
        }
        assertEquals(expected, view.getText().toString());
    }

    /** The oximetry prompt's button, as the measurement screen's hemoglobin item shows it. */
    private static Activity openFromPrompt() {
        // A bare AppCompatActivity is enough to host the prompt dialog.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BoCollectDialog prompt = new BoCollectDialog(host);
        prompt.show();
        prompt.findViewById(R.id.collect_button).performClick();
        // The button must start BoCollectActivity within 1 s; that intent is then opened as a
        // running activity.
        Intent next = AppDriver.nextStarted(1000);
        assertEquals(BoCollectActivity.class.getName(), next.getComponent().getClassName());
        return AppDriver.open(next);
    }

    @Test
    public void aReadingShowsSpo2PulseRateAndPerfusionAsTheyArriveAndIsSavedAsARecord() {
        // Only the pulse rate is set before opening. The 98% SpO2 and 2.5 perfusion index waited
        // for below are what the simulator reports without being set.
        oximeter.setPulseRate(66);
        Activity screen = openFromPrompt();

        waitForText(screen.findViewById(R.id.tv_bo_sao2), "98%", 10000);
        waitForText(screen.findViewById(R.id.tv_bo_pulse_rate), "66bpm", 1000);
        waitForText(screen.findViewById(R.id.tv_bo_perfusion_index), "2.5", 1000);
        // Changes SpO2 mid-reading, so the saved bo result must contain both 98 and 95.
        oximeter.setSpo2(95);
        waitForText(screen.findViewById(R.id.tv_bo_sao2), "95%", 3000);

        // The toolbar button finishes the screen. By then exactly one Record must exist, holding
        // the device name and every value shown.
        screen.findViewById(R.id.ib_toolbar).performClick();
        assertTrue(screen.isFinishing());
        List<Record> records = Record.listAll(Record.class);
        assertEquals(1, records.size());
        String result = records.get(0).getBoResult();
        assertTrue(result, result.contains(OximeterSimulator.NAME) && result.contains("98") && result.contains("95")
                && result.contains("66") && result.contains("2.5"));
    }

    @Test
    public void anOximeterThatGoesOutOfRangeMidReadingEndsItAndTheReadingIsSaved() {
        Activity screen = openFromPrompt();
        waitForText(screen.findViewById(R.id.tv_bo_sao2), "98%", 10000);

        // Going out of range mid-reading must end it on its own. Within 2 s, one Record with the
        // 98 reading exists without the screen being closed.
        oximeter.setInRange(false);
        AppDriver.pass(2000);
        List<Record> records = Record.listAll(Record.class);
        assertEquals(1, records.size());
        assertTrue(records.get(0).getBoResult().contains("98"));
    }

    @Test
    public void aClosedScreenNoLongerFollowsTheBluetoothState() {
        // Built directly rather than through the prompt, so the test holds the controller and can
        // pause, stop and destroy the screen itself.
        ActivityController<BoCollectActivity> screen = Robolectric.buildActivity(BoCollectActivity.class,
                new Intent(AppDriver.app(), BoCollectActivity.class)).setup();
        waitForText(screen.get().findViewById(R.id.tv_bo_sao2), "98%", 10000);
        TextView status = screen.get().findViewById(R.id.tv_bo_device_status);
        screen.pause().stop().destroy();
        // The status text at the moment of destroy. The broadcasts below must leave it unchanged,
        // which fails if the screen still reacts to Bluetooth state after it is gone.
        String shown = status.getText().toString();

        // Both on and off are sent, so a reaction shows whichever state the screen would respond
        // to.
        for (int state : new int[] {BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF}) {
            AppDriver.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state));
            AppDriver.idle(500);
        }
        assertEquals(shown, status.getText().toString());
    }

    @Test
    public void withNoCurrentUserTheScreenAsksForOne() {
        // Removes the user row saved in setUp, even though CurrentUserPrefs still names usr1.
        User.deleteAll(User.class);
        openFromPrompt();
        // The latest dialog showing is how the screen asks for a user.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withBluetoothOffTheScreenTurnsItOnAndFindsTheOximeter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts disabled. The screen must enable it itself and still find the
        // simulator within 10 s.
        shadowOf(adapter).setEnabled(false);
        Activity screen = openFromPrompt();

        assertTrue(adapter.isEnabled());
        waitForText(screen.findViewById(R.id.tv_bo_sao2), "98%", 10000);
    }
}
