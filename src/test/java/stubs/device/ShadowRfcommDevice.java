// Robolectric shadow of BluetoothDevice that reaches the classic device stand-in (ClassicDevice):
// Robolectric does not shadow createInsecureRfcommSocketToServiceRecord, so this one gives the app
// a socket whose streams lead to the simulated device. Registered in robolectric.properties.
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowRfcommDevice extends ShadowBluetoothDevice {

    private static ClassicDevice device;

    @RealObject
    private BluetoothDevice realDevice;

    /**
     * Switches Bluetooth on and pairs a freshly powered simulated classic device, as a user does
     * in the system's Bluetooth settings; returns it so its state can be changed.
     */
    public static ClassicDevice start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = adapter.getRemoteDevice(ClassicDevice.ADDRESS);
        ShadowBluetoothDevice shadow = shadowOf(paired);
        shadow.setName(ClassicDevice.NAME);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(paired);
        shadowOf(adapter).setBondedDevices(bonded);
        device = new ClassicDevice();
        return device;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            throw new IOException("Bluetooth is off");
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowRfcommSocket shadow = Shadow.extract(socket);
        if (device != null && device.isPoweredOn() && ClassicDevice.ADDRESS.equals(realDevice.getAddress())) {
            Closeable[] streams = device.connect();
            shadow.attach((InputStream) streams[0], (OutputStream) streams[1], realDevice);
        } else {
            // The shadow's connect() throws this once the socket is closed.
            shadow.setConnectException(new IOException("read failed, socket might closed or timeout, read ret: -1"));
            socket.close();
        }
        return socket;
    }
}
