// Stands in for a Bluetooth LE peripheral the app connects to as a GATT client (the measuring
// device's BLE side, the pulse oximeter): its GATT service, the link to one client, the writes it
// receives and the notifications it sends. The radio that joins a client to it (a Robolectric
// shadow in the tests and the start) hands each new client to accept().
package stubs.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class GattPeripheral {

    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String name;
    private final String address;
    private volatile boolean inRange = true;
    private volatile Link link;

    protected GattPeripheral(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isInRange() {
        return inRange;
    }

    /** A device out of range (or switched off) takes no connection and drops the one it has. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange) {
            dropLink();
        }
    }

    /** The radio link breaks: the client hears of the disconnection. */
    public void dropLink() {
        Link current = link;
        if (current != null) {
            current.hangUp.run();
        }
    }

    /** Whether a client is connected now. */
    public boolean isConnected() {
        Link current = link;
        return current != null && current.up;
    }

    /** The GATT service this device offers, fresh for each connection. */
    public abstract BluetoothGattService newService();

    /** A characteristic with the given properties and, when it notifies, its configuration descriptor. */
    protected static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            ch.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return ch;
    }

    /** The client wrote the value to the characteristic; runs on the device's own thread. */
    protected void onWrite(Link link, UUID characteristic, byte[] value) {
    }

    /** The client turned notifications of the characteristic on; runs on the device's own thread. */
    protected void onNotificationsEnabled(Link link, UUID characteristic) {
    }

    /**
     * Joins a GATT client the app opened to this device. Returns the callback the radio is to call
     * from now on; it hands every event on to the app's callback. When the device is in range, the
     * link comes up a moment later through linkUp; hangUp breaks it from the radio's side.
     */
    public BluetoothGattCallback accept(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattService service,
                                        Runnable linkUp, Runnable hangUp) {
        Link previous = link;
        if (previous != null) {
            previous.down();
        }
        Link created = new Link(gatt, app, service, hangUp);
        link = created;
        if (inRange) {
            created.later(100, () -> {
                if (inRange && link == created) {
                    linkUp.run();
                }
            });
        }
        return created;
    }

    /** One connection to a client, with the device's own thread for its work. */
    public class Link extends BluetoothGattCallback {

        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattService service;
        private final Runnable hangUp;
        private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, name + " link");
            thread.setDaemon(true);
            return thread;
        });
        private volatile boolean up;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattService service, Runnable hangUp) {
            this.gatt = gatt;
            this.app = app;
            this.service = service;
            this.hangUp = hangUp;
        }

        /** Runs the action on the device's thread after the delay. */
        public void later(long millis, Runnable action) {
            if (!worker.isShutdown()) {
                worker.schedule(guarded(action), millis, TimeUnit.MILLISECONDS);
            }
        }

        /** Runs the action on the device's thread every period until cancelled or the link ends. */
        public ScheduledFuture<?> every(long millis, Runnable action) {
            return worker.scheduleAtFixedRate(guarded(action), millis, millis, TimeUnit.MILLISECONDS);
        }

        private Runnable guarded(Runnable action) {
            return () -> {
                try {
                    action.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            };
        }

        /** Sends the value as a notification of the characteristic, if the client turned them on. */
        public boolean notify(UUID characteristic, byte[] value) {
            BluetoothGattCharacteristic ch = service.getCharacteristic(characteristic);
            if (!up || ch == null) {
                return false;
            }
            BluetoothGattDescriptor config = ch.getDescriptor(CLIENT_CONFIG);
            if (config == null || !Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                return false;
            }
            byte[] sent = value.clone();
            ch.setValue(sent);
            app.onCharacteristicChanged(gatt, ch, sent);
            return true;
        }

        /** Breaks this link from the device's side. */
        public void hangUp() {
            hangUp.run();
        }

        private void down() {
            up = false;
            worker.shutdownNow();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                up = true;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                down();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue() != null ? ch.getValue().clone() : new byte[0];
            app.onCharacteristicWrite(g, ch, status);
            if (up) {
                later(0, () -> onWrite(this, ch.getUuid(), value));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
            if (up && CLIENT_CONFIG.equals(descriptor.getUuid())
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                UUID characteristic = descriptor.getCharacteristic().getUuid();
                later(0, () -> onNotificationsEnabled(this, characteristic));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            app.onCharacteristicChanged(g, ch, value);
        }
    }
}
