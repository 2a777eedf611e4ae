/*
 * Builds fixed 20-byte command frames for a BLE device and checks advertised device names. Every
 * builder writes the header byte 0x66, then the shared sequence counter, then an opcode, and
 * leaves the unused bytes at zero. It then advances the counter, so frames are numbered in the
 * order they are built, whichever builder made them.
 */
package com.evremex.health.core.ble.command;

import android.util.Log;

import com.blankj.utilcode.util.StringUtils;

import java.util.Arrays;

public class BleFwCommand {
    /**
     * Shared by all builders. Byte arithmetic wraps, so after 127 the next frame carries -128
     * (0x80), and the count cycles through 256 values.
     */
    private static byte sequence = 0;

    public static byte[] buildAliveCmd() {
        byte[] out = new byte[20];
        out[0] = (byte) 0x66;
        out[1] = sequence;
        out[2] = (byte) 0x65;

        sequence += 1;
        Log.d("BleFwCommand", "genAliveCmd: msg = " + Arrays.toString(out));
        return out;
    }

    public static byte[] buildReInitCmd() {
        byte[] out = new byte[20];
        out[0] = (byte) 0x66;
        out[1] = sequence;
        out[2] = (byte) 0x85;
        sequence += 1;
        Log.d("BleFwCommand", "genReInitCmd: msg = " + Arrays.toString(out));
        return out;
    }

    /**
     * Carries a fixed six-byte payload in bytes 3 to 8; nothing the caller passes changes it.
     */
    public static byte[] buildSampleRateCmd() {
        byte[] out = new byte[20];
        out[0] = (byte) 0x66;
        out[1] = sequence;
        out[2] = (byte) 0x80;
        out[3] = (byte) 0x00;
        out[4] = (byte) 0x00;
        out[5] = (byte) 0x1F;
        out[6] = (byte) 0x40;
        out[7] = (byte) 0x00;
        out[8] = (byte) 0x08;
        sequence += 1;
        Log.d("BleFwCommand", "genSampleRateCmd: msg = " + Arrays.toString(out));
        return out;
    }

    public static byte[] buildSetGainCmd(int gain) {
        Log.d("BleFwCommand", "genSetGainCmd() called with: gain = [" + gain + "]");
        byte[] out = new byte[20];
        out[0] = (byte) 0x66;
        out[1] = sequence;
        out[2] = (byte) 0x75;
        // Gain is sent as its distance below 0xFB, truncated to one byte: gain 3 gives 0xF8, gain
        // 0 gives 0xFB, and gain 256 also gives 0xFB because only the low eight bits survive.
        out[3] = (byte) ((0xFB - gain) & 0xFF);
        sequence += 1;
        Log.d("BleFwCommand", "genSetGainCmd: msg = " + Arrays.toString(out));
        return out;
    }

    public static byte[] buildStartCmd() {
        byte[] out = new byte[20];
        out[0] = (byte) 0x66;
        out[1] = sequence;
        out[2] = (byte) 0x60;
        sequence += 1;
        Log.d("BleFwCommand", "genStartCmd: msg = " + Arrays.toString(out));
        return out;
    }

    public static byte[] buildStopCmd() {
        byte[] out = new byte[20];
        out[0] = (byte) 0x66;
        out[1] = sequence;
        out[2] = (byte) 0x62;
        sequence += 1;
        Log.d("BleFwCommand", "genStopCmd: msg = " + Arrays.toString(out));
        return out;
    }

    /**
     * Null or empty names are rejected. Otherwise the lower-cased name must start with one of
     * three prefixes, so "WT-01" and "wt01" both match.
     */
    public static boolean isSupportedDeviceName(String deviceName) {
        if (StringUtils.isEmpty(deviceName)) {
            return false;
        }
        if (deviceName.toLowerCase().startsWith("bluenrg")
                || deviceName.toLowerCase().startsWith("wt")
                || deviceName.toLowerCase().startsWith("wi")) {
            return true;
        }
        return false;
    }
}
