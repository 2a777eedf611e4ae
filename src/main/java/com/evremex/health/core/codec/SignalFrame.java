/*
 * Holds one block of heart-sound (PCG) and ECG samples as four parallel float arrays, in raw and
 * filtered form, tagged with a sequence number. The constructor sizes all four arrays to the same
 * length. The two text methods print them as tab-separated rows, either abridged or in full.
 */
package com.evremex.health.core.codec;

import java.io.Serializable;

/**
 * 心音心电 原始及滤波数据的包
 */
public class SignalFrame implements Serializable {
    /**
     * Starts at 0; the constructor never sets it, so callers assign it.
     */
    public int seq = 0;
    public float[] rawPcg;
    public float[] rawEcg;
    public float[] filteredPcg;
    public float[] filteredEcg;

    public SignalFrame(int length) {
        rawPcg = new float[length];
        rawEcg = new float[length];
        filteredPcg = new float[length];
        filteredEcg = new float[length];
        for (int i = 0; i < filteredEcg.length; i++) {
            filteredEcg[i] = 0f;
        }
    }

    /**
     * Prints only the first two and last two rows. For length 5 the rows are 0, 1, then 3, 4.
     */
    public String summarize() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n***************************** seq = " + seq + " **********************************");

        sb.append("\nrawPcg,\t");
        sb.append("rawECG,\t");
        sb.append("filteredPCG,\t");
        sb.append("filteredECG\n");
        for (int i = 0; i < 2 && i < filteredEcg.length; i++) {
            String sb_ = rawPcg[i] + ",\t" +
                    rawEcg[i] + ",\t" +
                    filteredPcg[i] + ",\t" +
                    filteredEcg[i] + "\n";
            sb.append(sb_);
        }

        sb.append("...........................................................................\n");

        // Starts two from the end. For length 1 the start is -1, the i>=0 test fails at once and
        // only row 0 is printed.
        for (int i = filteredEcg.length - 2; i >= 0 && i < filteredEcg.length; i++) {
            String sb_ = rawPcg[i] + ",\t" +
                    rawEcg[i] + ",\t" +
                    filteredPcg[i] + ",\t" +
                    filteredEcg[i] + "\n";
            sb.append(sb_);
        }
        sb.append("***************************************************************************");
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n***************************************************************************");
        // The fields are public and may be replaced independently, so all four lengths are shown.
        // The row loop indexes the others by filteredEcg.length and needs them at least that long.
        sb.append("\n  length = " + rawPcg.length + ", " + rawEcg.length + ", " + filteredPcg.length + ", " + filteredEcg.length);

        sb.append("\nrawPcg,\t");
        sb.append("rawECG,\t");
        sb.append("filteredPCG,\t");
        sb.append("filteredECG\n");
        for (int i = 0; i < filteredEcg.length; i++) {
            String sb_ = rawPcg[i] + ",\t" +
                    rawEcg[i] + ",\t" +
                    filteredPcg[i] + ",\t" +
                    filteredEcg[i] + "\n";
            sb.append(sb_);
        }
        sb.append("***************************************************************************");
        return sb.toString();
    }

}
