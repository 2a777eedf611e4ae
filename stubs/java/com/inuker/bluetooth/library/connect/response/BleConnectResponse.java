// Stand-in for the inuker BluetoothKit library (com.inuker.bluetooth:library), which the registry does
// not serve.
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

/** The result of a connect: code 0 with the device's services, or -1 with null. */
public interface BleConnectResponse {

    void onResponse(int code, BleGattProfile data);
}
