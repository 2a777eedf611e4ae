// Stand-in for the inuker BluetoothKit library (com.inuker.bluetooth:library), which the registry does
// not serve. The app calls it under obfuscated names, which are kept here.
package com.inuker.bluetooth.library.j.h;

/** BluetoothStateListener. */
public interface b {

    /** onBluetoothStateChanged: whether Bluetooth is now on. */
    void e(boolean openOrClosed);
}
