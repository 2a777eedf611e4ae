// Stand-in for the inuker BluetoothKit library (com.inuker.bluetooth:library), which the registry does
// not serve.
package com.inuker.bluetooth.library.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

/** The services and characteristics of a connected device. */
public class BleGattProfile {

    private final List<BluetoothGattService> services;

    public BleGattProfile(List<BluetoothGattService> services) {
        this.services = new ArrayList<>(services);
    }

    public List<BluetoothGattService> getServices() {
        return services;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (BluetoothGattService service : services) {
            sb.append("Service: ").append(service.getUuid()).append('\n');
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                sb.append(">>> Characteristic: ").append(ch.getUuid()).append('\n');
            }
        }
        return sb.toString();
    }
}
