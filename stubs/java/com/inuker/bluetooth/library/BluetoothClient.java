// Stand-in for BluetoothClient of the inuker BluetoothKit library (com.inuker.bluetooth:library), which
// the registry does not serve. Built on Android's BluetoothAdapter, BluetoothLeScanner and
// BluetoothGatt.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every callback reaches the caller on the main thread. Codes: 0 success, -1 failure; connect
 * status 16 connected, 32 disconnected.
 */
public class BluetoothClient implements IBluetoothClient {

    private static final int CODE_SUCCESS = 0;
    private static final int CODE_FAILED = -1;
    private static final int STATUS_CONNECTED = 16;
    private static final int STATUS_DISCONNECTED = 32;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothStateListener> stateListeners = new ArrayList<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private final Map<String, Connection> connections = new HashMap<>();
    private boolean lastEnabled;
    private Search search;

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
        lastEnabled = isBluetoothOpened();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    stateChanged(state == BluetoothAdapter.STATE_ON);
                }
            }
        };
        this.context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                Build.VERSION.SDK_INT >= 33 ? Context.RECEIVER_NOT_EXPORTED : 0);
    }

    private void stateChanged(boolean enabled) {
        if (enabled == lastEnabled) {
            return;
        }
        lastEnabled = enabled;
        for (BluetoothStateListener listener : new ArrayList<>(stateListeners)) {
            listener.onBluetoothStateChanged(enabled);
        }
    }

    @Override
    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.remove(listener);
    }

    public boolean isBluetoothOpened() {
        return adapter != null && adapter.isEnabled();
    }

    /** Asks the adapter to turn on; listeners hear of it when it is on. */
    public boolean openBluetooth() {
        boolean asked = adapter != null && adapter.enable();
        handler.post(() -> stateChanged(isBluetoothOpened()));
        return asked;
    }

    @Override
    public void search(SearchRequest request, SearchResponse response) {
        stopSearch();
        search = new Search(request, response);
        search.start();
    }

    @Override
    public void stopSearch() {
        if (search != null) {
            Search current = search;
            search = null;
            current.stopScan();
            current.response.onSearchCanceled();
        }
    }

    @Override
    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        Connection existing = connections.get(mac);
        if (existing != null && existing.connected && existing.profile != null) {
            handler.post(() -> response.onResponse(CODE_SUCCESS, existing.profile));
            return;
        }
        if (existing != null) {
            existing.close();
        }
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            handler.post(() -> response.onResponse(CODE_FAILED, null));
            return;
        }
        Connection connection = new Connection(mac, options, response);
        connections.put(mac, connection);
        connection.connect();
    }

    @Override
    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list == null) {
            list = new ArrayList<>();
            statusListeners.put(mac, list);
        }
        list.add(listener);
    }

    @Override
    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list != null) {
            list.remove(listener);
        }
    }

    private void notifyStatus(String mac, int status) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list != null) {
            for (BleConnectStatusListener listener : new ArrayList<>(list)) {
                listener.onConnectStatusChanged(mac, status);
            }
        }
    }

    @Override
    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        Connection connection = connections.get(mac);
        BluetoothGattCharacteristic ch = null;
        if (connection != null && connection.connected) {
            BluetoothGattService gattService = connection.gatt.getService(service);
            ch = gattService != null ? gattService.getCharacteristic(character) : null;
        }
        if (ch == null || !connection.gatt.setCharacteristicNotification(ch, true)) {
            handler.post(() -> response.onResponse(CODE_FAILED));
            return;
        }
        connection.notifyResponses.put(service + "/" + character, response);
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            handler.post(() -> response.onResponse(CODE_SUCCESS));
            return;
        }
        connection.descriptorResponses.put(descriptor, response);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.descriptorResponses.remove(descriptor);
            handler.post(() -> response.onResponse(CODE_FAILED));
        }
    }

    @Override
    public void disconnect(String mac) {
        Connection connection = connections.get(mac);
        if (connection != null) {
            connection.close();
        }
    }

    /** One search: the bonded devices, then the devices a Bluetooth LE scan finds, each once. */
    private class Search extends ScanCallback {

        final SearchResponse response;
        private final long durationMillis;
        private final Set<String> found = new HashSet<>();
        private final Runnable timeout = this::finish;
        private BluetoothLeScanner scanner;

        Search(SearchRequest request, SearchResponse response) {
            this.response = response;
            // Unlike the BluetoothKit library, which runs the requested number of separate scans
            // of the given duration one after another, this stub runs one continuous LE scan for
            // duration times the count, with a count below 1 taken as 1; for example, 10000 ms and
            // 3 times gives one 30000 ms scan, and the search stops once.
            this.durationMillis = (long) request.getDuration() * Math.max(1, request.getTimes());
        }

        void start() {
            handler.post(() -> {
                if (search != this) {
                    return;
                }
                response.onSearchStarted();
                if (!isBluetoothOpened()) {
                    finish();
                    return;
                }
                Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                if (bonded != null) {
                    for (BluetoothDevice device : bonded) {
                        deviceFound(device, 0, null);
                    }
                }
                scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.startScan(this);
                }
                handler.postDelayed(timeout, durationMillis);
            });
        }

        private void deviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (search == this && found.add(device.getAddress())) {
                response.onDeviceFounded(new SearchResult(device, rssi, scanRecord));
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] record = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
            handler.post(() -> deviceFound(result.getDevice(), result.getRssi(), record));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        void stopScan() {
            handler.removeCallbacks(timeout);
            if (scanner != null) {
                scanner.stopScan(this);
                scanner = null;
            }
        }

        private void finish() {
            if (search == this) {
                search = null;
                stopScan();
                response.onSearchStopped();
            }
        }
    }

    /** One GATT connection with its retries, timeouts and notification responses. */
    private class Connection extends BluetoothGattCallback {

        final String mac;
        final BleConnectOptions options;
        final BleConnectResponse response;
        final Map<String, BleNotifyResponse> notifyResponses = new ConcurrentHashMap<>();
        final Map<BluetoothGattDescriptor, BleNotifyResponse> descriptorResponses = new ConcurrentHashMap<>();
        BluetoothGatt gatt;
        BleGattProfile profile;
        boolean connected;
        private boolean responded;
        private boolean closed;
        private int connectAttempts;
        private int discoverAttempts;
        private Runnable timeout;

        Connection(String mac, BleConnectOptions options, BleConnectResponse response) {
            this.mac = mac;
            this.options = options;
            this.response = response;
        }

        void connect() {
            connectAttempts++;
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            schedule(options.connectTimeout, this::connectFailed);
        }

        private void schedule(int millis, Runnable action) {
            cancelTimeout();
            timeout = action;
            handler.postDelayed(timeout, millis);
        }

        private void cancelTimeout() {
            if (timeout != null) {
                handler.removeCallbacks(timeout);
                timeout = null;
            }
        }

        private void connectFailed() {
            if (closed) {
                return;
            }
            cancelTimeout();
            if (connectAttempts <= options.connectRetry) {
                connected = false;
                gatt.close();
                connect();
            } else {
                close();
            }
        }

        private void discover() {
            discoverAttempts++;
            schedule(options.serviceDiscoverTimeout, this::discoverFailed);
            if (!gatt.discoverServices()) {
                handler.post(this::discoverFailed);
            }
        }

        private void discoverFailed() {
            if (closed || profile != null) {
                return;
            }
            cancelTimeout();
            if (discoverAttempts <= options.serviceDiscoverRetry) {
                discover();
            } else {
                close();
            }
        }

        private void respond(int code) {
            if (!responded) {
                responded = true;
                response.onResponse(code, code == CODE_SUCCESS ? profile : null);
            }
        }

        /** Ends the connection; a connect still under way fails. */
        void close() {
            if (closed) {
                return;
            }
            closed = true;
            cancelTimeout();
            connections.remove(mac);
            boolean wasConnected = connected;
            connected = false;
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            respond(CODE_FAILED);
            if (wasConnected) {
                notifyStatus(mac, STATUS_DISCONNECTED);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (closed || g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true;
                    cancelTimeout();
                    notifyStatus(mac, STATUS_CONNECTED);
                    discover();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (responded) {
                        close();
                    } else {
                        if (connected) {
                            connected = false;
                            notifyStatus(mac, STATUS_DISCONNECTED);
                        }
                        connectFailed();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (closed || g != gatt || profile != null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    cancelTimeout();
                    profile = new BleGattProfile(g.getServices());
                    respond(CODE_SUCCESS);
                } else {
                    discoverFailed();
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            BleNotifyResponse r = descriptorResponses.remove(descriptor);
            if (r != null) {
                handler.post(() -> r.onResponse(status == BluetoothGatt.GATT_SUCCESS ? CODE_SUCCESS : CODE_FAILED));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            delivered(ch, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            delivered(ch, ch.getValue());
        }

        private void delivered(BluetoothGattCharacteristic ch, byte[] value) {
            if (value == null) {
                return;
            }
            UUID service = ch.getService().getUuid();
            BleNotifyResponse r = notifyResponses.get(service + "/" + ch.getUuid());
            if (r != null) {
                byte[] copy = value.clone();
                handler.post(() -> r.onNotify(service, ch.getUuid(), copy));
            }
        }
    }
}
