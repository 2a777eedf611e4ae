/*
 * Holds process-wide constants and shared mutable state for device communication: the serial port
 * profile UUID, two sets of GATT service and characteristic UUIDs, per-channel raw value bounds,
 * and two maps keyed by device name that MeasureCache fills lazily.
 */
package com.evremex.health.core;

import java.util.HashMap;
import java.util.UUID;

public class BleConstants {

    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final UUID service1900Uuid = UUID.fromString("00001900-0000-1000-8000-00805f9b34fb");

    public static final UUID characteristic1901Uuid = UUID.fromString("00001901-0000-1000-8000-00805f9b34fb");

    public static final UUID characteristic190aUuid = UUID.fromString("0000190a-0000-1000-8000-00805f9b34fb");

    /**
     * Same UUID as clientConfigUuid, the standard 0x2902 client characteristic configuration
     * descriptor.
     */
    public static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID serviceFfe5Uuid = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");

    public static final UUID serviceFfe0Uuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    public static final UUID characteristicFfe9Uuid = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");

    public static final UUID characteristicFfe4Uuid = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");

    public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * rawMinValues and rawMaxValues are read index by index as pairs of six entries, so index 3
     * spans -800 to 1200.
     */
    public static final float[] rawMinValues = {-1500.0f, 0.0f, 0.0f, -800.0f, 0.0f, -2048.0f};

    public static final float[] rawMaxValues = {1500.0f, 4095.0f, 4095.0f, 1200.0f, 15.0f, 2048.0f};

    /**
     * MeasureCache adds an entry the first time it looks up a device name.
     */
    public static HashMap<String, CollectStatus> collectStatusByDevice = new HashMap<>();

    public static HashMap<String, Integer> thresholdByDevice = new HashMap<>();

    public static boolean enabled = true;
}
