/*
 * Remembers the current user's ID, name, gender code and collect position in the default shared
 * preferences through a lazily created singleton. After clear, the current-user ID reads as an
 * empty string, which CurrentUserLookup then uses in its query.
 */
package com.evremex.health.app.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evremex.health.WxHealthApp;
import com.evremex.health.core.CollectPosition;
import com.evremex.health.core.Gender;

public class CurrentUserPrefs {

    private static CurrentUserPrefs instance;

    private SharedPreferences preferences;

    private CurrentUserPrefs(Context context) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static CurrentUserPrefs getInstance() {

        // Needs WxHealthApp.getAppContext to be set already, as with AccountPrefs.
        if (instance == null) {
            instance = new CurrentUserPrefs(WxHealthApp.getAppContext());
        }
        return instance;
    }

    public static void clear() {
        CurrentUserPrefs currentUserPrefs = getInstance();
        currentUserPrefs.setCurrentUserId("");
        currentUserPrefs.setCurrentUserName("");
        currentUserPrefs.setCurrentUserGender(Gender.NOT_CLEAR.getCode());
        // CollectPosition.P's value is also the default in getCollectPosition, so a cleared
        // position reads the same as one never set.
        currentUserPrefs.setCollectPosition(CollectPosition.P.getValue());
    }

    public String getCurrentUserId() {
        return preferences.getString("current_user_id", "");
    }

    public void setCurrentUserId(String currentUserId) {
        preferences.edit().putString("current_user_id", currentUserId).apply();
    }

    public String getCollectPosition() {
        return preferences.getString(
                "current_user_collect_position",
                CollectPosition.P.getValue());
    }

    public void setCollectPosition(String collectPosition) {
        preferences.edit()
                .putString("current_user_collect_position", collectPosition)
                .apply();
    }

    public String getCurrentUserName() {
        return preferences.getString("current_user_name", "");
    }

    public void setCurrentUserName(String currentUserName) {
        preferences.edit().putString("current_user_name", currentUserName).apply();
    }

    public void setCurrentUserGender(int currentUserGender) {
        preferences.edit().putInt("current_user_gender", currentUserGender).apply();
    }
}
