/*
 * Logs messages to logcat and, when allowed, appends them to a log file named from the date at
 * class load. The debug, info and error calls find the calling class from the stack, use its
 * simple name as the tag and pass on to the Tag variants; each logcat line is prefixed with the
 * caller's file and line. Debug and info output happens only while fileLoggingEnabled is true,
 * while errorTag always writes to logcat; file output further needs logToFileEnabled.
 */
package com.evremex.health.util;

import android.util.Log;

import com.evremex.health.WxHealthApp;
import com.evremex.health.app.info.DevicePrefs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class AppLogger {

    /**
     * Gates both logcat and file output of debugTag and infoTag, while errorTag ignores it; it
     * starts false, so those calls print nothing until it is set.
     */
    public static boolean fileLoggingEnabled = false;
    public final static String logDir = WxHealthApp.getLogDirectory();
    /**
     * Computed once at class initialization: the file name keeps that moment's date for the whole
     * process, and a permission granted later does not turn file logging on.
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

    /**
     * Returns true when the directory already exists or was created; a failed mkdirs is still
     * accepted when isDirectory then holds, as when it was created by someone else in between.
     */
    public static boolean ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            try {
                if (!dir.mkdirs() && !dir.isDirectory()) {
                    return false;
                }
            } catch (Exception ex) {
                error(ex.getMessage());

                return false;
            }
        }

        return true;
    }

    // prefixes the message with the file name and line number of the first frame outside this class
    private static String formatMessage(String message) {
        // The reported frame is the first one outside this class, whatever the call depth.
        StackTraceElement trace = callerFrame();
        String className = trace.getClassName();
        // 46 is the char code of '.', so this strips the package; an inner class keeps its $
        // suffix here, for example com.x.Foo$1 gives Foo$1.java.
        String simpleName = className.substring(className.lastIndexOf(46) + 1);

        String fileName = simpleName + ".java";

        int line = trace.getLineNumber();
        // getLineNumber is negative when the line is unknown or the frame is native, so 0 is shown
        // instead.
        if (line < 0) {
            line = 0;
        }

        return "(" + fileName + ":" + line + ") " + message;
    }

    // first stack frame outside this class, or the outermost frame if there is none
    private static StackTraceElement callerFrame() {
        // Frames of the stack walk itself come before any AppLogger frame, so the loop first waits
        // for an AppLogger frame and then returns the next frame of another class, skipping nested
        // logger calls whatever their depth.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        boolean inLogger = false;
        for (StackTraceElement element : stack) {
            if (element.getClassName().equals(AppLogger.class.getName())) {
                inLogger = true;
            } else if (inLogger) {
                return element;
            }
        }
        // Reached only when no other class's frame follows the logger's frames; the outermost
        // frame is returned instead.
        return stack[stack.length - 1];
    }

    // simple class name of the first frame outside this class, without an inner-class suffix
    private static String getCallerClassName() {
        // The frame is found the same way as in formatMessage.
        String className = callerFrame().getClassName();
        String simpleName = className.substring(className.lastIndexOf(".") + 1);

        // Cuts at the first $, for example MainActivity$1 becomes MainActivity, so inner and
        // anonymous classes log under their outer class's tag.
        int idx = simpleName.indexOf("$");
        return idx != -1 ? simpleName.substring(0, idx) : simpleName;
    }

    private static void writeToFile(String level, String tag, String message) {
        if (!AppLogger.ensureDirectory(AppLogger.logDir)) {
            return;
        }

        // Each entry is a CRLF, the timestamp, a line with the level letter and tag, then the raw
        // message without the file:line prefix that logcat gets.
        String log = "\r\n"
                + DateFormatter.formatDateTime(new Date()) + "\r\n"
                + level + "    " + tag + "\r\n"
                + message;

        File logFile = new File(logDir, logFileName);
        // Opened in append mode and closed after each entry; an IOException is only printed, not
        // passed to the caller.
        try (FileWriter fileWriter = new FileWriter(logFile, true);
             BufferedWriter buffWriter = new BufferedWriter(fileWriter)) {
            buffWriter.write(log);
            buffWriter.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
