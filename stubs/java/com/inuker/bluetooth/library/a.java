// Stand-in for the inuker BluetoothKit library (com.inuker.bluetooth:library), which the registry does
// not serve. The app calls it under obfuscated names, which are kept here.
package com.inuker.bluetooth.library;

import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.search.SearchRequest;

import java.util.UUID;

/** The client API (IBluetoothClient). */
public interface a {

    /** stopSearch */
    void a();

    /** disconnect */
    void c(String mac);

    /** registerConnectStatusListener */
    void d(String mac, com.inuker.bluetooth.library.j.h.a listener);

    /** search */
    void e(SearchRequest request, com.inuker.bluetooth.library.search.i.b response);

    /** notify: enables notifications of a characteristic and hands its values to the response. */
    void f(String mac, UUID service, UUID character, com.inuker.bluetooth.library.j.j.c_2 response);

    /** registerBluetoothStateListener */
    void g(com.inuker.bluetooth.library.j.h.b listener);

    /** connect */
    void h(String mac, BleConnectOptions options, BleConnectResponse response);

    /** isBluetoothOpened */
    boolean i();

    /** openBluetooth */
    boolean j();
}
