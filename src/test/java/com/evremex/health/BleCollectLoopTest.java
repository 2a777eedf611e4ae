/*
 * Runs the continuous monitoring screen with the simulated BLE device set to 120 bpm and the
 * infinite-mode firmware flag on. The screen's timers run on a TestScheduler, while AppDriver.pass
 * lets real time go by for the device and app threads. The screen is built through its controller
 * so the test can pause, stop and destroy it itself. The test waits for the rate, drops the link,
 * expects one record and a reconnection after the countdown, then finishes and expects a second
 * record, with both records carrying the same analysis value and battery level.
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
/** Continuous monitoring over Bluetooth LE with the simulated device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBleAdapter.class)
public class BleCollectLoopTest extends BleTestBase {

    @Test
    public void continuousMonitoringShowsTheRateAndBatteryJudgesTheRateAndReconnectsWhenTheLinkDrops() {
        signedIn();
        DevicePrefs.getInstance().setFirmwareSwitchToInfinitelyMode(true);
        device.setHeartRate(120);
        // the screen's countdowns and 90-second rounds run on this clock
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        ActivityController<BleCollectLoopActivity> screen = Robolectric.buildActivity(BleCollectLoopActivity.class,
                new Intent(AppDriver.app(), BleCollectLoopActivity.class)
                        .putExtra("is_trial", false).putExtra("collect_pos", "P")).setup();
        Activity loop = screen.get();

        TextView hr = loop.findViewById(R.id.tv_heart_rate);
        String shown = hr.getText().toString();
        // Loops until the shown text changes, for at most 15 real seconds. triggerActions runs
        // what is due without moving the clock, and pass(100) gives the device and app threads
        // time to work.
        for (long end = System.currentTimeMillis() + 15000; shown.equals(hr.getText().toString())
                && System.currentTimeMillis() < end; ) {
            clock.triggerActions();
            AppDriver.pass(100);
        }
        assertEquals("120", hr.getText().toString());

        // Dropping the link is expected to save the round so far as one record within five real
        // seconds.
        device.dropLink();
        for (long end = System.currentTimeMillis() + 5000; Record.count(Record.class) == 0
                && System.currentTimeMillis() < end; ) {
            AppDriver.pass(100);
        }
        assertFalse(device.isConnected());
        assertEquals(1, Record.count(Record.class));
        // the screen counts 20 seconds down before it connects again
        for (int second = 0; second < 30 && !device.isConnected(); second++) {
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            AppDriver.pass(200);
        }
        assertTrue(device.isConnected());
        // About four real seconds of due actions and passing time after the reconnection, so the
        // second round has data before finish is pressed.
        for (int i = 0; i < 40; i++) {
            clock.triggerActions();
            AppDriver.pass(100);
        }

        loop.findViewById(R.id.btn_finish).performClick();
        for (long end = System.currentTimeMillis() + 5000; !loop.isFinishing() && System.currentTimeMillis() < end; ) {
            AppDriver.pass(100);
        }
        assertTrue(loop.isFinishing());
        // The second record is counted only after the controller has paused, stopped and destroyed
        // the screen.
        screen.pause().stop().destroy();
        List<Record> records = Record.listAll(Record.class);
        assertEquals(2, records.size());
        for (Record record : records) {
            // When the diagnose_hr value does not match, the assertion message shows the whole
            // analysis result.
            assertTrue(record.getAnalysisResult(), record.getAnalysisResult().contains("\"diagnose_hr\":3"));
            assertEquals(75, record.getBatteryPower());
        }
    }
}
