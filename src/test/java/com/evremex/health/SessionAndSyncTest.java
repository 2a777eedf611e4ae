/*
 * Checks two start-up behaviours under Robolectric. A screen opened with an account name but no
 * session cookie asks the user to sign in again, and a fresh launch resets records left mid-sync.
 * clearState runs before each test and empties the account prefs and the User and Record tables,
 * so neither test sees the other's rows. The record and statusOf helpers save a Record and then
 * read its stored status back.
 */
package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.core.SyncStatus;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.activity.AccountSignInActivity;
import com.evremex.health.main.activity.SettingsActivity;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SessionAndSyncTest {

    @Before
    public void clearState() {
        StandIns.start();
        AccountPrefs.clear();
        SugarRecord.deleteAll(User.class);
        SugarRecord.deleteAll(Record.class);
    }

    @Test
    public void screenWithoutSessionAsksToSignInAgainAndClearsTheAccount() {
        // Only the account name is set and no session cookie is stored, so the settings screen
        // treats the session as expired.
        AccountPrefs.getInstance().setAccountName("alice");
        // A saved User lets the last assertion prove that confirming the dialog deletes local
        // users.
        new User().save();

        AppDriver.open(new Intent(AppDriver.app(), SettingsActivity.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(AppDriver.app().getString(R.string.login_expire),
                ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());
        assertEquals(AppDriver.app().getString(R.string.please_back_to_login),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.findViewById(android.R.id.button1).performClick();
        Intent next = AppDriver.nextStarted(1000);
        assertEquals(AccountSignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("", AccountPrefs.getInstance().getAccountName());
        assertEquals(0, SugarRecord.count(User.class));
    }

    @Test
    public void launchTurnsSyncingRecordsBackToNotSyncedAndSkipsEmptyIds() {
        // A device's ANDROID_ID, which Record ids (and so every Record Sugar loads) are built from.
        Settings.Secure.putString(AppDriver.app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Three cases: a non-empty id still SYNCING, a SYNCED one, and an empty id still SYNCING.
        // Only the first is expected to change.
        Record syncing = record("rcd0000000001", SyncStatus.SYNCING);
        Record synced = record("rcd0000000002", SyncStatus.SYNCED);
        Record emptyId = record("", SyncStatus.SYNCING);

        // The next launch.
        AppDriver.app().onCreate();

        assertEquals(SyncStatus.NOT_SYNCED_YET.getValue(), statusOf(syncing));
        assertEquals(SyncStatus.SYNCED.getValue(), statusOf(synced));
        assertEquals(SyncStatus.SYNCING.getValue(), statusOf(emptyId));
    }

    private static Record record(String recordId, SyncStatus status) {
        Record record = new Record(recordId);
        record.setSyncStatus(status.getValue());
        record.save();
        return record;
    }

    /**
     * Reloads the row by its Sugar id instead of using the in-memory object, so the value is what
     * onCreate wrote to the database.
     */
    private static int statusOf(Record record) {
        return SugarRecord.findById(Record.class, record.getId()).getSyncStatus();
    }
}
