// Robolectric shadow of BluetoothAdapter that puts the simulated Bluetooth LE devices
// (BleDeviceSimulator, OximeterSimulator) in radio range: a discovery (startDiscovery) reports them
// with ACTION_FOUND and ends with ACTION_DISCOVERY_FINISHED, a BLE scan finds them, and a GATT
// connection to one of them (connectGatt) reaches the simulated device. Registered in
// robolectric.properties (or with @Config(shadows = ...)).
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.List;

@Implements(BluetoothAdapter.class)
public class ShadowBleAdapter extends ShadowBluetoothAdapter {

    /** How long a discovery runs when nobody cancels it. */
    private static final long DISCOVERY_MILLIS = 12000;

    private static BleDeviceSimulator collector;
    private static OximeterSimulator oximeter;

    @RealObject
    private BluetoothAdapter realAdapter;

    private final Runnable discoveryOver = () -> cancelDiscovery();
    private Handler main;

    /**
     * Switches Bluetooth on and puts a freshly powered BLE measuring device and pulse oximeter in
     * range; the devices of an earlier install go out of range.
     */
    public static void install() {
        if (collector != null) {
            collector.setInRange(false);
            oximeter.setInRange(false);
        }
        collector = new BleDeviceSimulator();
        oximeter = new OximeterSimulator();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        for (GattPeripheral peripheral : peripherals()) {
            BluetoothDevice device = adapter.getRemoteDevice(peripheral.getAddress());
            ShadowBluetoothDevice shadow = shadowOf(device);
            shadow.setName(peripheral.getName());
            shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
            shadow.setGattConnectionInterceptor(gatt -> join(peripheral, gatt));
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                    new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos()));
        }
    }

    public static BleDeviceSimulator collector() {
        return collector;
    }

    public static OximeterSimulator oximeter() {
        return oximeter;
    }

    private static List<GattPeripheral> peripherals() {
        return collector == null ? Arrays.asList() : Arrays.asList(collector, oximeter);
    }

    /** A GATT client the app opened: it discovers the device's service and talks to the device. */
    private static void join(GattPeripheral peripheral, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = peripheral.newService();
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
            if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                shadow.allowCharacteristicNotification(ch);
            }
        }
        String address = peripheral.getAddress();
        shadow.setGattCallback(peripheral.accept(gatt, shadow.getGattCallback(), service,
                () -> shadow.notifyConnection(address), () -> shadow.notifyDisconnection(address)));
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (!realAdapter.isEnabled() || !super.startDiscovery()) {
            return false;
        }
        for (GattPeripheral peripheral : peripherals()) {
            if (peripheral.isInRange()) {
                BluetoothDevice device = realAdapter.getRemoteDevice(peripheral.getAddress());
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_NAME, peripheral.getName())
                        .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
            }
        }
        if (main == null) {
            main = new Handler(Looper.getMainLooper());
        }
        main.postDelayed(discoveryOver, DISCOVERY_MILLIS);
        return true;
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        boolean wasDiscovering = isDiscovering();
        super.cancelDiscovery();
        if (wasDiscovering) {
            main.removeCallbacks(discoveryOver);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        return true;
    }
}
