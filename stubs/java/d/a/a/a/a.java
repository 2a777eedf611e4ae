// Stand-in for the Bluetooth helper library known to the app only by its obfuscated name d.a.a.a.a
// (not served). It answers from the device's BluetoothAdapter.
package d.a.a.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.Collections;
import java.util.Set;

public class a {

    private final BluetoothAdapter adapter;

    public a(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
    }

    /** The bonded (paired) devices; empty without an adapter. */
    public Set<BluetoothDevice> a() {
        Set<BluetoothDevice> devices = adapter != null ? adapter.getBondedDevices() : null;
        return devices != null ? devices : Collections.<BluetoothDevice>emptySet();
    }

    /** Whether the device has a Bluetooth adapter. */
    public boolean b() {
        return adapter != null;
    }

    /** Whether Bluetooth is on. */
    public boolean c() {
        return adapter != null && adapter.isEnabled();
    }
}
