package com.evremex.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.core.Gender;
import com.evremex.health.core.JsonSerializers;
import com.evremex.health.data.bean.MedicalImage;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.activity.UserListActivity;
import com.evremex.health.server.ApiService;
import com.evremex.health.server.HttpResponse;
import com.evremex.health.server.RetrofitClient;
import com.evremex.health.server.api.UserService;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Random;

import stubs.server.WxServer;

/** Issue 7: the user list, adding and editing a user, and a user's medical-history photos. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {

    private WxServer server;
    private String accountId;

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = StandIns.start();
        AccountPrefs.clear();
        CurrentUserPrefs.clear();
        SugarRecord.deleteAll(User.class);
        SugarRecord.deleteAll(MedicalImage.class);
        accountId = signIn();
    }

    /** Registers and activates an account on the server stand-in and signs in as sign-in does: cookie and account id in AccountPrefs. */
    private String signIn() {
        ApiService api = RetrofitClient.getInstance().create(ApiService.class);
        Random random = new Random();
        String phone = "139" + String.format("%08d", random.nextInt(100_000_000));
        String name = "acc" + random.nextInt(1_000_000);
        assertEquals(10000, api.registerByPhone(1, name, phone, "secret1").blockingGet().getResultCode());
        assertEquals(10000, api.registerVerifyPhone(phone, server.lastCode(phone)).blockingGet().getResultCode());
        HttpResponse<JsonObject> login = api.loginByPhone("token", 1, phone, "secret1").blockingGet();
        String id = login.getData().getAsJsonObject("account").get("account_id").getAsString();
        AccountPrefs.getInstance().setAccountId(id);
        AccountPrefs.getInstance().setAccountName(name);
        return id;
    }

    /** A user of the account on the server and in the local database, as sign-in leaves it. */
    private User storedUser(String id, String name, int gender, int age) {
        User user = new User();
        user.setUserId(id);
        user.setUserName(name);
        user.setGender(gender);
        user.setAge(age);
        user.setDataFolder("/sdcard/WxHealth/data/" + name + "_/");
        UserService users = RetrofitClient.getInstance().create(UserService.class);
        assertEquals(10000, users.addUser(JsonSerializers.gsonWithDates.toJson(user)).blockingFirst().getResultCode());
        user.save();
        return user;
    }

    private static View row(Activity activity, int position) {
        AppDriver.screenText(activity);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static List<User> localUsers(String name) {
        return SugarRecord.find(User.class, "user_name = ?", name);
    }

    @Test
    public void userListShowsTheAccountsUsersPicksTheCurrentOneAndDeletesOnTheServerThenLocally() {
        storedUser("u-ann", "Ann", Gender.FEMALE.getCode(), 35);
        storedUser("u-bob", "Bob", Gender.MALE.getCode(), 62);
        CurrentUserPrefs.getInstance().setCurrentUserId("u-ann");

        Activity list = AppDriver.open(new Intent(AppDriver.app(), UserListActivity.class));
        AppDriver.idle(200);
        String text = AppDriver.screenText(list);
        assertTrue(text, text.contains("Ann") && text.contains("Bob"));

        // newest first: Bob is row 0; make him current
        row(list, 0).findViewById(R.id.btn_set_current).performClick();
        AppDriver.idle(100);
        assertEquals("u-bob", CurrentUserPrefs.getInstance().getCurrentUserId());
        assertEquals("Bob", CurrentUserPrefs.getInstance().getCurrentUserName());
        assertTrue(localUsers("Bob").get(0).isCurrentUser());
        assertFalse(localUsers("Ann").get(0).isCurrentUser());

        // delete Bob (the current user): asked first, then removed on the server and locally; Ann becomes current
        row(list, 0).findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        for (int i = 0; i < 100 && !localUsers("Bob").isEmpty(); i++) {
            AppDriver.idle(50);
        }
        assertTrue(localUsers("Bob").isEmpty());
        assertEquals(1, server.users(accountId).size());
        assertEquals("Ann", server.users(accountId).get(0).get("user_name").getAsString());
        assertEquals("u-ann", CurrentUserPrefs.getInstance().getCurrentUserId());
        text = AppDriver.screenText(list);
        assertFalse(text, text.contains("Bob"));
        assertNotNull(row(list, 0));
    }
}
