// Stand-in for the inuker BluetoothKit library (com.inuker.bluetooth:library), which the registry does
// not serve.
package com.inuker.bluetooth.library.utils;

import android.util.Log;

/** The library's log, under its tag. */
public class BluetoothLog {

    private static final String TAG = "miio-bluetooth";

    /** Debug log line. */
    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
