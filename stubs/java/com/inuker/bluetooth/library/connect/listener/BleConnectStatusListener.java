// Stand-in for the inuker BluetoothKit library (com.inuker.bluetooth:library), which the registry does
// not serve.
package com.inuker.bluetooth.library.connect.listener;

/** Hears a device's connect status. */
public interface BleConnectStatusListener {

    /** Status 16 = connected, 32 = disconnected. */
    void onConnectStatusChanged(String mac, int status);
}
