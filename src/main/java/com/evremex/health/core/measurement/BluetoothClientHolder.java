/*
 * Lazily builds a single BluetoothClient bound to the application context and hands the same one
 * to every caller.
 */
package com.evremex.health.core.measurement;

import com.inuker.bluetooth.library.BluetoothClient;
import com.evremex.health.WxHealthApp;

public class BluetoothClientHolder {

    /**
     * volatile lets the double-checked lock publish a fully built client; the inner null check
     * stops two threads from each creating one.
     */
    private static volatile BluetoothClient client;

    public static BluetoothClient getClient() {
        if (client == null) {
            synchronized (BluetoothClientHolder.class) {
                if (client == null) {
                    client = new BluetoothClient(WxHealthApp.getAppContext());
                }
            }
        }

        return client;
    }
}
