package com.evremex.health;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.device.ShadowBleAdapter;

/**
 * Starts the app as a home screen would: the stand-ins, then the launcher activity, then each screen
 * the app opens in turn, printing each one's class and visible text. Run with
 * {@code mvn -q test-compile exec:exec@start}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBleAdapter.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        StandIns.start();
        StandIns.startDevices();
        // The user allows what the launcher asks for.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = AppDriver.app().getPackageManager()
                .getLaunchIntentForPackage(AppDriver.app().getPackageName());
        for (int screen = 0; intent != null && screen < 6; screen++) {
            Activity activity = AppDriver.open(intent);
            System.out.println("== " + activity.getClass().getName());
            System.out.print(AppDriver.screenText(activity));
            intent = AppDriver.nextStarted(5000);
        }
    }
}
