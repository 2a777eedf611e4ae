// Stands in for the "PC-60F" finger pulse oximeter on its Bluetooth LE link (Nordic UART service:
// frames notified on 6E400003). Once the app turns notifications on it streams at real pace: a
// pulse-wave frame of 5 samples every 40 ms and, each second, a frame with SpO2, pulse rate and
// perfusion index. Frames are "AA 55 0F LEN TYPE data... CRC", LEN+4 bytes in all.
package stubs.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class OximeterSimulator extends GattPeripheral {

    public static final String NAME = "PC-60F_SIM01";
    public static final String ADDRESS = "00:11:22:33:44:77";

    public static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    private final SyntheticHeart heart = new SyntheticHeart();
    private volatile int spo2 = 98;
    private final int perfusionTenths = 25;

    // touched only on the link's thread
    private int frames;

    public OximeterSimulator() {
        super(NAME, ADDRESS);
    }

    public void setSpo2(int percent) {
        spo2 = percent;
    }

    public void setPulseRate(int bpm) {
        heart.setHeartRate(bpm);
    }

    @Override
    public BluetoothGattService newService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        service.addCharacteristic(characteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        return service;
    }

    @Override
    protected void onNotificationsEnabled(Link link, UUID characteristic) {
        if (!TX.equals(characteristic)) {
            return;
        }
        frames = 0;
        link.every(40, () -> {
            byte[] wave = new byte[5];
            for (int i = 0; i < 5; i++) {
                // 125 samples/s; bit 7 of each sample byte is a beat flag, the wave is in bits 0-6
                wave[i] = (byte) Math.round(heart.nextPulse(125) * 127);
            }
            link.notify(TX, frame(2, wave));
            if (frames++ % 25 == 0) {
                int rate = heart.getHeartRate();
                link.notify(TX, frame(1, new byte[]{(byte) spo2, (byte) rate, (byte) (rate >> 8),
                        (byte) perfusionTenths, 0, 0}));
            }
        });
    }

    private static byte[] frame(int type, byte[] data) {
        byte[] frame = new byte[data.length + 6];
        frame[0] = (byte) 0xAA;
        frame[1] = 0x55;
        frame[2] = 0x0F;
        frame[3] = (byte) (data.length + 2);
        frame[4] = (byte) type;
        System.arraycopy(data, 0, frame, 5, data.length);
        frame[frame.length - 1] = crc8(frame, frame.length - 1);
        return frame;
    }

    /** CRC-8 (polynomial 0x31, reflected) of the first n bytes. */
    private static byte crc8(byte[] bytes, int n) {
        int crc = 0;
        for (int i = 0; i < n; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return (byte) crc;
    }
}
