/*
 * Fills the list first with the adapter's bonded devices, then with each device a discovery
 * broadcast reports, skipping repeats by hardware address. The scan button restarts this, and the
 * receiver updates the status text when discovery ends. A tap stops discovery, stores the choice
 * in dataManager and leaves through goOn. The receiver is registered only on the full initView
 * path and is unregistered in onDestroy.
 */
package com.evremex.health.main.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.health.R;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.adapter.BlueToothDeviceAdapater;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices and those a scan finds; tapping one makes it the measuring
 * device (name, address and type: 2 for Bluetooth LE, 1 for classic). Opened at launch
 * (from_launch=true) it then goes on to the update check, and goes on at once when a device is
 * already chosen; opened from settings it returns there.
 */
public class DeviceListActivity extends BaseActivity {

    private static final String TAG = "DeviceListActivity";

    /**
     * The adapter is given this same list and reads it directly, so each change here is followed
     * by notifyDataSetChanged.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private BlueToothDeviceAdapater adapter;
    private BluetoothAdapter bluetoothAdapter;
    private TextView tvState;
    private boolean fromLaunch;
    /**
     * Stays false when initView leaves early through goOn, so onDestroy does not unregister a
     * receiver that was never registered.
     */
    private boolean receiverRegistered;

    /**
     * ACTION_FOUND adds one device per broadcast. The finished action replaces the scanning text
     * with either the empty message or the pick message.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                addDevice(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                showState();
            }
        }
    };

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_list;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        fromLaunch = getIntent().getBooleanExtra("from_launch", false);
        // At launch with a type already stored (1 or 2, as selectDevice sets it), the list is
        // skipped, so the views, adapter and receiver are never set up.
        if (fromLaunch && dataManager.getFirmwareBluetoothType() != 0) {
            goOn();
            return;
        }

        setTitleText(getString(R.string.device_list_title));
        tvState = findViewById(R.id.tv_device_list_state);
        ListView listView = findViewById(R.id.lv_device_list);
        adapter = new BlueToothDeviceAdapater(this, devices);
        listView.setAdapter(adapter);
        // The position indexes devices directly; this holds because the adapter shows this same
        // list in the same order.
        listView.setOnItemClickListener((parent, view, position, id) -> selectDevice(devices.get(position)));

        findViewById(R.id.btn_device_list_scan).setOnClickListener(v -> startScan());
        View skip = findViewById(R.id.btn_device_list_skip);
        skip.setVisibility(fromLaunch ? View.VISIBLE : View.GONE);
        skip.setOnClickListener(v -> goOn());

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, filter);
        receiverRegistered = true;

        // Scans at once so the list fills without a tap on the scan button.
        startScan();
    }

    private void startScan() {
        // Clearing first means a rescan also drops devices that are no longer reported; bonded
        // devices are added back below.
        devices.clear();
        adapter.notifyDataSetChanged();
        // With no adapter, or with Bluetooth off, the list stays empty, the state text says so and
        // discovery is not started.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            adapter.notifyDataSetChanged();
            tvState.setText(R.string.device_list_bluetooth_off);
            return;
        }
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            addDevice(device);
        }
        // A running discovery is cancelled so that startDiscovery begins a fresh one.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // startDiscovery returns false when the scan cannot start. The state text then reflects
        // only the bonded devices already added.
        if (bluetoothAdapter.startDiscovery()) {
            tvState.setText(R.string.device_list_scanning);
        } else {
            showState();
        }
    }

    private void addDevice(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // Linear search by address, so a bonded device that discovery also reports, or a device
        // reported twice, appears once.
        for (BluetoothDevice known : devices) {
            if (known.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        devices.add(device);
        adapter.notifyDataSetChanged();
    }

    private void showState() {
        tvState.setText(devices.isEmpty() ? R.string.device_list_empty : R.string.device_list_pick);
    }

    private void selectDevice(BluetoothDevice device) {
        Log.d(TAG, "selectDevice: " + device.getName() + " " + device.getAddress());
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // Only DEVICE_TYPE_LE maps to 2; classic, dual-mode and unknown devices all map to 1.
        int type = device.getType() == BluetoothDevice.DEVICE_TYPE_LE ? 2 : 1;
        // The classic collect screens connect to a paired device of this name.
        if (type == 1 && device.getBondState() != BluetoothDevice.BOND_BONDED) {
            // createBond starts pairing in the background, and the choice below is stored without
            // waiting for it to finish.
            device.createBond();
        }
        dataManager.setFirmwareBluetoothName(device.getName());
        dataManager.setFirmwareBluetoothAddress(device.getAddress());
        dataManager.setFirmwareBluetoothType(type);
        goOn();
    }

    private void goOn() {
        // Only the launch path goes on to the update check; from settings, finish() alone returns
        // to the previous screen.
        if (fromLaunch) {
            startActivity(new Intent(this, CheckUpdateActivity.class));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Discovery is stopped here; otherwise the adapter would keep scanning after this screen
        // is gone.
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        if (receiverRegistered) {
            unregisterReceiver(discoveryReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }
}
