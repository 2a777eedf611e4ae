package com.evremex.health.core.codec;

import android.util.Log;

/**
 * 设备控制指令
 */
public class FwCommands {
    /**
     * Generate an ADPCM encoding enable command using the specified sample rate
     *
     * @param sampleRate Sampling rate in Hz
     * @return Command bytes to be sent
     */
    public static byte[] adpcmEnableCmd(int sampleRate) {
        Log.d("FWCommand", "genAdpcmEnableCmd() called with: sampleRate = [" + sampleRate + "]");

        // Frame layout shared by every builder here: 0x55, a command byte, two more header bytes,
        // then byte 4 as the payload length followed by that many payload bytes.
        byte[] cmd;
        cmd = new byte[7];
        cmd[0] = (byte) 0x55;// StartIndex
        cmd[1] = (byte) 0x50;
        cmd[2] = 0;
        cmd[3] = 0;
        cmd[4] = (byte) 0x02;// len
        // Only 2000, 4000 and 8000 are encoded, big-endian, so 4000 becomes 0x0F, 0xA0. Any other
        // rate sends a zero payload.
        if (sampleRate == 2000 || sampleRate == 4000 || sampleRate == 8000) {
            cmd[5] = (byte) (sampleRate >> 8);
            cmd[6] = (byte) (sampleRate & 0xFF);
        } else {
            cmd[5] = (byte) 0;
            cmd[6] = (byte) 0;
        }
        return cmd;
    }

    /**
     * Generates the type 'T' (0x54) command
     *
     * @return Command bytes to be sent
     */
    public static byte[] typeTCmd() {
        // Each call builds a fresh array, so callers may change it without affecting later
        // commands.
        byte[] bytes;
        bytes = new byte[5];
        bytes[0] = (byte) 0x55;// StartIndex
        bytes[1] = (byte) 0x54;
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0;
        return bytes;
    }

    /**
     * Generates a command to reset device data
     *
     * @return Command bytes to be sent
     */
    public static byte[] resetCmd() {
        byte[] bytes;
        bytes = new byte[5];
        bytes[0] = (byte) 0x55;// StartIndex
        bytes[1] = (byte) 0x05;
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0;
        return bytes;
    }

    /**
     * Generates a command to set the device mode
     *
     * @return Command bytes to be sent
     */
    public static byte[] setModeCmd() {
        byte[] bytes;
        bytes = new byte[5];
        bytes[0] = (byte) 0x55;// StartIndex
        bytes[1] = (byte) 0xB8;
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0;
        return bytes;
    }

    /**
     * Gets the device status
     *
     * @return Command bytes to be sent
     */
    public static byte[] getStatusCmd() {
        byte[] bytes;
        bytes = new byte[5];
        bytes[0] = (byte) 0x55;// StartIndex
        bytes[1] = (byte) 0x0B;
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0;
        return bytes;
    }

    // Command to start recording device data
    public static byte[] startRecordCmd() {
        byte[] bytes;
        bytes = new byte[5];
        bytes[0] = (byte) 0x55;// StartIndex
        bytes[1] = (byte) 0x09;
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0;
        return bytes;
    }

    /**
     * Command that sets the device gain
     *
     * @param value Gain value, sent as (251 - value)
     * @return Command bytes to be sent
     */
    public static byte[] setGainCmd(int value) {
        byte[] bytes;
        bytes = new byte[6];
        bytes[0] = (byte) 0x55;// StartIndex
        bytes[1] = (byte) 0x07;
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 1;
        // Narrowed to one byte: value 1 sends 0xFA and value 0 sends 0xFB. Values outside 0 to 251
        // wrap modulo 256.
        bytes[5] = (byte) (251 - value);
        return bytes;
    }

    /**
     * Generates a command to read the device information
     *
     * @return Command bytes to be sent
     */
    public static byte[] getDeviceInfoCmd() {
        byte[] bytes;
        bytes = new byte[5];
        bytes[0] = (byte) 0x55;// StartIndex
        bytes[1] = (byte) 0xB4;
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0;
        return bytes;
    }

    /**
     * Builds five channel commands in one buffer, one for each channel index 0~4
     *
     * @return Command bytes to be sent
     */
    public static byte[] buildChannelCmds() {
        byte[] bytes;
        // Five 6-byte frames back to back, 30 bytes in all. Channel i starts at offset 6 * i with
        // i as its payload.
        bytes = new byte[6 * 5];
        for (int i = 0; i < 5; i++) {
            int index = i * 6;
            bytes[index + 0] = (byte) 0x55;// StartIndex
            bytes[index + 1] = (byte) 0xB0;
            bytes[index + 2] = 0;
            bytes[index + 3] = 0;
            bytes[index + 4] = 1;
            bytes[index + 5] = (byte) i;
        }
        return bytes;
    }

    /**
     * Command that sets the device sampling rate
     *
     * @return Command bytes to be sent
     */
    public static byte[] setSampleRateCmd() {
        byte[] bytes;
        bytes = new byte[5];
        bytes[0] = (byte) 0x55;// StartIndex
        bytes[1] = (byte) 0xB2;
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0;
        return bytes;
    }

    /**
     * Generates a command to set the protocol handshake
     *
     * @return Command bytes to be sent
     */
    public static byte[] handshakeCmd() {
        byte[] bytes;
        bytes = new byte[5];
        bytes[0] = (byte) 0x55;// StartIndex
        bytes[1] = (byte) 0x00;
        // Byte 2 is 0x02 here and in queryStatusCmd, unlike the other zero-payload frames.
        bytes[2] = (byte) 0x02;
        bytes[3] = 0;
        bytes[4] = 0;
        return bytes;
    }

    /**
     * Generates a command to query the device status
     *
     * @return Command bytes to be sent
     */
    public static byte[] queryStatusCmd() {
        byte[] bytes;
        bytes = new byte[5];
        bytes[0] = (byte) 0x55;// StartIndex
        bytes[1] = (byte) 0x02;
        bytes[2] = (byte) 0x02;
        bytes[3] = 0;
        bytes[4] = 0;
        return bytes;
    }

    // region ------------------------------ 设备识别 ------------------------------
    public static boolean isValidDeviceName(String deviceName) {
        // Throws NullPointerException on null. Matches the one fixed name ignoring case, or any
        // name starting with "wx" in any case.
        return deviceName.equalsIgnoreCase("amp'ed up!") || deviceName.toLowerCase().startsWith("wx");
    }
    // endregion
}
