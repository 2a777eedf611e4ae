/*
 * Compresses one source path into a target path on whichever thread runs it. The outcome is
 * reported only through logs: success at debug level, and a false return or an IOException as
 * errors. run therefore never throws the IOException, and callers receive no result.
 */
package com.evremex.health.core.algorithm;

import android.util.Log;

import com.blankj.utilcode.util.ZipUtils;
import com.evremex.health.util.AppLogger;

import java.io.IOException;

public class ZipRunnable implements Runnable {
    private String sourcePath;
    private String targetPath;

    public ZipRunnable(String sourcePath, String targetPath) {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
    }

    @Override
    public void run() {
        try {
            if (ZipUtils.zipFile(this.sourcePath, this.targetPath)) {
                Log.d("ZipRunnable", "run: zip success for " + this.sourcePath + " -> " + this.targetPath);
            } else {
                AppLogger.errorTag("ZipRunnable", "zip failed for: " + this.sourcePath);
            }
        } catch (IOException e) {
            AppLogger.errorTag("ZipRunnable", "zip failed for: " + this.sourcePath);
            AppLogger.errorTag("ZipRunnable", Log.getStackTraceString(e));
        }
    }
}
