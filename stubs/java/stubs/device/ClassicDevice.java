// Stands in for the measuring device on its classic Bluetooth (RFCOMM/SPP) link: a simulated
// stethoscope/ECG device that answers the app's 5-byte command frames (start, stop, keep-alive,
// gain, firmware version, serial number, battery, second position, body-temperature sensor, the
// 8 kHz ADPCM lung mode) and streams a synthetic heart sound and ECG at real pace: 1000 samples/s
// per channel in 0x04 frames, or ADPCM-coded heart sound at the chosen rate in 0x57/0x58 frames.
// Each socket the app opens to it gets its own connection thread (see connect).
package stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class ClassicDevice {

    /** Paired name; the app accepts "wx*" names as its own devices. */
    public static final String NAME = "WX-SIM01";
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String FIRMWARE_VERSION = "1.0.0";
    public static final String SERIAL_NUMBER = "WXSIM0001";

    /** Samples per 0x04 frame and channel: 32 ms of signal at 1000 samples/s. */
    private static final int RAW_SAMPLES = 32;
    /** ADPCM bytes per 0x58 frame (two samples each). */
    private static final int ADPCM_BYTES = 256;

    private volatile boolean poweredOn = true;
    private volatile boolean electrodesOn = true;
    private volatile boolean streaming = true;
    private volatile int heartRate = 72;
    private volatile int batteryMillivolts = 4000;
    private volatile float skinTemperature = 36.5f;
    private volatile int gain = 150;
    private volatile int position = 1;
    private volatile int connections;

    private final Random noise = new Random(7);

    /** Whether the device is switched on and in range; a connect to it fails otherwise. */
    public boolean isPoweredOn() {
        return poweredOn;
    }

    public void setPoweredOn(boolean on) {
        poweredOn = on;
    }

    /** Electrodes off the skin: the ECG channel then carries only noise. */
    public void setElectrodesOn(boolean on) {
        electrodesOn = on;
    }

    /** A stalled radio link: nothing goes either way while false. */
    public void setStreaming(boolean on) {
        streaming = on;
    }

    public void setHeartRate(int bpm) {
        heartRate = bpm;
    }

    public void setBatteryMillivolts(int millivolts) {
        batteryMillivolts = millivolts;
    }

    public int getGain() {
        return gain;
    }

    /** Which chest position the device records (2 after the app's switch command). */
    public int getPosition() {
        return position;
    }

    /** How many sockets the app has opened to the device. */
    public int getConnections() {
        return connections;
    }

    /**
     * Opens one RFCOMM link to the device, served by its own thread until the app closes it; the
     * app reads result[0] and writes its commands to result[1], as a socket's streams.
     */
    public java.io.Closeable[] connect() {
        connections++;
        Pipe toApp = new Pipe();
        Pipe commands = new Pipe();
        Thread thread = new Thread(new Link(commands, toApp), "classic device link " + connections);
        thread.setDaemon(true);
        thread.start();
        return new java.io.Closeable[]{toApp.in, commands.out};
    }

    /** One direction of the radio link: bytes written wait until read; either end may close it. */
    private static final class Pipe {
        private byte[] data = new byte[4096];
        private int head;
        private int count;
        private boolean closed;

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    while (count == 0 && !closed) {
                        try {
                            Pipe.this.wait();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    if (count == 0) {
                        return -1;
                    }
                    int n = Math.min(len, count);
                    for (int i = 0; i < n; i++) {
                        b[off + i] = data[(head + i) % data.length];
                    }
                    head = (head + n) % data.length;
                    count -= n;
                    return n;
                }
            }

            @Override
            public int available() {
                synchronized (Pipe.this) {
                    return count;
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    if (closed) {
                        throw new IOException("socket closed");
                    }
                    if (count + len > data.length) {
                        byte[] bigger = new byte[Math.max(data.length * 2, count + len)];
                        for (int i = 0; i < count; i++) {
                            bigger[i] = data[(head + i) % data.length];
                        }
                        data = bigger;
                        head = 0;
                    }
                    for (int i = 0; i < len; i++) {
                        data[(head + count + i) % data.length] = b[off + i];
                    }
                    count += len;
                    Pipe.this.notifyAll();
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        synchronized void close() {
            closed = true;
            notifyAll();
        }

        synchronized boolean isClosed() {
            return closed;
        }
    }

    private class Link implements Runnable {
        private final Pipe commands;
        private final Pipe toApp;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private final Signal signal = new Signal();
        private final AdpcmEncoder encoder = new AdpcmEncoder();

        private boolean started;
        private boolean adpcmEnabled;
        private boolean adpcm;
        private boolean adpcmBegun;
        private int adpcmRate = 8000;
        private int seq;
        private long nextFrameAt;
        private long nextBatteryAt;

        Link(Pipe commands, Pipe toApp) {
            this.commands = commands;
            this.toApp = toApp;
        }

        @Override
        public void run() {
            try {
                // Switching the device off drops the link, as does the app closing its socket.
                while (poweredOn && !toApp.isClosed() && !commands.isClosed()) {
                    if (streaming) {
                        readCommands();
                    }
                    long now = System.nanoTime();
                    if (started && streaming && now >= nextFrameAt) {
                        if (now >= nextBatteryAt) {
                            send(frame(0x08, 0, new byte[]{(byte) (batteryMillivolts >> 8), (byte) batteryMillivolts}));
                            nextBatteryAt = now + 10_000_000_000L;
                        }
                        if (adpcm) {
                            sendAdpcm();
                            nextFrameAt += ADPCM_BYTES * 2 * 1_000_000_000L / adpcmRate;
                        } else {
                            sendRaw();
                            nextFrameAt += RAW_SAMPLES * 1_000_000L;
                        }
                        // After a stall the device goes on from now rather than sending a burst.
                        if (nextFrameAt < now - 200_000_000L) {
                            nextFrameAt = now;
                        }
                    }
                    Thread.sleep(2);
                }
            } catch (IOException | InterruptedException e) {
                // The app closed its end of the socket: this link is over.
            }
            toApp.close();
            commands.close();
        }

        private void readCommands() throws IOException {
            int n = commands.in.available();
            if (n <= 0) {
                return;
            }
            byte[] bytes = new byte[n];
            int read = commands.in.read(bytes, 0, n);
            if (read <= 0) {
                return;
            }
            pending.write(bytes, 0, read);
            byte[] buffer = pending.toByteArray();
            int at = 0;
            while (buffer.length - at >= 5) {
                if (buffer[at] != (byte) 0x55) {
                    at++;
                    continue;
                }
                int len = buffer[at + 4] & 0xFF;
                if (buffer.length - at < 5 + len) {
                    break;
                }
                byte[] payload = new byte[len];
                System.arraycopy(buffer, at + 5, payload, 0, len);
                handle(buffer[at + 1] & 0xFF, payload);
                at += 5 + len;
            }
            pending.reset();
            pending.write(buffer, at, buffer.length - at);
        }

        private void handle(int command, byte[] payload) throws IOException {
            switch (command) {
                case 0x00: // start streaming
                    started = true;
                    adpcm = false;
                    seq = 0;
                    nextFrameAt = System.nanoTime();
                    nextBatteryAt = nextFrameAt;
                    send(frame(0x01, 0, new byte[0]));
                    break;
                case 0x02: // stop
                    started = false;
                    send(frame(0x03, 0, new byte[0]));
                    break;
                case 0x05: // keep-alive
                    break;
                case 0x07: // gain, sent as 251 - gain
                    if (payload.length > 0) {
                        gain = 251 - (payload[0] & 0xFF);
                    }
                    break;
                case 0x09:
                    send(frame(0x0A, 0, FIRMWARE_VERSION.getBytes(StandardCharsets.US_ASCII)));
                    break;
                case 0x0B:
                    send(frame(0x0C, 0, SERIAL_NUMBER.getBytes(StandardCharsets.US_ASCII)));
                    break;
                case 0x50: // enable ADPCM at the given rate
                    if (payload.length >= 2) {
                        int rate = (payload[0] & 0xFF) << 8 | (payload[1] & 0xFF);
                        if (rate > 0) {
                            adpcmRate = rate;
                        }
                    }
                    adpcmEnabled = true;
                    send(frame(0x51, 0, new byte[0]));
                    break;
                case 0x54: // start ADPCM streaming
                    if (adpcmEnabled) {
                        adpcm = true;
                        adpcmBegun = false;
                        seq = 0;
                        nextFrameAt = System.nanoTime();
                        send(frame(0x55, 0, new byte[0]));
                    }
                    break;
                case 0xB4: // temperature sensor on
                    send(frame(0xB5, 0, new byte[0]));
                    break;
                case 0xB0: // temperature sensor calibration page
                    if (payload.length > 0) {
                        int page = payload[0] & 0xFF;
                        byte[] reply = new byte[17];
                        reply[0] = (byte) page;
                        System.arraycopy(TemperatureSensor.eeprom(), page * 16, reply, 1, 16);
                        send(frame(0xB1, 0, reply));
                    }
                    break;
                case 0xB2: // temperature reading
                    send(frame(0xB3, 0, TemperatureSensor.reading(skinTemperature)));
                    break;
                case 0xB8: // switch to the second position
                    position = 2;
                    send(frame(0xB9, 0, new byte[0]));
                    break;
                default:
                    break;
            }
        }

        private void sendRaw() throws IOException {
            byte[] payload = new byte[RAW_SAMPLES * 4];
            for (int i = 0; i < RAW_SAMPLES; i++) {
                float[] sample = signal.next(1000);
                int pcg = clamp(Math.round(2048 + sample[0] * 600 * gain / 150f), 0, 4095);
                float ecgValue = electrodesOn ? 2048 + sample[1] * 800 : 2048;
                int ecg = clamp(Math.round(ecgValue + (float) noise.nextGaussian() * 4), 0, 4095);
                payload[i * 4] = (byte) (pcg >> 8);
                payload[i * 4 + 1] = (byte) pcg;
                payload[i * 4 + 2] = (byte) (0x10 | ecg >> 8);
                payload[i * 4 + 3] = (byte) ecg;
            }
            send(frame(0x04, seq++, payload));
        }

        private void sendAdpcm() throws IOException {
            short[] samples = new short[ADPCM_BYTES * 2];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) Math.round(signal.next(adpcmRate)[0] * 8000 * gain / 150f);
            }
            int command = adpcmBegun ? 0x58 : 0x57;
            if (!adpcmBegun) {
                encoder.reset();
                adpcmBegun = true;
            }
            send(frame(command, seq++, encoder.encode(samples)));
        }

        /**
         * Sends the header and the payload as two parts, each once the app has read the last, as
         * a radio link hands bytes over. A frame the app does not take in time is lost.
         */
        private void send(byte[] frame) throws IOException {
            int split = Math.min(5, frame.length);
            if (!drained(200)) {
                return;
            }
            toApp.out.write(frame, 0, split);
            if (frame.length > split) {
                drained(1000);
                toApp.out.write(frame, split, frame.length - split);
            }
        }

        private boolean drained(long millis) throws IOException {
            long end = System.currentTimeMillis() + millis;
            while (toApp.in.available() > 0) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            return true;
        }
    }

    private static byte[] frame(int command, int seq, byte[] payload) {
        byte[] frame = new byte[5 + payload.length];
        frame[0] = (byte) 0x55;
        frame[1] = (byte) command;
        frame[2] = (byte) seq;
        frame[3] = (byte) (payload.length >> 8);
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        return frame;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * A synthetic heart: per beat an ECG of P wave, QRS and T wave, and a heart sound of S1 just
     * after the R peak and S2 at the end of the T wave. Values are about -1..1.
     */
    private class Signal {
        private double t;

        float[] next(int rate) {
            double beat = 60.0 / heartRate;
            double phase = t % beat;
            t += 1.0 / rate;
            double ecg = 0.12 * bump(phase, 0.08, 0.02)
                    - 0.1 * bump(phase, 0.145, 0.006)
                    + bump(phase, 0.16, 0.008)
                    - 0.15 * bump(phase, 0.175, 0.006)
                    + 0.25 * bump(phase, 0.40, 0.04);
            double pcg = burst(phase, 0.20, 0.05, 45) + 0.7 * burst(phase, 0.46, 0.04, 60);
            return new float[]{(float) pcg, (float) ecg};
        }

        private double bump(double x, double centre, double width) {
            double d = (x - centre) / width;
            return Math.exp(-d * d / 2);
        }

        private double burst(double x, double start, double length, double hz) {
            if (x < start || x > start + length) {
                return 0;
            }
            double u = (x - start) / length;
            return Math.sin(Math.PI * u) * Math.sin(2 * Math.PI * hz * (x - start));
        }
    }

    /** IMA ADPCM, high nibble first, as the device codes its 8 kHz sound. */
    private static class AdpcmEncoder {
        private static final int[] INDEX = {-1, -1, -1, -1, 2, 4, 6, 8};
        private static final int[] STEP = {
                7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
                73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371,
                408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
                1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894,
                6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500,
                20350, 22385, 24623, 27086, 29794, 32767};
        private int predictor;
        private int index;

        void reset() {
            predictor = 0;
            index = 0;
        }

        byte[] encode(short[] samples) {
            byte[] out = new byte[samples.length / 2];
            for (int i = 0; i < out.length; i++) {
                out[i] = (byte) (nibble(samples[i * 2]) << 4 | nibble(samples[i * 2 + 1]));
            }
            return out;
        }

        private int nibble(short sample) {
            int step = STEP[index];
            int delta = sample - predictor;
            int code = 0;
            if (delta < 0) {
                code = 8;
                delta = -delta;
            }
            if (delta >= step) {
                code |= 4;
                delta -= step;
            }
            if (delta >= step >> 1) {
                code |= 2;
                delta -= step >> 1;
            }
            if (delta >= step >> 2) {
                code |= 1;
            }
            int diff = step >> 3;
            if ((code & 4) != 0) {
                diff += step;
            }
            if ((code & 2) != 0) {
                diff += step >> 1;
            }
            if ((code & 1) != 0) {
                diff += step >> 2;
            }
            predictor += (code & 8) != 0 ? -diff : diff;
            predictor = clamp(predictor, -32768, 32767);
            index = clamp(index + INDEX[code & 7], 0, 88);
            return code;
        }
    }

    /**
     * The device's infrared skin thermometer: five 16-byte calibration pages and 14-byte readings.
     * The calibration makes the reading's counts map linearly to degrees: 25 °C at 1000 counts,
     * 0.1 °C a count, with no infrared correction.
     */
    private static class TemperatureSensor {

        static byte[] eeprom() {
            byte[] p = new byte[80];
            put32(p, 4, 1 << 20);              // ambient slope
            put32(p, 48, 320 << 16);           // 320 ratio units (10 counts) per degree
            put32(p, 52, 32000 * 256);         // ratio at 25 degrees
            put32(p, 56, 1 << 20);             // infrared sensitivity
            put16(p, 74, 1 << 14);             // infrared gain
            return p;
        }

        static byte[] reading(float celsius) {
            byte[] r = new byte[14];
            int counts = 1000 + Math.round((celsius - 25) * 10);
            put16(r, 0, 1 << 2);               // average RAM 4 and 5 (the infrared signal, 0)
            put16(r, 6, counts * 12);          // ambient channel
            put16(r, 12, 1 << 14);             // reference channel
            return r;
        }

        private static void put32(byte[] p, int at, int v) {
            p[at] = (byte) (v >> 8);
            p[at + 1] = (byte) v;
            p[at + 2] = (byte) (v >> 24);
            p[at + 3] = (byte) (v >> 16);
        }

        private static void put16(byte[] p, int at, int v) {
            p[at] = (byte) (v >> 8);
            p[at + 1] = (byte) v;
        }
    }
}
