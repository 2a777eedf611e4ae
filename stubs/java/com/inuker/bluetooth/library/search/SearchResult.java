// Stand-in for the inuker BluetoothKit library (com.inuker.bluetooth:library), which the registry does
// not serve. The app calls it under obfuscated names, which are kept here.
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

/** A device found by a search. */
public class SearchResult {

    public final BluetoothDevice device;
    public final int rssi;
    public final byte[] scanRecord;

    public SearchResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    /** getAddress */
    public String b() {
        return device.getAddress();
    }

    /** getName; "" for a device without a name. */
    public String c() {
        String name = device.getName();
        return name != null ? name : "";
    }
}
