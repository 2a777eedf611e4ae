package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.core.Gender;
import com.evremex.health.core.JsonSerializers;
import com.evremex.health.data.bean.MedicalImage;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.activity.MedicalHistoryActivity;
import com.evremex.health.main.activity.UserAddActivity;
import com.evremex.health.main.activity.UserListActivity;
import com.evremex.health.main.fragment.ImagePreviewFragment;
import com.evremex.health.server.RetrofitClient;
import com.evremex.health.server.api.UserService;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import stubs.server.WxServer;

/** The user list, adding and editing a user, and a user's medical-history photos. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {

    /**
     * Tests read it directly to check what reached the server for this account.
     */
    private WxServer server;
    /**
     * Set by each setUp; a new random account per test keeps the server's user lists apart.
     */
    private String accountId;

    @Before
    public void setUp() {
        server = StandIns.start();
        AccountPrefs.clear();
        CurrentUserPrefs.clear();
        SugarRecord.deleteAll(User.class);
        SugarRecord.deleteAll(MedicalImage.class);
        accountId = StandIns.signIn();
    }

    /** Drops the prefs singletons, which keep this test's app's preferences, so the next test's app builds its own. */
    @After
    public void forgetPrefs() throws Exception {
        AppDriver.forgetPrefs();
    }

    /** A user of the account on the server and in the local database, as sign-in leaves it. */
    private User storedUser(String id, String name, int gender, int age) {
        User user = new User();
        // The id joins the account id and the given suffix, e.g. accountId + "u-ann", which tests
        // later compare with the current-user prefs.
        user.setUserId(accountId + id);
        user.setUserName(name);
        user.setGender(gender);
        user.setAge(age);
        // Folder pattern /sdcard/WxHealth/data/<name>_/. The photo test replaces it with a path
        // under Robolectric's external storage.
        user.setDataFolder("/sdcard/WxHealth/data/" + name + "_/");
        UserService users = RetrofitClient.getInstance().create(UserService.class);
        // The server copy is added first and must answer code 10000 before the local save happens.
        assertEquals(10000, users.addUser(JsonSerializers.gsonWithDates.toJson(user)).blockingFirst().getResultCode());
        user.save();
        return user;
    }

    private static View row(Activity activity, int position) {
        // The screen text is read first, then the row. The layout manager gives null for a
        // position with no laid-out view, which the delete test's final assertNotNull relies on.
        AppDriver.screenText(activity);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static List<User> localUsers(String name) {
        // Exact match on the user_name column; an empty list means no such local user.
        return SugarRecord.find(User.class, "user_name = ?", name);
    }

    @Test
    public void userListShowsTheAccountsUsersPicksTheCurrentOneAndDeletesOnTheServerThenLocally() {
        storedUser("u-ann", "Ann", Gender.FEMALE.getCode(), 35);
        storedUser("u-bob", "Bob", Gender.MALE.getCode(), 62);
        // Ann starts as current, so choosing Bob below has to move the current flag away from her.
        CurrentUserPrefs.getInstance().setCurrentUserId(accountId + "u-ann");

        Activity list = AppDriver.open(new Intent(AppDriver.app(), UserListActivity.class));
        // Runs the looper for 200 ms so both rows are present before the text is read.
        AppDriver.idle(200);
        String text = AppDriver.screenText(list);
        assertTrue(text, text.contains("Ann") && text.contains("Bob"));

        // newest first: Bob is row 0; make him current
        row(list, 0).findViewById(R.id.btn_set_current).performClick();
        AppDriver.idle(100);
        // Choosing a user updates the prefs id and name and the isCurrentUser flag of both local
        // rows.
        assertEquals(accountId + "u-bob", CurrentUserPrefs.getInstance().getCurrentUserId());
        assertEquals("Bob", CurrentUserPrefs.getInstance().getCurrentUserName());
        assertTrue(localUsers("Bob").get(0).isCurrentUser());
        assertFalse(localUsers("Ann").get(0).isCurrentUser());

        // delete Bob (the current user): asked first, then removed on the server and locally; Ann becomes current
        row(list, 0).findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Polls up to 100 times 50 ms, 5 seconds in all, because Bob's local row may disappear
        // only after the looper has run.
        for (int i = 0; i < 100 && !localUsers("Bob").isEmpty(); i++) {
            AppDriver.idle(50);
        }
        assertTrue(localUsers("Bob").isEmpty());
        // The server keeps only Ann, and she becomes current because Bob was deleted while
        // current.
        assertEquals(1, server.users(accountId).size());
        assertEquals("Ann", server.users(accountId).get(0).get("user_name").getAsString());
        assertEquals(accountId + "u-ann", CurrentUserPrefs.getInstance().getCurrentUserId());
        text = AppDriver.screenText(list);
        assertFalse(text, text.contains("Bob"));
        // Ann now fills row 0, so a view exists at that position.
        assertNotNull(row(list, 0));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the field that opens a material-dialogs picker and picks the item at that position. */
    private static void pick(Activity activity, int fieldId, int item) {
        activity.findViewById(fieldId).performClick();
        // Clicks the item in the latest AlertDialog through its Robolectric shadow, then runs the
        // looper.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppDriver.idle(50);
    }

    private static String saveAndReadToast(Activity activity) {
        // Reset first, so a toast from an earlier save is not read as this one's.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_user_save).performClick();
        AppDriver.idle(100);
        Toast toast = ShadowToast.getLatestToast();
        // A toast with a custom view has its text read from android.R.id.message inside it, a
        // plain toast's text comes from ShadowToast, and no toast gives null.
        return toast == null ? null : toast.getView() == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    private static void waitUntilFinishing(Activity activity) {
        // Polls at most 100 times 50 ms, 5 seconds in all. Callers then assert isFinishing, so a
        // save that never completes fails there.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            AppDriver.idle(50);
        }
    }

    @Test
    public void addingAUserChecksTheFieldsSavesOnTheServerThenLocallyAndEditingUpdatesTheSameUser() {
        Activity add = AppDriver.open(new Intent(AppDriver.app(), UserAddActivity.class));
        // Each failed save shows a toast for the first unmet rule, in this order: empty name, name
        // with an underscore, empty age, height, weight.
        assertEquals(add.getString(R.string.promt_name_not_empty), saveAndReadToast(add));
        type(add, R.id.et_user_name, "Carol_");
        // Carol_ is refused; the stored data folder joins name, gender and age with underscores.
        assertEquals(add.getString(R.string.promot_user_name), saveAndReadToast(add));
        type(add, R.id.et_user_name, "Carol");
        assertEquals(add.getString(R.string.promt_age_not_empty), saveAndReadToast(add));

        String[] ages = add.getResources().getStringArray(R.array.age_ranges);
        pick(add, R.id.et_user_age, 3);
        // Picking item 3 fills the age field with the fourth age_ranges entry, which the server
        // later holds as age 30.
        assertEquals(ages[3], ((EditText) add.findViewById(R.id.et_user_age)).getText().toString());
        pick(add, R.id.et_user_profession, 1);
        pick(add, R.id.et_user_exercise_habit, 2);
        // A height of 99 is refused and 170 accepted; a weight of 201 is refused and 60 accepted.
        type(add, R.id.et_user_height, "99");
        assertEquals(add.getString(R.string.prompt_height), saveAndReadToast(add));
        type(add, R.id.et_user_height, "170");
        type(add, R.id.et_user_weight, "201");
        assertEquals(add.getString(R.string.prompt_weight), saveAndReadToast(add));
        type(add, R.id.et_user_weight, "60");
        add.findViewById(R.id.radio_female).performClick();
        type(add, R.id.et_user_medical_history, "asthma");
        add.findViewById(R.id.btn_user_save).performClick();
        // This save passes every check, so the form is expected to finish.
        waitUntilFinishing(add);
        assertTrue(add.isFinishing());

        JsonObject onServer = server.users(accountId).get(0);
        assertEquals("Carol", onServer.get("user_name").getAsString());
        assertEquals(30, onServer.get("age").getAsInt());
        assertEquals(Gender.FEMALE.getCode(), onServer.get("gender").getAsInt());
        assertEquals("asthma", onServer.get("medical_history").getAsString());
        User local = localUsers("Carol").get(0);
        // The local user carries the id the server stored, which the edit below uses to address
        // the same user.
        assertEquals(onServer.get("user_id").getAsString(), local.getUserId());
        assertEquals(add.getResources().getStringArray(R.array.professions)[1], local.getProfession());
        assertEquals(add.getResources().getStringArray(R.array.exercise_habits)[2], local.getExerciseHabit());
        assertEquals(170, local.getHeight());
        // A newly added user becomes the current one, both in its row and in the prefs.
        assertTrue(local.isCurrentUser());
        assertEquals(local.getUserId(), CurrentUserPrefs.getInstance().getCurrentUserId());
        // The folder name joins the name, the female string and the age range with underscores,
        // e.g. Carol_<female>_<ages[3]>/.
        assertTrue(local.getDataFolder(), local.getDataFolder().endsWith("/WxHealth/data/Carol_"
                + add.getString(R.string.female) + "_" + ages[3] + "/"));

        // editing: the form shows the user; the change goes to the same user on the server and locally
        Activity edit = AppDriver.open(new Intent(AppDriver.app(), UserAddActivity.class)
                .putExtra("user_id", local.getUserId()));
        // Opened with the user_id extra, the form is filled from the stored user: weight 60 and
        // the picked age range.
        assertEquals("60", ((EditText) edit.findViewById(R.id.et_user_weight)).getText().toString());
        assertEquals(ages[3], ((EditText) edit.findViewById(R.id.et_user_age)).getText().toString());
        type(edit, R.id.et_user_weight, "58");
        edit.findViewById(R.id.btn_user_save).performClick();
        waitUntilFinishing(edit);
        assertTrue(edit.isFinishing());
        // Still one user on the server and one local row, so editing updates the user rather than
        // adding one.
        assertEquals(1, server.users(accountId).size());
        assertEquals(58, server.users(accountId).get(0).get("weight").getAsInt());
        assertEquals(1, SugarRecord.count(User.class));
        assertEquals(58, localUsers("Carol").get(0).getWeight());
    }

    @Test
    public void backOnTheUserFormAsksBeforeLeaving() {
        Activity add = AppDriver.open(new Intent(AppDriver.app(), UserAddActivity.class));
        type(add, R.id.et_user_name, "Dan");
        // Back shows the exit prompt instead of finishing.
        add.onBackPressed();
        assertTrue(AppDriver.screenText(add).contains(add.getString(R.string.user_edit_exit_message)));
        // button2, the negative button, keeps the form open; button1 on the second prompt leaves
        // it.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        assertFalse(add.isFinishing());
        add.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(add.isFinishing());
        // Leaving through the prompt saves nothing locally.
        assertEquals(0, SugarRecord.count(User.class));
    }

    @Test
    public void aPhotoTakenForAUsersMedicalHistoryIsStoredShownAndPreviewedAndPullingDownClosesThePreview()
            throws Exception {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        User ann = storedUser("u-ann", "Ann", Gender.FEMALE.getCode(), 35);
        // The data folder is moved under Robolectric's external storage directory so the photo
        // file can be written and later found there.
        ann.setDataFolder(Environment.getExternalStorageDirectory().getPath() + "/WxHealth/data/Ann_/");
        ann.save();
        Activity list = AppDriver.open(new Intent(AppDriver.app(), UserListActivity.class));
        AppDriver.idle(100);
        row(list, 0).findViewById(R.id.btn_medical_history).performClick();
        // Built through an ActivityController rather than AppDriver.open, so the test can pause,
        // stop, restart and resume it around the camera.
        ActivityController<MedicalHistoryActivity> screen =
                Robolectric.buildActivity(MedicalHistoryActivity.class, AppDriver.nextStarted(1000)).setup();
        Activity history = screen.get();
        // The screen may start a permission request; if it did, that screen is opened so the flow
        // can go on.
        Intent permissions = AppDriver.nextStarted(1000);
        if (permissions != null) {
            AppDriver.open(permissions);
        }
        RecyclerView grid = history.findViewById(R.id.rv_medical_history);
        // Ann has no images yet.
        assertEquals(0, grid.getAdapter().getItemCount());

        // the camera writes the photo where the app asked and answers OK
        history.findViewById(R.id.take_photo).performClick();
        // Pausing and stopping the activity matches the app going to the background while the
        // camera runs.
        screen.pause().stop();
        Intent camera = shadowOf(history).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // the provider's "external" root is the external storage directory
        File target = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
        // An output path /external/a/b.jpg thus becomes a/b.jpg under external storage, and the
        // JPEG is written there.
        try (OutputStream out = new FileOutputStream(target)) {
            // Writes the 40 by 30 bitmap as JPEG at quality 90, which gives the file the non-zero
            // length checked below.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The OK result is delivered before restart and resume, in the order of a return from the
        // camera.
        shadowOf(history).receiveResult(camera, Activity.RESULT_OK, null);
        screen.restart().resume();
        AppDriver.idle(200);

        // Exactly one MedicalImage row is stored; it belongs to Ann and points to a non-empty file
        // inside her data folder.
        List<MedicalImage> images = SugarRecord.listAll(MedicalImage.class);
        assertEquals(1, images.size());
        assertEquals(ann.getUserId(), images.get(0).getUserId());
        assertTrue(new File(images.get(0).getPath()).length() > 0);
        assertTrue(images.get(0).getPath().startsWith(ann.getDataFolder()));
        AppDriver.screenText(history);
        assertEquals(1, grid.getAdapter().getItemCount());

        // tapping it opens the preview with one page per image; pulling down closes it
        grid.getLayoutManager().findViewByPosition(0).findViewById(R.id.image_view_medical).performClick();
        // The thumbnail tap starts the preview screen, which is opened here from that intent.
        Activity preview = AppDriver.open(AppDriver.nextStarted(1000));
        ViewPager pager = preview.findViewById(R.id.image_preview_pager);
        assertEquals(1, pager.getAdapter().getCount());
        // The empty-state view image_none stays hidden when there is an image.
        assertEquals(View.GONE, preview.findViewById(R.id.image_none).getVisibility());
        ImagePreviewFragment page = (ImagePreviewFragment) ((FragmentActivity) preview)
                .getSupportFragmentManager().getFragments().get(0);
        assertNotNull(page.getTouchImageView());
        AppDriver.screenText(preview);
        View pull = preview.findViewById(R.id.pull_back_layout);
        // One gesture at x 500: down at y 100, moves to 200 and then 1000, and up, a 900-pixel
        // downward pull within 60 ms that finishes the preview.
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 100, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 500, 200, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 500, 1000, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 500, 1000, 0));
        assertTrue(preview.isFinishing());
    }
}
