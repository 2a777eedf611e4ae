// Stand-in for the inuker BluetoothKit library (com.inuker.bluetooth:library), which the registry does
// not serve.
package com.inuker.bluetooth.library.connect.listener;

/** Hears Bluetooth turn on or off. */
public interface BluetoothStateListener {

    /** Whether Bluetooth is now on. */
    void onBluetoothStateChanged(boolean openOrClosed);
}
