/*
 * Common setup for tests that drive the app against a simulated Bluetooth LE collector. Before
 * each test it has AppDriver forget preferences and buses, fixes the device id, deletes stored
 * records and users, grants storage and location permissions, starts StandIns, installs
 * ShadowBleAdapter and takes the simulator it hands out. Subclasses call signedIn for a stored
 * current user, waitForText to poll a view while the app runs, and runStartedService to run a
 * service the app asked to start. After each test the simulator goes out of range and any replaced
 * RxJava computation scheduler is removed.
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.util.List;

import stubs.device.BleDeviceSimulator;
import stubs.device.ShadowBleAdapter;

/** Takes over Bluetooth LE with the simulated device: the state each test starts from, and its clock. */
public abstract class BleTestBase {

    /**
     * The simulated collector from ShadowBleAdapter.collector(), taken anew in each setUp and put
     * out of range in tearDown.
     */
    BleDeviceSimulator device;

    @Before
    public void setUp() throws Exception {
        AppDriver.forgetPrefs();
        AppDriver.forgetBuses();
        // A device has an ANDROID_ID, which the app keeps at its start and builds record ids from.
        Settings.Secure.putString(AppDriver.app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e81b4d706");
        // The same value as the ANDROID_ID above, so the stored device id and the system one
        // agree.
        DevicePrefs.getInstance().setDeviceId("5f3a9c2e81b4d706");
        // Records and users saved by an earlier test would otherwise still be found by this one.
        Record.deleteAll(Record.class);
        User.deleteAll(User.class);
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        StandIns.start();
        ShadowBleAdapter.install();
        device = ShadowBleAdapter.collector();
        // Type 2 is stored as the paired firmware's Bluetooth type; ClassicCollectTest stores 1
        // for its classic device.
        DevicePrefs.getInstance().setFirmwareBluetoothType(2);
    }

    @After
    public void tearDown() {
        device.setInRange(false);
        // Passing null drops any computation scheduler a test put in through RxJavaPlugins, so
        // later tests get the default one.
        RxJavaPlugins.setComputationSchedulerHandler(null);
    }

    /**
     * Saves user usr1 of account acc1 as the current user, with a data folder under external
     * storage, and puts the same ids and name into the account and current-user preferences.
     */
    void signedIn() {
        AccountPrefs.getInstance().setAccountId("acc1");
        User user = new User();
        user.setAccountId("acc1");
        user.setUserId("usr1");
        user.setUserName("Ann");
        user.setAge(30);
        user.setGender(0);
        user.setCurrentUser(true);
        user.setDataFolder(Environment.getExternalStorageDirectory().getPath() + "/WxHealth/data/Ann_30_/");
        user.save();
        CurrentUserPrefs.getInstance().setCurrentUserId("usr1");
        CurrentUserPrefs.getInstance().setCurrentUserName("Ann");
    }

    /**
     * Calls AppDriver.pass(100) until the text differs from before or millis of wall time have
     * passed, then returns the text; on a timeout the unchanged text comes back, so the caller's
     * assertion decides.
     */
    static String waitForText(TextView view, String before, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (view.getText().toString().equals(before) && System.currentTimeMillis() < end) {
            AppDriver.pass(100);
        }
        return view.getText().toString();
    }

    /**
     * Takes the next intent the app passed to startService and fails the test if there is none,
     * then creates the service class named by its component and delivers one start command with
     * start id 1.
     */
    static void runStartedService() {
        Intent intent = shadowOf(AppDriver.app()).getNextStartedService();
        assertNotNull("no service started", intent);
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            // A component class that cannot be loaded aborts the test with an unchecked error.
            throw new IllegalStateException(e);
        }
    }
}
