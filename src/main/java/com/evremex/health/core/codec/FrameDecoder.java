package com.evremex.health.core.codec;

/**
 * Decodes the device's battery report (packet type 8, CMD_VOLTAGE): a 16-bit big-endian
 * value holding the battery voltage in millivolts, e.g. 0x0FA0 = 4000 mV.
 */
public class FrameDecoder {

    /** Voltage of an empty cell, in millivolts. */
    private static final int EMPTY_MV = 3400;
    /** Voltage of a full cell, in millivolts. */
    private static final int FULL_MV = 4200;

    /**
     * Returns { battery level in percent (0..100), voltage in millivolts }.
     */
    public static int[] decodeVoltage(int raw16) {
        int millivolts = raw16 & 0xFFFF;
        int percent = (millivolts - EMPTY_MV) * 100 / (FULL_MV - EMPTY_MV);
        if (percent < 0) {
            percent = 0;
        } else if (percent > 100) {
            percent = 100;
        }
        return new int[]{percent, millivolts};
    }

}
