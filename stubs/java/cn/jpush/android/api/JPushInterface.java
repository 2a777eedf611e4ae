// Stand-in for JPushInterface of the JPush SDK (cn.jiguang.sdk:jpush), which the registry does not
// serve. There is no push service here: init only gives the app its registration id the way the real
// service does, through the registration broadcast.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class JPushInterface {

    private static final String TAG = "JPushInterface";
    private static final String PREFS = "cn.jpush.android.registration";
    private static final String KEY_ID = "registration_id";

    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Sends "cn.jpush.android.intent.REGISTRATION" to the app (package-targeted, category = the
     * app's package) with the registration id in "cn.jpush.android.REGISTRATION_ID". The id is made
     * once from the device's ANDROID_ID (a random one without it) and kept in the app's preferences.
     */
    public static void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String packageName = app.getPackageName();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(KEY_ID, null);
        if (TextUtils.isEmpty(registrationId)) {
            String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            UUID uuid = TextUtils.isEmpty(androidId)
                    ? UUID.randomUUID()
                    : UUID.nameUUIDFromBytes((packageName + ":" + androidId).getBytes(StandardCharsets.UTF_8));
            registrationId = uuid.toString().replace("-", "").substring(0, 19);
            prefs.edit().putString(KEY_ID, registrationId).apply();
        }
        if (debugMode) {
            Log.d(TAG, "init: registration id = " + registrationId);
        }

        Intent intent = new Intent("cn.jpush.android.intent.REGISTRATION");
        intent.setPackage(packageName);
        intent.addCategory(packageName);
        intent.putExtra("cn.jpush.android.REGISTRATION_ID", registrationId);
        app.sendBroadcast(intent);
    }
}
