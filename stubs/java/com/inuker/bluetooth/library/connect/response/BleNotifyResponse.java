// Stand-in for the inuker BluetoothKit library (com.inuker.bluetooth:library), which the registry does
// not serve.
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

/** The result of a notify request, then the values the characteristic notifies. */
public interface BleNotifyResponse {

    /** A value notified by the characteristic. */
    void onNotify(UUID service, UUID character, byte[] value);

    /** 0 when notifications are on, -1 otherwise. */
    void onResponse(int code);
}
