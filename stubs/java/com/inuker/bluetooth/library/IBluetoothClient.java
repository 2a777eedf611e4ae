// Stand-in for the inuker BluetoothKit library (com.inuker.bluetooth:library), which the registry does
// not serve.
package com.inuker.bluetooth.library;

import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.search.SearchRequest;

import java.util.UUID;

/** The client API. */
public interface IBluetoothClient {

    void stopSearch();

    void disconnect(String mac);

    void registerConnectStatusListener(String mac, com.inuker.bluetooth.library.j.h.a listener);

    void search(SearchRequest request, com.inuker.bluetooth.library.search.i.b response);

    /** Enables notifications of a characteristic and hands its values to the response. */
    void notify(String mac, UUID service, UUID character, com.inuker.bluetooth.library.j.j.c_2 response);

    void registerBluetoothStateListener(com.inuker.bluetooth.library.j.h.b listener);

    void connect(String mac, BleConnectOptions options, BleConnectResponse response);
}
