/*
 * Drives LaunchActivity under Robolectric through its permission step. Dexter starts its own
 * activity to ask for storage and fine location, and the test answers on the user's behalf. setUp
 * clears Feedback and DiagnoseReport rows, removes the WxHealth/data folder, denies both
 * permissions and sets account "acc-7", so every test starts from the same state. After the
 * answer, each test reads the next started intent through AppDriver.nextStarted. It then checks
 * which screen follows, which rows took "acc-7", whether the data folder exists and what
 * DevicePrefs now holds for each permission.
 */
package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.blankj.utilcode.util.FileUtils;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.data.bean.DiagnoseReport;
import com.evremex.health.data.bean.Feedback;
import com.evremex.health.main.activity.CheckUpdateActivity;
import com.evremex.health.main.activity.DeviceListActivity;
import com.evremex.health.main.activity.LaunchActivity;
import com.karumi.dexter.DexterActivity;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The launcher: permissions asked through Dexter, rows without an account, the data folder, the next screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * The two permissions the launcher puts to Dexter. setUp denies both, and answerDexter maps
     * each asked name back to one of its two answers.
     */
    private static final String[] ASKED = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    private File dataFolder;

    @Before
    public void setUp() {
        StandIns.start();
        SugarRecord.deleteAll(Feedback.class);
        SugarRecord.deleteAll(DiagnoseReport.class);
        // The folder the app should create under external storage once storage is granted.
        // Deleting it first lets the grant test see it created and the deny test see it still
        // absent.
        dataFolder = new File(Environment.getExternalStorageDirectory(), "WxHealth/data");
        FileUtils.delete(dataFolder);
        // Starting with both denied makes the launcher go through Dexter's asking screen. A
        // granted answer is recorded later, inside answerDexter.
        shadowOf(AppDriver.app()).denyPermissions(ASKED);
        // The account id the launcher should write into rows whose account id is null or empty.
        AccountPrefs.getInstance().setAccountId("acc-7");
    }

    @Test
    public void bothGrantedFillsMissingAccountIdsCreatesDataFolderAndOpensDeviceList() {
        // Rows with a null, an empty and a foreign account id. Only the null and empty ones may
        // take "acc-7"; "acc-1" must be left as it was.
        long feedbackNull = feedback(null);
        long feedbackEmpty = feedback("");
        long feedbackOther = feedback("acc-1");
        long reportNull = report(null);
        long reportOther = report("acc-1");

        answerDexter(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);

        // Waits up to 5 s for the launcher to finish its work and start the next screen; a null
        // means nothing started.
        Intent next = AppDriver.nextStarted(5000);
        assertNotNull(next);
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("from_launch", false));
        assertEquals("acc-7", SugarRecord.findById(Feedback.class, feedbackNull).getAccountId());
        assertEquals("acc-7", SugarRecord.findById(Feedback.class, feedbackEmpty).getAccountId());
        assertEquals("acc-1", SugarRecord.findById(Feedback.class, feedbackOther).getAccountId());
        assertEquals("acc-7", SugarRecord.findById(DiagnoseReport.class, reportNull).getAccountId());
        assertEquals("acc-1", SugarRecord.findById(DiagnoseReport.class, reportOther).getAccountId());
        assertTrue(dataFolder.isDirectory());
    }

    @Test
    public void bothDeniedStoresTheRevocationLeavesRowsAndGoesToTheUpdateCheck() {
        // Granted at an earlier start, since taken back.
        DevicePrefs.getInstance().setHasWriteExternalStoragePermission(true);
        // Both flags start true so the test can see the denial write them back as false.
        DevicePrefs.getInstance().setHasFineLocationPermission(true);
        long feedbackNull = feedback(null);

        answerDexter(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);

        Intent next = AppDriver.nextStarted(5000);
        assertNotNull(next);
        assertEquals(CheckUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(DevicePrefs.getInstance().hasWriteExternalStoragePermission());
        assertFalse(DevicePrefs.getInstance().hasFineLocationPermission());
        // With storage denied, rows are left alone, so the null account id is still null.
        assertEquals(null, SugarRecord.findById(Feedback.class, feedbackNull).getAccountId());
        assertFalse(dataFolder.exists());
    }

    @Test
    public void aPermissionDeniedBeforeIsNotAskedAgainAndTheAppGoesOnOnce() {
        // Storage is already held, so location is the only permission left to ask about.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Set true so the test can see the launcher record location as no longer held.
        DevicePrefs.getInstance().setHasFineLocationPermission(true);
        // Location was denied at an earlier start, so Android would show the reason first.
        shadowOf(AppDriver.app().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);

        AppDriver.open(new Intent(AppDriver.app(), LaunchActivity.class));
        // Opens the first thing the launcher started, Dexter's screen as in answerDexter, without
        // answering any request.
        AppDriver.open(AppDriver.nextStarted(2000));

        Intent next = AppDriver.nextStarted(5000);
        assertNotNull(next);
        assertEquals(CheckUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(DevicePrefs.getInstance().hasFineLocationPermission());
        // A second start within one more second would mean the launcher went on twice; none may
        // come.
        assertNull(AppDriver.nextStarted(1000));
    }

    /** Opens the launcher, then answers the permission request Dexter's screen puts to the user. */
    private void answerDexter(int storage, int location) {
        AppDriver.open(new Intent(AppDriver.app(), LaunchActivity.class));
        Intent asking = AppDriver.nextStarted(2000);
        assertNotNull(asking);
        assertEquals(DexterActivity.class.getName(), asking.getComponent().getClassName());
        Activity dexter = AppDriver.open(asking);
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        assertNotNull(request);
        // The system's permission screen, which the answer below stands for.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, AppDriver.nextStarted(0).getAction());
        // The answers follow Dexter's own order of asked names. ACCESS_FINE_LOCATION gets the
        // location answer and every other name gets the storage answer.
        String[] asked = request.requestedPermissions;
        int[] answers = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            answers[i] = asked[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) ? location : storage;
            // Each granted answer is also granted in the shadow application, so later permission
            // checks agree with the result handed to Dexter.
            if (answers[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(AppDriver.app()).grantPermissions(asked[i]);
            }
        }
        // Delivers the answers to Dexter's activity under the request code it used, as the system
        // would after its own screen.
        dexter.onRequestPermissionsResult(request.requestCode, asked, answers);
    }

    private static long feedback(String accountId) {
        Feedback feedback = new Feedback();
        feedback.setAccountId(accountId);
        // nanoTime gives each row its own record id within the run.
        feedback.setRecordID("r" + System.nanoTime());
        // save returns the new row id, which the test uses to read the row back after the launcher
        // has run.
        return feedback.save();
    }

    private static long report(String accountId) {
        DiagnoseReport report = new DiagnoseReport();
        report.setAccountId(accountId);
        report.setRecordID("r" + System.nanoTime());
        return report.save();
    }
}
