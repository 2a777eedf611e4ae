/*
 * Drives three collection screens with the simulated BLE device. A timed take must show a heart
 * rate and save an analysed record. A trial take started from the sign-in screen must save
 * nothing. The 8 kHz screen must write a file at its rate. Real time passes through AppDriver.pass
 * and AppDriver.idle so the device and app threads can work, while ShadowLooper.idleMainLooper
 * with a duration moves the main looper's clock through the minute that a take lasts.
 */
package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.activity.AccountSignInActivity;
import com.evremex.health.main.activity.BleCollect8kActivity;
import com.evremex.health.main.activity.BleCollectActivity;
import com.evremex.health.main.activity.BleCollectLoopActivity;
import com.evremex.health.main.activity.ReplayActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.device.BleDeviceSimulator;
import stubs.device.ShadowBleAdapter;
/** Takes over Bluetooth LE with the simulated device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBleAdapter.class)
public class BleCollectTest extends BleTestBase {

    @Test
    public void aTimedTakeFindsTheDeviceShowsTheHeartRateAndSavesAnAnalysedRecord() {
        signedIn();
        Activity collect = AppDriver.open(new Intent(AppDriver.app(), BleCollectActivity.class)
                .putExtra("is_trial", false).putExtra("collect_pos", "P"));
        AppDriver.pass(500);

        TextView hr = collect.findViewById(R.id.tv_ble_collect_bhr);
        // Waits up to 15 seconds for the rate text to change from what the screen first showed.
        String shown = waitForText(hr, hr.getText().toString(), 15000);
        // Cuts everything from the first dot, so "72.4" parses as 72; the simulator's rate must
        // fall between 68 and 76.
        int bpm = Integer.parseInt(shown.replaceAll("\\..*", ""));
        assertTrue("heart rate " + shown, bpm >= 68 && bpm <= 76);
        // Connecting stores the simulator's serial number in the device prefs.
        assertEquals(BleDeviceSimulator.SERIAL_NUMBER, DevicePrefs.getInstance().getFirmwareSerialNumber());

        // Moves the main looper sixty seconds ahead so the timed take ends; two real seconds then
        // let the record be saved.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        AppDriver.idle(2000);

        List<Record> records = Record.listAll(Record.class);
        assertEquals(1, records.size());
        Record record = records.get(0);
        // The file must hold more than 160,000 bytes, which is 5000 samples of 32 bytes each, and
        // the zipped copy must exist too.
        assertTrue(new File(record.getRecordPath()).length() > 32 * 5000);
        assertTrue(new File(record.getZippedRecordPath()).isFile());

        // Running the service the screen started is expected to open the replay screen for this
        // record and leave its analysis result filled.
        runStartedService();
        Intent replay = AppDriver.nextStarted(5000);
        assertEquals(ReplayActivity.class.getName(), replay.getComponent().getClassName());
        assertEquals(record.getRecordId(), replay.getStringExtra("record_id"));
        assertFalse(Record.find(Record.class, "record_id = ?", record.getRecordId()).get(0)
                .getAnalysisResult().isEmpty());
    }

    @Test
    public void aTrialTakeWithTheBleDevicePairedRunsItsMinuteButSavesNoRecord() {
        // There is no signedIn() here: the trial button on the sign-in screen starts the collect
        // screen with is_trial true.
        Activity signIn = AppDriver.open(new Intent(AppDriver.app(), AccountSignInActivity.class));
        signIn.findViewById(R.id.btn_trial).performClick();
        Intent trial = AppDriver.nextStarted(2000);
        assertEquals(BleCollectActivity.class.getName(), trial.getComponent().getClassName());
        assertTrue(trial.getBooleanExtra("is_trial", false));

        Activity collect = AppDriver.open(trial);
        AppDriver.pass(3000);
        assertTrue(device.isConnected());
        // After the simulated minute, the screen must show the passed text while no record is
        // stored.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        AppDriver.idle(1000);

        assertTrue(AppDriver.screenText(collect).contains(collect.getString(R.string.dataCollectPassed)));
        assertEquals(0, Record.count(Record.class));
    }

    @Test
    public void theEightKilohertzScreenSetsTheRateAndRecordsAtIt() {
        signedIn();
        Activity collect = AppDriver.open(new Intent(AppDriver.app(), BleCollect8kActivity.class)
                .putExtra("is_trial", false).putExtra("collect_pos", "P"));
        // Three real seconds of recording before finish, enough for more than two seconds of
        // samples.
        AppDriver.pass(3000);
        collect.findViewById(R.id.btn_ble_collect_finish).performClick();
        // the screen saves the record first with its id only, then with its file
        for (long end = System.currentTimeMillis() + 5000; Record.count(Record.class, "record_path IS NOT NULL", null) == 0
                && System.currentTimeMillis() < end; ) {
            // Waits up to five real seconds, 100 ms at a time, for the record's path to be set.
            AppDriver.pass(100);
        }

        List<Record> records = Record.listAll(Record.class);
        // Exactly one record must exist, so the id-only save and the save with its file are the
        // same row; its file must exceed 32 × 8000 × 2 = 512,000 bytes.
        assertEquals(1, records.size());
        // two seconds and more of 8000 samples a second, 32 bytes each
        assertTrue(new File(records.get(0).getRecordPath()).length() > 32 * 8000 * 2);
    }
}
