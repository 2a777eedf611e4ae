/*
 * Unpacks fixed-size byte frames into 12-bit integer samples, written into caller-supplied arrays.
 * Each 12-bit field joins one whole byte with one nibble of its neighbour. The nine-byte layout
 * interleaves PCG and ECG fields; the eighteen-byte layout uses byte pairs.
 */
package com.evremex.health.core.codec;

public class PackedSampleDecoder {
    /**
     * The nine bytes hold six 12-bit fields back to back, alternating high-byte-first and
     * nibble-first. For example, bytes AB CD EF give values[0]=0xABC and ecgValues[0]=0xDEF. Both
     * output arrays need at least four slots.
     */
    public static void unpackNineBytes(byte[] bytes, int[] values, int[] ecgValues) {
        int[] bs = new int[9];
        // Mask to 0..255 so that sign extension of negative bytes does not corrupt the shifts.
        for (int i = 0; i < 9; i++) {
            bs[i] = bytes[i] & 0xFF;
        }

        values[0] = bs[0] << 4 | bs[1] >> 4; // pcg a  -> bytes[0] bytes[1] 高4位
        values[1] = bs[3] << 4 | bs[4] >> 4; // pcg b  -> bytes[3] bytes[4] 高4位

        values[2] = (bs[4] << 8) & 0xFFF | bs[5];
        values[3] = (bs[7] << 8) & 0xFFF | bs[8];

        ecgValues[0] = (bs[1] << 8) & 0xFFF | bs[2];
        ecgValues[1] = 0;

        ecgValues[2] = bs[6] << 4 | bs[7] >> 4;
        ecgValues[3] = 0;
    }

    /**
     * 2 Bytes * 9 = 18 Bytes
     */
    public static void unpackEighteenBytes(byte[] bytes, int[] pcgValues, int[] ecgValues) {
        // Each field is the low nibble of the even byte above the odd byte. For example, bytes 3F
        // 12 give 0xF12; the high nibble 3 is dropped.
        pcgValues[0] = ((((short) ((bytes[0] & 0xF)) << 8) & 0xFF00) | (((short) bytes[1]) & 0xFF));

        pcgValues[1] = ((((short) ((bytes[4] & 0xF)) << 8) & 0xFF00) | (((short) bytes[5]) & 0xFF));
        pcgValues[2] = ((((short) ((bytes[6] & 0xF)) << 8) & 0xFF00) | (((short) bytes[7]) & 0xFF));
        pcgValues[3] = ((((short) ((bytes[8] & 0xF)) << 8) & 0xFF00) | (((short) bytes[9]) & 0xFF));
        pcgValues[4] = ((((short) ((bytes[10] & 0xF)) << 8) & 0xFF00) | (((short) bytes[11]) & 0xFF));
        pcgValues[5] = ((((short) ((bytes[12] & 0xF)) << 8) & 0xFF00) | (((short) bytes[13]) & 0xFF));
        pcgValues[6] = ((((short) ((bytes[14] & 0xF)) << 8) & 0xFF00) | (((short) bytes[15]) & 0xFF));
        pcgValues[7] = ((((short) ((bytes[16] & 0xF)) << 8) & 0xFF00) | (((short) bytes[17]) & 0xFF));

        // Bytes 2 and 3 carry one ECG field, copied into all eight slots; both arrays need length
        // eight or more.
        for (int i = 0; i < 8; i++) {
            ecgValues[i] = ((((short) ((bytes[2] & 0xF)) << 8) & 0xFF00) | (((short) bytes[3]) & 0xFF));
        }
    }
}
