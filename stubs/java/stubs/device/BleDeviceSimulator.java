// Stands in for the measuring device on its Bluetooth LE link: GATT service 0x1900, data notified
// on 0x1901, commands (20 bytes "66 SEQ OP ...") written to 0x190A. It answers start (0x60) with
// start-OK, firmware version, serial number and battery, then streams a synthetic heart sound and
// ECG at real pace: 1000 samples/s packed 9 bytes to 4 samples, or after the sample-rate command
// (0x80) 8000 samples/s packed 18 bytes to 8; it takes stop (0x62), keep-alive (0x65), gain (0x75)
// and re-init (0x85, the device restarts and drops the link).
package stubs.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

public class BleDeviceSimulator extends GattPeripheral {

    /** The app takes LE devices whose names start with "bluenrg" or "wi" as its own. */
    public static final String NAME = "WI-BLE-SIM01";
    public static final String ADDRESS = "00:11:22:33:44:66";
    public static final String FIRMWARE_VERSION = "2.0.0";
    public static final String SERIAL_NUMBER = "WIBLE0001";

    public static final UUID SERVICE = UUID.fromString("00001900-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA = UUID.fromString("00001901-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND = UUID.fromString("0000190a-0000-1000-8000-00805f9b34fb");

    private static final int OP_START_OK = 0x61;
    private static final int OP_DATA = 0x64;
    private static final int OP_BATTERY = 0x68;
    private static final int OP_SERIAL = 0x6A;
    private static final int OP_VERSION = 0x6C;
    private static final int OP_RATE_OK = 0x81;

    private final SyntheticHeart heart = new SyntheticHeart();
    private final int batteryMillivolts = 4000;
    private volatile int gain = 150;

    // State of the current connection, touched only on the link's thread.
    private int sequence;
    private int sampleRate = 1000;
    private ScheduledFuture<?> stream;

    public BleDeviceSimulator() {
        super(NAME, ADDRESS);
    }

    public void setHeartRate(int bpm) {
        heart.setHeartRate(bpm);
    }

    @Override
    public BluetoothGattService newService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(DATA,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        service.addCharacteristic(characteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        return service;
    }

    @Override
    protected void onWrite(Link link, UUID characteristic, byte[] value) {
        if (!COMMAND.equals(characteristic) || value.length < 3 || (value[0] & 0xFF) != 0x66) {
            return;
        }
        switch (value[2] & 0xFF) {
            case 0x60:
                start(link);
                break;
            case 0x62:
                stop();
                break;
            case 0x75:
                gain = 0xFB - (value[3] & 0xFF);
                break;
            case 0x80:
                sampleRate = (value[5] & 0xFF) << 8 | (value[6] & 0xFF);
                send(link, OP_RATE_OK, new byte[0]);
                break;
            case 0x85:
                // the device restarts: the stream ends and the link drops
                stop();
                sampleRate = 1000;
                link.hangUp();
                break;
            default:
                // 0x65 keep-alive: the device just goes on
        }
    }

    private void start(Link link) {
        stop();
        sequence = 0;
        send(link, OP_START_OK, new byte[0]);
        send(link, OP_VERSION, FIRMWARE_VERSION.getBytes(StandardCharsets.US_ASCII));
        send(link, OP_SERIAL, SERIAL_NUMBER.getBytes(StandardCharsets.US_ASCII));
        int mv = batteryMillivolts;
        send(link, OP_BATTERY, new byte[]{(byte) (mv >> 8), (byte) mv});
        if (sampleRate == 8000) {
            // 16 ms of signal a time: 128 samples in 16 packets of 8
            stream = link.every(16, () -> {
                for (int i = 0; i < 16; i++) {
                    send(link, OP_DATA, packEighteen());
                }
            });
        } else {
            // 32 ms of signal a time: 32 samples in 4 packets of 8
            stream = link.every(32, () -> {
                for (int i = 0; i < 4; i++) {
                    byte[] payload = new byte[18];
                    packNine(payload, 0);
                    packNine(payload, 9);
                    send(link, OP_DATA, payload);
                }
            });
        }
    }

    private void stop() {
        if (stream != null) {
            stream.cancel(false);
            stream = null;
        }
    }

    private void send(Link link, int op, byte[] payload) {
        byte[] packet = new byte[20];
        packet[0] = (byte) op;
        packet[1] = (byte) sequence;
        sequence = (sequence + 1) & 0xFF;
        System.arraycopy(payload, 0, packet, 2, Math.min(18, payload.length));
        link.notify(DATA, packet);
    }

    /** 4 heart-sound samples and 2 ECG samples (taken with the 1st and 3rd) in 9 bytes. */
    private void packNine(byte[] out, int at) {
        int[] pcg = new int[4];
        int[] ecg = new int[4];
        for (int i = 0; i < 4; i++) {
            float[] sample = heart.next(1000);
            pcg[i] = pcg(sample[0]);
            ecg[i] = ecg(sample[1]);
        }
        out[at] = (byte) (pcg[0] >> 4);
        out[at + 1] = (byte) ((pcg[0] & 0xF) << 4 | ecg[0] >> 8);
        out[at + 2] = (byte) ecg[0];
        out[at + 3] = (byte) (pcg[1] >> 4);
        out[at + 4] = (byte) ((pcg[1] & 0xF) << 4 | pcg[2] >> 8);
        out[at + 5] = (byte) pcg[2];
        out[at + 6] = (byte) (ecg[2] >> 4);
        out[at + 7] = (byte) ((ecg[2] & 0xF) << 4 | pcg[3] >> 8);
        out[at + 8] = (byte) pcg[3];
    }

    /** 8 heart-sound samples at 8 kHz and one ECG sample in 9 byte pairs (low nibble, byte). */
    private byte[] packEighteen() {
        int[] pairs = {0, 4, 6, 8, 10, 12, 14, 16};
        byte[] out = new byte[18];
        int ecg = 0;
        for (int i = 0; i < 8; i++) {
            float[] sample = heart.next(8000);
            int pcg = pcg(sample[0]);
            out[pairs[i]] = (byte) (pcg >> 8);
            out[pairs[i] + 1] = (byte) pcg;
            if (i == 0) {
                ecg = ecg(sample[1]);
            }
        }
        out[2] = (byte) (ecg >> 8);
        out[3] = (byte) ecg;
        return out;
    }

    private int pcg(float value) {
        return clamp(Math.round(2048 + value * 600 * gain / 150f));
    }

    private static int ecg(float value) {
        return clamp(Math.round(2048 + value * 800));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(4095, value));
    }
}
