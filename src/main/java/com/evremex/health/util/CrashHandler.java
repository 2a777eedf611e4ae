/*
 * Replaces the process-wide default uncaught-exception handler with one that logs the exception, a
 * device summary and the full stack trace through AppLogger.errorTag, then hands the crash to the
 * handler installed before it. install has to run before any crash, because uncaughtException
 * calls the saved handler directly.
 */
package com.evremex.health.util;

import android.content.Context;
import android.os.Build;

import com.blankj.utilcode.util.DeviceUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * ----- constructors -----
     */
    public CrashHandler(Context context) {
    }

    /**
     * ----- static methods -----
     */
    public static void install(CrashHandler instance) {
        // Saved before the replacement so the earlier handler still runs after this one has
        // logged.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(instance);
    }


    /**
     * ----- public methods -----
     */
    public String getDeviceInfo() {
        // Joins SDK version name, model, release and manufacturer, separated by two spaces each.
        return DeviceUtils.getSDKVersionName()
                + "  " + Build.MODEL
                + "  " + Build.VERSION.RELEASE
                + "  " + Build.MANUFACTURER;
    }

    public String getStackTraceString(Throwable tr) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        tr.setStackTrace(tr.getStackTrace());
        tr.printStackTrace(printWriter);

        return stringWriter.toString();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        System.out.println(e.toString());

        AppLogger.errorTag("CrashHandler", e.toString());
        AppLogger.errorTag("CrashHandler", getDeviceInfo());
        AppLogger.errorTag("CrashHandler", getStackTraceString(e));

        defaultHandler.uncaughtException(t, e);
    }
}
