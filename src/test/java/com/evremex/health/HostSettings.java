package com.evremex.health;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

import java.util.Locale;
import java.util.Random;

/**
 * The host's secure settings: Robolectric's, plus the ANDROID_ID every real device has (a 64-bit
 * number in hex, made once per run), which the app takes as its device id.
 */
@Implements(Settings.Secure.class)
public class HostSettings extends ShadowSettings.ShadowSecure {

    private static final String ANDROID_ID =
            String.format(Locale.US, "%016x", new Random().nextLong());

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        String value = ShadowSettings.ShadowSecure.getString(resolver, name);
        return value == null && Settings.Secure.ANDROID_ID.equals(name) ? ANDROID_ID : value;
    }

    @Implementation
    protected static String getStringForUser(ContentResolver resolver, String name, int userHandle) {
        String value = ShadowSettings.ShadowSecure.getStringForUser(resolver, name, userHandle);
        return value == null && Settings.Secure.ANDROID_ID.equals(name) ? ANDROID_ID : value;
    }
}
