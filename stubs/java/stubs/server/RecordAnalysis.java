// Stands in for the app's server: the part that analyses a complete uploaded record (the zipped
// .txt of 32-byte frames: raw PCG, raw ECG, filtered PCG, filtered ECG as hex float bits) and makes
// what the app later fetches: the heart sound as WAV, the feedback values, the report page.
package stubs.server;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.ZipInputStream;

/**
 * Reads a zipped text record of 32-byte frames, each holding four 8-digit hex float bit patterns,
 * and turns it into heart-sound samples plus an ECG rhythm summary. The method of() drops three
 * kinds of frame: those whose first byte is NUL, those that fail to parse, and reconnect markers.
 * It keeps the filtered sound column unless that column is flat, and passes the ECG column to the
 * constructor, or an empty one when pcg8k is set. The constructor derives heart rate and irregular
 * intervals from the spacing of R peaks, and wav, feedback and reportHtml render those results.
 */
final class RecordAnalysis {
    private static final int FRAME = 32;
    private static final int ECG_RATE = 1000;

    final int sampleRate;
    final float[] pcg;
    final int heartRate;
    final int intervals;
    final int irregular;
    final boolean ecgValid;
    final boolean soundValid;

    private RecordAnalysis(int sampleRate, float[] pcg, float[] ecg) {
        this.sampleRate = sampleRate;
        this.pcg = pcg;
        List<Integer> peaks = rPeaks(ecg);
        int[] rr = new int[Math.max(0, peaks.size() - 1)];
        for (int i = 0; i < rr.length; i++) rr[i] = peaks.get(i + 1) - peaks.get(i);
        int median = 0;
        if (rr.length > 0) {
            int[] sorted = rr.clone();
            Arrays.sort(sorted);
            median = sorted[sorted.length / 2];
        }
        int odd = 0;
        for (int v : rr) {
            if (Math.abs(v - median) > 0.2 * median) odd++;
        }
        // For example, a median R-R gap of 800 samples at 1000 Hz gives 60 * 1000 / 800 = 75 bpm.
        heartRate = median > 0 ? Math.round(60f * ECG_RATE / median) : 0;
        intervals = rr.length;
        irregular = odd;
        ecgValid = rr.length >= 2 && heartRate > 30 && heartRate < 300;
        soundValid = pcg.length >= sampleRate && std(pcg) > 1.0;
    }

    /** Reads the first entry of the record's zip; frames starting with NUL and marker frames are skipped. */
    static RecordAnalysis of(File zip, boolean pcg8k, int sampleRatePcg) throws IOException {
        byte[] text;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            if (in.getNextEntry() == null) throw new IOException("empty record zip " + zip);
            text = in.readAllBytes();
        }
        int n = text.length / FRAME;
        float[][] cols = new float[4][n];
        int count = 0;
        for (int i = 0; i < n; i++) {
            if (text[i * FRAME] == 0) continue;
            try {
                for (int c = 0; c < 4; c++) {
                    String hex = new String(text, i * FRAME + c * 8, 8, StandardCharsets.US_ASCII);
                    cols[c][count] = Float.intBitsToFloat((int) Long.parseLong(hex, 16));
                }
            } catch (NumberFormatException e) {
                continue;
            }
            if (cols[0][count] == -1500f && cols[2][count] == -1500f) {
                continue; // reconnect marker
            }
            count++;
        }
        float[] filtered = Arrays.copyOf(cols[2], count);
        float[] pcg = std(filtered) > 0 ? filtered : Arrays.copyOf(cols[0], count);
        int rate = pcg8k && sampleRatePcg > 0 ? sampleRatePcg : ECG_RATE;
        return new RecordAnalysis(rate, pcg, pcg8k ? new float[0] : Arrays.copyOf(cols[1], count));
    }

    private static double mean(float[] x) {
        double s = 0;
        for (float v : x) s += v;
        return x.length == 0 ? 0 : s / x.length;
    }

    private static double std(float[] x) {
        double m = mean(x), s = 0;
        for (float v : x) s += (v - m) * (v - m);
        return x.length == 0 ? 0 : Math.sqrt(s / x.length);
    }

    /** R peaks: local maxima of |ecg - mean| above 60 % of the largest, at least 250 ms apart. */
    private static List<Integer> rPeaks(float[] ecg) {
        List<Integer> peaks = new ArrayList<>();
        double m = mean(ecg), max = 0;
        for (float v : ecg) max = Math.max(max, Math.abs(v - m));
        if (max < 20) {
            return peaks; // flat: no usable ECG
        }
        for (int i = 1; i < ecg.length - 1; i++) {
            double v = Math.abs(ecg[i] - m);
            if (v > 0.6 * max && v >= Math.abs(ecg[i - 1] - m) && v >= Math.abs(ecg[i + 1] - m)
                    && (peaks.isEmpty() || i - peaks.get(peaks.size() - 1) > ECG_RATE / 4)) {
                peaks.add(i);
            }
        }
        return peaks;
    }

    /** 16-bit mono PCM of the heart sound, mean removed, scaled to 90 % of full range. */
    byte[] wav() {
        double m = mean(pcg), peak = 0;
        for (float v : pcg) peak = Math.max(peak, Math.abs(v - m));
        double scale = peak > 0 ? 29490 / peak : 0;
        int data = pcg.length * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + data);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(out, 36 + data, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(out, 16, 4);
        le(out, 1, 2); // PCM
        le(out, 1, 2); // mono
        le(out, sampleRate, 4);
        le(out, sampleRate * 2, 4);
        le(out, 2, 2);
        le(out, 16, 2);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(out, data, 4);
        for (float v : pcg) le(out, (int) Math.round((v - m) * scale), 2);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((v >> (8 * i)) & 0xFF);
    }

    String suggestion() {
        String ecg = ecgValid
                ? "Mean heart rate " + heartRate + " bpm; " + irregular + " of " + intervals
                + " beat intervals differ from the median by more than 20 %."
                : "No usable ECG: no heart rate.";
        String sound = soundValid
                ? " Heart sound recorded (" + pcg.length / sampleRate + " s)."
                : " No usable heart sound.";
        return ecg + sound;
    }

    /** The feedback push content (the app's NotifyFeedback keys); sound codes: 2 no abnormality, 5 ineffective. */
    JsonObject feedback() {
        return WxServer.obj("rhythm", irregular + "/" + intervals, "ecg_valid", ecgValid ? 1 : 0,
                "sound_valid", soundValid ? 1 : 0, "hr", ecgValid ? heartRate : 0, "suggestion", suggestion(),
                "first_sound", soundValid ? 2 : 5, "second_sound", soundValid ? 2 : 5);
    }

    String reportHtml(String recordId, String userName, long collectTime) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(collectTime));
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Record report</title></head><body>"
                + "<h1>Record report</h1><table>"
                + row("Record", recordId) + row("User", userName) + row("Collected", time)
                + row("Duration", pcg.length / sampleRate + " s")
                + row("Heart rate", ecgValid ? heartRate + " bpm" : "--")
                + row("Irregular intervals", irregular + " / " + intervals)
                + row("ECG", ecgValid ? "valid" : "not usable")
                + row("Heart sound", soundValid ? "valid" : "not usable")
                + "</table><p>" + escape(suggestion()) + "</p></body></html>";
    }

    private static String row(String name, String value) {
        return "<tr><th>" + name + "</th><td>" + escape(value) + "</td></tr>";
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
