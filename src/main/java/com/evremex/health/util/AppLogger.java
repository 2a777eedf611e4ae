package com.evremex.health.util;

import android.util.Log;

import com.evremex.health.WxHealthApp;
import com.evremex.health.app.info.DevicePrefs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Static logger that writes to logcat and, when storage permission was granted, appends to a file
 * named by date.
 */
public class AppLogger {

    /**
     * Turns debug and info off completely, logcat output included. Error output ignores this flag.
     */
    public static boolean fileLoggingEnabled = false;
    public final static String logDir = WxHealthApp.getLogDirectory();
    /**
     * This and the flag below are computed once, at class load. The file name keeps the date of
     * first use, and a permission granted later has no effect until the process restarts.
     */
    public final static String logFileName = "WxHealth-" + DateFormatter.formatDate(new Date()) + ".log";
    public final static boolean logToFileEnabled = DevicePrefs.getInstance().hasWriteExternalStoragePermission();

    public static void debug(String message) {
        String className = getCallerClassName();
        debugTag(className, message);
    }

    public static void debugTag(String tag, String message) {
        if (fileLoggingEnabled) {
            Log.d(tag, formatMessage(message));

            if (logToFileEnabled) {
                writeToFile("d", tag, message);
            }
        }
    }

    public static void error(String message) {
        String className = getCallerClassName();
        errorTag(className, message);
    }

    /**
     * Always writes to logcat, whatever fileLoggingEnabled says.
     */
    public static void errorTag(String tag, String message) {
        Log.e(tag, formatMessage(message));
        if (logToFileEnabled) {
            writeToFile("e", tag, message);
        }
    }

    public static void info(String message) {
        String className = getCallerClassName();
        infoTag(className, message);
    }

    public static void infoTag(String tag, String message) {
        if (fileLoggingEnabled) {
            Log.i(tag, formatMessage(message));

            if (logToFileEnabled) {
                writeToFile("i", tag, message);
            }
        }
    }

    public static boolean ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            try {
                dir.mkdirs();
            } catch (Exception ex) {
                error(ex.getMessage());

                return false;
            }
        }

        return true;
    }

    // prefixes the message with the file name and line number of a fixed stack frame
    private static String formatMessage(String message) {
        // Index 5 depends on the exact call depth from the public method. Adding or removing a
        // wrapper method shifts which frame is reported.
        StackTraceElement trace = Thread.currentThread().getStackTrace()[5];
        String className = trace.getClassName();
        // 46 is the char code of '.', so this keeps the text after the last dot.
        String simpleName = className.substring(className.lastIndexOf(46) + 1);

        String fileName = simpleName + ".java";

        int line = trace.getLineNumber();
        // Unknown line numbers are negative and print as 0.
        if (line < 0) {
            line = 0;
        }

        return "(" + fileName + ":" + line + ") " + message;
    }

    // simple class name of a fixed stack frame, without an inner-class suffix
    private static String getCallerClassName() {
        // Index 2 is tied to the current call chain, just like the frame index in formatMessage.
        String className = Thread.currentThread().getStackTrace()[2].getClassName();
        String simpleName = className.substring(className.lastIndexOf(".") + 1);

        int idx = simpleName.indexOf("$");
        return idx != -1 ? simpleName.substring(0, idx) : simpleName;
    }

    private static void writeToFile(String level, String tag, String message) {
        if (!AppLogger.ensureDirectory(AppLogger.logDir)) {
            return;
        }

        // Each entry is a blank line, a timestamp, the level and tag, and then the message.
        String log = "\r\n"
                + DateFormatter.formatDateTime(new Date()) + "\r\n"
                + level + "    " + tag + "\r\n"
                + message;

        File logFile = new File(logDir, logFileName);
        try {
            // The file is opened in append mode and closed for each entry, so nothing stays
            // buffered between calls.
            FileWriter fileWriter = new FileWriter(logFile, true);
            BufferedWriter buffWriter = new BufferedWriter(fileWriter);
            buffWriter.write(log);
            buffWriter.newLine();
            buffWriter.close();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
