package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.main.activity.DeviceListActivity;
import com.evremex.health.main.activity.EulaActivity;
import com.evremex.health.main.activity.SettingsActivity;
import com.evremex.health.main.dialog.AlarmRangeDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import stubs.server.WxServer;

/** The settings screen: its switches, the heart-rate alarm range, the EULA, re-pairing, the update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private WxServer server;

    @Before
    public void setUp() {
        server = StandIns.start();
        // Version 210 with empty notes and URL is the baseline, and only the update test raises
        // it.
        server.setLatestVersion(210, "v2.1.0", "", "");
        DevicePrefs.getInstance().setHrWarningEnabled(true);
        // The refused-range test checks that every refused entry leaves exactly these two values.
        DevicePrefs.getInstance().setHrWarningLower(60);
        DevicePrefs.getInstance().setHrWarningUpper(100);
        // A signed-in account, so the screen does not ask for sign-in.
        AccountPrefs.getInstance().setWxCookie("session");
    }

    @Test
    public void eachSwitchIsStoredAndShownAgainWhenTheScreenReopens() {
        Activity settings = openSettings();
        // The order of these ids must match the order of the DevicePrefs assertions below, which
        // index before by position.
        int[] switches = {R.id.switch_settings_data_connect, R.id.switch_settings_8k_mode,
                R.id.switch_settings_collect_infinitely, R.id.switch_settings_ecg_filter};
        boolean[] before = new boolean[switches.length];
        for (int i = 0; i < switches.length; i++) {
            CompoundButton button = settings.findViewById(switches[i]);
            before[i] = button.isChecked();
            // A click flips each switch whatever its start state; before keeps the start state, so
            // the expected value is its negation.
            button.performClick();
        }
        DevicePrefs prefs = DevicePrefs.getInstance();
        assertEquals(!before[0], prefs.isSyncDuringDataConnect());
        assertEquals(!before[1], prefs.isFirmwareSwitchToEightKMode());
        assertEquals(!before[2], prefs.isFirmwareSwitchToInfinitelyMode());
        assertEquals(!before[3], prefs.isEnableEcgFilter());
        settings.finish();

        // A fresh instance has to read its switch states back from DevicePrefs, since the first
        // one is finished.
        Activity again = openSettings();
        for (int i = 0; i < switches.length; i++) {
            assertEquals(!before[i], ((CompoundButton) again.findViewById(switches[i])).isChecked());
        }
    }

    @Test
    public void theAlarmRangeRefusesBoundsBelow15Above300OrTooCloseTogether() {
        Activity settings = openSettings();
        Dialog dialog = openAlarmRange(settings);
        // Refused pairs: 14 is under 15, 301 is over 300, 50 and 51 are only 1 apart, and the
        // lower bound is empty. 50 to 52, two apart, is accepted afterwards.
        String[][] refused = {{"14", "100"}, {"50", "301"}, {"50", "51"}, {"", "100"}};
        for (String[] range : refused) {
            enterRange(dialog, range[0], range[1]);
            // A refused range keeps the dialog open, so the same dialog takes the next pair.
            assertTrue(range[0] + ".." + range[1], dialog.isShowing());
            assertEquals(60, DevicePrefs.getInstance().getHrWarningLower());
            assertEquals(100, DevicePrefs.getInstance().getHrWarningUpper());
        }
        enterRange(dialog, "50", "52");
        assertFalse(dialog.isShowing());
        assertEquals(50, DevicePrefs.getInstance().getHrWarningLower());
        assertEquals(52, DevicePrefs.getInstance().getHrWarningUpper());
    }

    @Test
    public void theEulaOpensToReadOnly() {
        Activity settings = openSettings();
        click(settings, R.id.tv_settings_eula);

        Intent next = AppDriver.nextStarted(1000);
        assertNotNull(next);
        assertEquals(EulaActivity.class.getName(), next.getComponent().getClassName());
        Activity eula = AppDriver.open(next);
        assertTrue(AppDriver.screenText(eula).contains(eula.getString(R.string.eula_full_text)));
        // Opened from settings, the EULA screen hides its accept button.
        assertFalse(eula.findViewById(R.id.btn_eula_accept).isShown());
    }

    @Test
    public void rePairingRemovesTheDeviceBondClearsThePairedDeviceAndOpensTheDeviceList() {
        DevicePrefs prefs = DevicePrefs.getInstance();
        prefs.setFirmwareBluetoothName("WX-100");
        prefs.setFirmwareBluetoothAddress("00:11:22:33:44:55");
        prefs.setFirmwareSerialNumber("SN-1");
        prefs.setFirmwareVersion("1.0");
        prefs.setFirmwareBluetoothType(1);
        // Robolectric's adapter gets a bonded device whose address matches the one stored in
        // DevicePrefs.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName("WX-100");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        // A bond that cannot be removed sends the user to the system's Bluetooth settings first.
        Activity settings = openSettings();
        click(settings, R.id.tv_settings_device_list);
        // Confirms the re-pair prompt while the shadow device has no created bond.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Intent next = AppDriver.nextStarted(1000);
        assertEquals("android.settings.BLUETOOTH_SETTINGS", next.getAction());
        // The failed removal leaves the stored device fields untouched.
        assertEquals(1, prefs.getFirmwareBluetoothType());
        assertEquals("WX-100", prefs.getFirmwareBluetoothName());

        // With a created bond to remove, the next tap ends in the device list.
        shadowDevice.setCreatedBond(true);
        click(settings, R.id.tv_settings_device_list);

        next = AppDriver.nextStarted(1000);
        assertNotNull(next);
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        // getBooleanExtra defaults to true here, so this passes only if from_launch is present and
        // false.
        assertFalse(next.getBooleanExtra("from_launch", true));
        assertTrue(settings.isFinishing());
        // The firmware type falls back to 0, and the name, serial and version fall back to empty
        // strings.
        assertEquals(0, prefs.getFirmwareBluetoothType());
        assertEquals("", prefs.getFirmwareBluetoothName());
        assertEquals("", prefs.getFirmwareSerialNumber());
        assertEquals("", prefs.getFirmwareVersion());
    }

    @Test
    public void theUpdateCheckOffersANewerVersionFromTheServer() {
        // Raising the server's version above 210 makes the check offer this release.
        server.setLatestVersion(215, "v2.1.5", "Night mode.", "http://127.0.0.1/download/app-215.apk");
        Activity settings = openSettings();

        click(settings, R.id.tv_settings_check_update);
        // Runs the looper in 50 ms steps for up to 5 seconds until the release notes reach the
        // screen.
        long end = System.currentTimeMillis() + 5000;
        while (!AppDriver.screenText(settings).contains("Night mode.") && System.currentTimeMillis() < end) {
            AppDriver.idle(50);
        }
        String shown = AppDriver.screenText(settings);
        assertTrue(shown, shown.contains("v2.1.5"));
        assertTrue(shown, shown.contains("Night mode."));
        // Accepting the offer opens the download URL with ACTION_VIEW.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Intent next = AppDriver.nextStarted(1000);
        assertNotNull(next);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http://127.0.0.1/download/app-215.apk", next.getDataString());
    }

    private static Activity openSettings() {
        return AppDriver.open(new Intent(AppDriver.app(), SettingsActivity.class));
    }

    /** A tap on a view; ButterKnife takes the next tap only once the main looper has run. */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppDriver.idle(50);
    }

    private static Dialog openAlarmRange(Activity settings) {
        click(settings, R.id.tv_settings_hr_warning);
        // Runs the looper once more before reading the latest dialog, which must be the
        // alarm-range one.
        AppDriver.idle(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlarmRangeDialog);
        return dialog;
    }

    private static void enterRange(Dialog dialog, String lower, String upper) {
        ((EditText) dialog.findViewById(R.id.minInput)).setText(lower);
        ((EditText) dialog.findViewById(R.id.maxInput)).setText(upper);
        // Confirms and runs the looper, so the dialog has either closed or stayed open before the
        // caller checks it.
        dialog.findViewById(R.id.confirmButton).performClick();
        AppDriver.idle(50);
    }
}
