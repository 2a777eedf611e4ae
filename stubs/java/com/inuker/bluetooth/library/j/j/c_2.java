// Stand-in for the inuker BluetoothKit library (com.inuker.bluetooth:library), which the registry does
// not serve. The app calls it under obfuscated names, which are kept here.
package com.inuker.bluetooth.library.j.j;

import java.util.UUID;

/** BleNotifyResponse. */
public interface c_2 {

    /** onNotify: a value notified by the characteristic. */
    void a(UUID service, UUID character, byte[] value);

    /** onResponse: 0 when notifications are on, -1 otherwise. */
    void b(int code);
}
