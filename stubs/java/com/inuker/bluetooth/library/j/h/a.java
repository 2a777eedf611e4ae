// Stand-in for the inuker BluetoothKit library (com.inuker.bluetooth:library), which the registry does
// not serve. The app calls it under obfuscated names, which are kept here.
package com.inuker.bluetooth.library.j.h;

/** BleConnectStatusListener. */
public interface a {

    /** onConnectStatusChanged: status 16 = connected, 32 = disconnected. */
    void e(String mac, int status);
}
