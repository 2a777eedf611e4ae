// Robolectric shadow of BluetoothSocket for sockets to the classic device stand-in (ClassicDevice):
// their streams are the device link's, which, unlike the default shadow's pipes, outlive the app's
// reader threads (the app reads one socket from several threads in turn). Registered in
// robolectric.properties. Like the host, it broadcasts the link's ACL connection when the socket
// connects and its loss when the socket closes.
package stubs.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowRfcommSocket extends ShadowBluetoothSocket {

    private InputStream input;
    private OutputStream output;
    private BluetoothDevice device;
    private boolean linked;

    void attach(InputStream input, OutputStream output, BluetoothDevice device) {
        this.input = input;
        this.output = output;
        this.device = device;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        super.connect();
        if (device != null && !linked) {
            linked = true;
            broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        }
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        if (linked) {
            linked = false;
            broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        }
    }

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return input != null ? input : super.getInputStream();
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return output != null ? output : super.getOutputStream();
    }
}
