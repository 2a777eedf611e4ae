// Stand-in for the inuker BluetoothKit library (com.inuker.bluetooth:library), which the registry does
// not serve. The app calls it under obfuscated names, which are kept here.
package com.inuker.bluetooth.library.k;

import android.util.Log;

/** BluetoothLog. */
public class a {

    private static final String TAG = "miio-bluetooth";

    /** Debug log line. */
    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
