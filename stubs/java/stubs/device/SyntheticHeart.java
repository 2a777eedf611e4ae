// Stands in for the body a measuring device is put on: a synthetic heart whose ECG (P wave, QRS,
// T wave) and heart sound (S1 and S2 bursts) and finger pulse wave the simulated devices sample,
// at a heart rate that can be changed while they stream.
package stubs.device;

public class SyntheticHeart {

    private volatile int heartRate = 72;
    private double time;

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int bpm) {
        heartRate = bpm;
    }

    /** The next sample at the given rate: heart sound and ECG, each about -1..1. */
    public float[] next(int samplesPerSecond) {
        double beat = 60.0 / heartRate;
        double phase = time % beat;
        time += 1.0 / samplesPerSecond;
        double ecg = 0.12 * bump(phase, 0.08, 0.02) - 0.1 * bump(phase, 0.17, 0.006)
                + bump(phase, 0.19, 0.008) - 0.2 * bump(phase, 0.21, 0.006) + 0.25 * bump(phase, 0.42, 0.04);
        double pcg = burst(phase, 0.20, 0.05, 45) + 0.7 * burst(phase, 0.46, 0.04, 60);
        return new float[]{(float) pcg, (float) ecg};
    }

    /** The next sample of the finger's pulse wave at the given rate, 0..1. */
    public float nextPulse(int samplesPerSecond) {
        double beat = 60.0 / heartRate;
        double phase = (time % beat) / beat;
        time += 1.0 / samplesPerSecond;
        double wave = bump(phase, 0.25, 0.08) + 0.35 * bump(phase, 0.55, 0.07);
        return (float) Math.min(1.0, wave);
    }

    private static double bump(double x, double centre, double width) {
        double d = (x - centre) / width;
        return Math.exp(-d * d);
    }

    private static double burst(double x, double start, double length, double hz) {
        if (x < start || x > start + length) {
            return 0;
        }
        double u = (x - start) / length;
        return Math.sin(Math.PI * u) * Math.sin(2 * Math.PI * hz * (x - start));
    }
}
