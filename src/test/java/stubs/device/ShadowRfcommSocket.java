// Robolectric shadow of BluetoothSocket for sockets to the classic device stand-in (ClassicDevice):
// their streams are the device link's, which, unlike the default shadow's pipes, outlive the app's
// reader threads (the app reads one socket from several threads in turn). Registered in
// robolectric.properties.
package stubs.device;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowRfcommSocket extends ShadowBluetoothSocket {

    private InputStream input;
    private OutputStream output;

    void attach(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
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
