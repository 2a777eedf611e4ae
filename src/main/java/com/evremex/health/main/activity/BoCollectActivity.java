/*
 * Pulse-oximeter collection screen: it searches for a BLE device by name prefix, connects,
 * subscribes to notifications and parses the byte stream into SpO2, pulse rate, perfusion index
 * and waveform samples. Notification bytes are written into a ring buffer, and a loop on an I/O
 * thread drains it, checks packet headers and posts parsed values as EventBus events. Handlers on
 * the main thread update the views and append readings to lists. Collection ends on a packet gap
 * of over one second, a disconnect or the back button. stopBoCollect then disconnects, disposes
 * the loop subscription and saves one Record holding the readings as JSON.
 */
package com.evremex.health.main.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.evremex.health.R;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.core.BleConstants;
import com.evremex.health.core.CollectStatus;
import com.evremex.health.core.codec.RingBuffer;
import com.evremex.health.core.codec.SampleBuffer;
import com.evremex.health.core.measurement.BluetoothClientHolder;
import com.evremex.health.core.measurement.OximeterData;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.event.CollectStopEvent;
import com.evremex.health.event.DeviceConnectedEvent;
import com.evremex.health.event.VitalParamsEvent;
import com.evremex.health.event.WaveDataEvent;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.view.WaveLineView;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.RxSchedulers;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BoCollectActivity extends BaseActivity {

    private static final String TAG = "BoCollectActivity";
    /**
     * Incoming notifications are accepted only when both the service and the characteristic match
     * serviceUuid and notifyCharUuid.
     */
    private static final UUID serviceUuid = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID writeCharUuid = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID notifyCharUuid = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    // 蓝牙相关
    private static com.inuker.bluetooth.library.BluetoothClient bluetoothClient = BluetoothClientHolder.getClient();
    /**
     * Static, but rebuilt on every initView with the same BLE-only search settings.
     */
    private static SearchRequest searchRequest;
    /**
     * Stays null until a device with a matching name is found. onSearchStopped uses null to mean
     * "not found", and every later step that reads the address needs it set.
     */
    private SearchResult searchResult = null;

    private User user;
    /**
     * The CollectStatus object is shared through BleConstants.collectStatusByDevice, keyed by user
     * id, so it is serialized into the saved record as it stands at save time.
     */
    private CollectStatus collectStatus;
    /**
     * A value of 0 means no notify registration has succeeded yet on this connection, and
     * stopIfTimedOut never fires while it is 0.
     */
    private volatile long lastPacketTime ;

    // 接收蓝牙反馈数据的缓冲区
    private volatile RingBuffer receiveBuffer;

    @BindView(R.id.tv_toolbar)
    TextView tvToolbar;
    @BindView(R.id.tv_bo_device_status)
    TextView tvBoDeviceStatus;
    @BindView(R.id.tv_bo_sao2)
    TextView tvBoSao2;
    @BindView(R.id.tv_bo_pulse_rate)
    TextView tvBoPulseRate;
    @BindView(R.id.tv_bo_perfusion_index)
    TextView tvBoPerfusionIndex;
    @BindView(R.id.wave_line_bo)
    WaveLineView waveLineBo;

    /**
     * Stop flag for the parsing loop. It is cleared from the main thread in stopBoCollect.
     */
    private volatile boolean collecting = false;
    /**
     * Holds the subscription to the parsing loop; disposing it happens in unsubscribeAll, from
     * stopBoCollect and onPause.
     */
    private io.reactivex.disposables.Disposable dataDisposable;
    // Kept so onDestroy can take them off the shared client, which outlives this screen.
    private BluetoothStateListener bluetoothStateListener;
    private BleConnectStatusListener connectStatusListener;

    /**
     * These lists are created fresh at the start of handleReceivedBytes and filled on the main
     * thread by the VitalParamsEvent handler. saveBoRecord turns them into arrays.
     */
    private List<Integer> spo2Values;
    private List<Integer> pulseRateValues;
    private List<Float> perfusionValues;

    /**
     * processWaveData adds five samples per wave packet, and the WaveDataEvent handler redraws the
     * line from the buffer's whole contents.
     */
    private SampleBuffer waveBuffer;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_bo_collect;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Keeps the display awake for the length of the measurement, since collection runs only
        // while this screen is alive.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 设置 toolbar 标题
        final String currentUserName = CurrentUserPrefs.getInstance().getCurrentUserName();
        setTitleText(getString(R.string.pulse_oxygen_collect)+"-"+currentUserName);

        this.user = getCurrentUser();
        // With no current user nothing is searched or connected. loadCollectStatus also needs a
        // non-null user for its map key.
        if (user == null) {
            return;
        }
        loadCollectStatus();

        SearchRequest.Builder builder = new SearchRequest.Builder();
        // BLE-only search, 5000 ms per pass with a count of 3; onSearchStopped reports failure
        // once the search ends without a match.
        builder.searchBluetoothLeDevice(5000, 3);
        searchRequest = builder.build();

        // If Bluetooth becomes available later, for example after openBluetooth below, the search
        // is started again.
        bluetoothClient.registerBluetoothStateListener(bluetoothStateListener = new BluetoothStateListener() {
            @Override
            public void onBluetoothStateChanged(boolean available) {
                if (available) {
                    startSearch();
                } else {
                    tvBoDeviceStatus.setText(R.string.cannot_enable_bluetooth);
                }
            }
        });

        // 先开启蓝牙才能搜索到设备
        if (!bluetoothClient.isBluetoothOpened()) {
            bluetoothClient.openBluetooth();
        }
        startSearch();
    }


    /**
     * 搜索设备
     */
    private void startSearch() {
        bluetoothClient.search(searchRequest, new SearchResponse() {
            @Override
            public void onDeviceFounded(SearchResult result) {
                // The name is upper-cased first, so the prefix test ignores the device name's
                // letter case.
                String bleDeviceName = result.getName().toUpperCase();
                if (bleDeviceName.startsWith("PC-60F")) {
                    // 一旦找到指定名称的蓝牙设备, 立即开始连接
                    Log.d(TAG, "onDeviceFounded: found the device = " + result.getName());
                    tvBoDeviceStatus.setText(getString(R.string.device_name) + result.getName());

                    dismissProgressDialog();
                    searchResult = result;
                    // Search stops at the first match. The event is handled on the main thread,
                    // where it registers the status listener and starts the connection.
                    bluetoothClient.stopSearch();
                    EventBus.getDefault().post(new DeviceConnectedEvent());
                }
            }

            @Override
            public void onSearchCanceled() {

            }

            @Override
            public void onSearchStopped() {
                dismissProgressDialog();
                // 如果 searchResult 还是 null, 说明搜索时间过了, 但是还没有搜索到指定名称的 BO 设备.
                if (searchResult == null) {
                    tvBoDeviceStatus.setText(R.string.not_find_device);
                    showErrorDialog(getString(R.string.not_find_device));
                }
            }

            @Override
            public void onSearchStarted() {
                tvBoDeviceStatus.setText(R.string.start_searching_device);
                showProgressDialog(getString(R.string.start_searching_device));
            }
        });
    }

    private void tryConnectBoDevice() {
        Log.d(TAG, "tryConnectBoDevice() called");
        BleConnectOptions.Builder builder = new BleConnectOptions.Builder();
        // Up to 3 connect attempts with a 20 s timeout each, then up to 3 service-discovery
        // attempts with a 10 s timeout each.
        builder.setConnectRetry(3);
        builder.setConnectTimeout(20000);
        builder.setServiceDiscoverRetry(3);
        builder.setServiceDiscoverTimeout(10000);
        BleConnectOptions options = builder.build();

        BluetoothClientHolder.getClient().connect(searchResult.getAddress(), options, (code, data) -> {
            BluetoothLog.d(String.format("profile:\n%s", data));

            // 0: 连接成功
            if (code == 0) {
                // 蓝牙连接成功, 开始接收 BLE 数据
                collecting = true;
                // Reset so the timeout check stays idle until notifyBoDevice's onResponse stamps
                // the time.
                lastPacketTime = 0;
                // A new 4096-byte buffer is made for each connection, before notify registration,
                // because onNotify writes into whatever buffer this field holds.
                receiveBuffer = new RingBuffer(4 * 1024 );
                // handleReceivedBytes loops while collecting is true, so it has to run
                // off the main thread.
                dataDisposable = Single.fromCallable(()->
                        handleReceivedBytes()
                ).compose(RxSchedulers.ioToMainSingle())
                        .subscribe(
                                value -> {
                                    Log.d(TAG, "connectBoDevice: handleReceivedBytes success.");
                                },
                                error -> {
                                    error.printStackTrace();
                                }
                        );
                // Notify is registered after the loop has been started, so bytes arriving from the
                // first notification have a reader.
                notifyBoDevice();
            }
        });
    }

    /**
     * Runs on an I/O thread until collecting goes false or stopIfTimedOut reports a gap. Results
     * leave only through EventBus events, and the returned true only marks normal completion.
     */
    private boolean handleReceivedBytes() {
        spo2Values = new ArrayList<>();
        pulseRateValues = new ArrayList<>();
        perfusionValues = new ArrayList<>();
        waveBuffer = new SampleBuffer(512);
        // 一直读取 ring buffer, 然后判断包头是否正常
        // 只要没有停止采集标志位: collecting == false, 就一直接收数据
        while (collecting) {
            // 等待数据到 receiveBuffer 中, 5字节是基本长度, 后面还需要数据.
            if (receiveBuffer.available() < 5) {
                if (stopIfTimedOut()) {
                    break;
                }
                continue;
            }
            // The 5-byte header gives the sync bytes (0xAA, 0x55) at 0 and 1 and the payload
            // length at 3.
            byte[] header = new byte[5];
            receiveBuffer.read(header, header.length);
            // 查看这些字节的包头是否正确
            if ((header[0] & 0xFF) != 0xAA || (header[1] & 0xFF) != 0x55) {
                AppLogger.errorTag(TAG,"handleReceivedBytes: received corrupt packet.");
                // 读取出来的不是包头, 应该丢弃前面的一个字节
                byte[] dropByte = new byte[1];
                // One byte is dropped on a failed sync check, so the next pass tries the header
                // one position later until a 0xAA 0x55 pair lines up.
                receiveBuffer.readDirect(dropByte, 1);
                continue;
            }
            // Example: a length byte of 5 means the loop waits for 9 bytes and reads them as one
            // packet. The length is at most 255, so at most 259 bytes are read.
            int payloadLength = header[3] & 0xFF;
            byte[] bytesToProcess = new byte[payloadLength + 4];
            // When the packet is not complete yet, the loop goes back to the top and reads the
            // header again on a later pass; only the timeout can end the wait.
            if (receiveBuffer.available() < payloadLength + 4) {
                // 等待后面的有效载荷数据到 ringBuffer 中.
                if (stopIfTimedOut()) {
                    break;
                }
                continue;
            }
            receiveBuffer.readDirect(bytesToProcess, payloadLength + 4);
            // 根据 cmdType 字段进行响应的处理
            if (bytesToProcess[2] == 240) {
                ignorePacket(bytesToProcess);
                continue;
            }
            // Only packets of type 15 are timed and dispatched, and packets of any other type are
            // dropped here.
            if (bytesToProcess[2] == 15) {
                // Example: a packet at 10,400 ms after one at 10,000 ms gives 400, under the
                // limit, so the stamp moves forward.
                long millisElapsed = System.currentTimeMillis() - lastPacketTime;
                // 如果数据包超过1000毫秒没有了, 就停止采集
                if (millisElapsed > 1000L) {
                    // lastPacketTime is not refreshed on this path, so later packets keep posting
                    // the event until collecting goes false. stopBoCollect ignores the repeats.
                    EventBus.getDefault().post(new CollectStopEvent());
                } else {
                    // 否则拿到数据, 继续处理;
                    lastPacketTime = System.currentTimeMillis();
                }
                // The packet is parsed even when it has just posted the stop event, so its values
                // still reach the handlers.
                dispatchPacket(bytesToProcess);
            }
        }


        return true;
    }

    /**
     * Example: if lastPacketTime is 20,000 and the clock reads 21,001, this posts CollectStopEvent
     * and the loop breaks. While lastPacketTime is 0 it never stops.
     */
    private boolean stopIfTimedOut() {
        if (lastPacketTime > 0 && System.currentTimeMillis() - lastPacketTime > 1000L) {
            EventBus.getDefault().post(new CollectStopEvent());
            return true;
        }
        return false;
    }

    /**
     * Reuses the user's existing CollectStatus or creates and registers one. The else branch calls
     * user.getUserId() and relies on initView having returned early for a null user.
     */
    private void loadCollectStatus() {
        if (user != null && BleConstants.collectStatusByDevice.containsKey(user.getUserId())) {
            collectStatus = BleConstants.collectStatusByDevice.get(user.getUserId());
        } else {
            collectStatus = new CollectStatus();
            BleConstants.collectStatusByDevice.put(user.getUserId(), collectStatus);
        }
        Log.d(TAG, "loadCollectStatus: collectStatus = " + collectStatus);

    }

    // 监听蓝牙连接状态, 显示在 tvBoDeviceStatus TextView 上.

    private void listenConnectState() {
        // The listener is registered only after a device is found. connectStatusListener stays
        // null otherwise, which onDestroy checks before unregistering.
        if (searchResult != null) {
            bluetoothClient.registerConnectStatusListener(searchResult.getAddress(), connectStatusListener = new BleConnectStatusListener() {
                @Override
                public void onConnectStatusChanged(String mac, int connectStatus) {
                    // 16: 已连接, 32: 已断开
                    if (connectStatus == 16) {
                        tvBoDeviceStatus.setText(R.string.device_status_connected);
                    } else if (connectStatus == 32) {
                        tvBoDeviceStatus.setText(R.string.device_status_disconnected);
                        // A disconnect stops collection and disposes the parsing subscription.
                        stopBoCollect();
                    }
                }
            });
        }
    }

    /**
     * Subscribes to the notify characteristic. A success response starts the packet-gap clock, and
     * every notification value is appended to receiveBuffer.
     */
    private void notifyBoDevice() {
        // 准备接收数据
        Log.d(TAG, "notifyBoDevice: ");
        bluetoothClient.notify(searchResult.getAddress(), serviceUuid, notifyCharUuid, new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                if (service.equals(serviceUuid) && character.equals(notifyCharUuid)) {
                    // 收集来自血氧设备的原始数据byte[]到 receiveBuffer 中
                    receiveBuffer.write(value, value.length);
                }
            }

            @Override
            public void onResponse(int code) {
                // 注册 notify 的结果
                Log.d(TAG, "notifyBoDevice(): onResponse: code = " + code);
                if (code == 0) {
                    tvBoDeviceStatus.setText(R.string.registering_callback_ok);

                    // Stamping here arms the one-second timeout for the case where no data arrives
                    // at all after registration.
                    lastPacketTime = System.currentTimeMillis();
                } else {
                    tvBoDeviceStatus.setText(R.string.registering_callback_fail);
                }
            }
        });
    }

    /**
     * 根据不同类型的 data 来分发数据
     * @param bytes
     */
    private void dispatchPacket(byte[] bytes) {
        // Index 4 holds the data type, so shorter packets carry nothing to dispatch.
        if (bytes.length < 5) {
            return;
        }
        // Type 1 carries the vital parameters and type 2 carries the waveform; any other type is
        // ignored.
        final byte dataType = bytes[4];
        switch (dataType){
            case 1:
                processBoParams(bytes);
            break;
            case 2:
                processWaveData(bytes);
            break;
            default:break;
        }
    }

    /**
     * 处理 血氧参数
     * @param bytes
     */
    private void processBoParams(byte[] bytes) {
        // The fields run up to index 8, so at least 9 bytes are required.
        if (bytes.length < 9) {
            return;
        }
        int spo2 = bytes[5] & 0x000000FF;
        // Pulse rate is little-endian over bytes 6 and 7. Example: bytes 6 = 0x04 and 7 = 0x01
        // give 0x0104 = 260, and 0x48 with 0x00 gives 72.
        int pulseRate = (bytes[7] << 8) & 0x0000FF00 | (bytes[6] & 0x000000FF);
        // The device sends tenths: 25 is 2.5.
        int perfusionIndex = bytes[8] & 0x000000FF;

        Log.d(TAG, "processBOParams: sao2 = " + spo2);
        Log.d(TAG, "processBOParams: pulseRate = " + pulseRate);
        Log.d(TAG, "processBOParams: perfusionIndex = " + perfusionIndex);

        EventBus.getDefault().post(new VitalParamsEvent(spo2, pulseRate, perfusionIndex / 10f));
    }

    /**
     * 处理 血氧波形
     * @param bytes
     */
    private void processWaveData(byte[] bytes) {
        // Five samples sit at indexes 5 to 9, so at least 10 bytes are required.
        if (bytes.length < 10) {
            return;
        }
        int val;
        for (int i = 5; i < 10; i++){
            byte byteVal = bytes[i];
            // The top bit is masked off and the value is shifted down 3, giving 0 to 15. Example:
            // 0xC8 becomes 0x48 = 72, and 72 >> 3 = 9.
            val = (bytes[i] & 0x7F) >> 3;
            waveBuffer.add(val);
        }
        //触发UI Update事件
        EventBus.getDefault().post(new WaveDataEvent());
    }

    /**
     * Runs only from stopBoCollect, once per collection. It needs searchResult, user and the three
     * value lists to be set.
     */
    private void saveBoRecord() {

        Log.d(TAG, "saveBoRecord() called");
        // 血氧检查结果
        OximeterData oximeterData = new OximeterData();
        oximeterData.setDeviceName(searchResult.getName());    // 保存蓝牙设备名称

        // The boxed lists are copied into primitive arrays in arrival order for OximeterData.
        int[] spo2Array = new int[spo2Values.size()];
        for (int i = 0; i < spo2Values.size(); i++) {
            spo2Array[i] = spo2Values.get(i);
        }
        oximeterData.setSao2(spo2Array);

        int[] pulseRateArray = new int[pulseRateValues.size()];
        for (int i = 0; i < pulseRateValues.size(); i++) {
            pulseRateArray[i] = pulseRateValues.get(i);
        }
        oximeterData.setPulseRate(pulseRateArray);

        float[] perfusionIndexArray = new float[perfusionValues.size()];
        for (int i = 0; i < perfusionValues.size(); i++) {
            perfusionIndexArray[i] = perfusionValues.get(i);
        }
        oximeterData.setPerfusionIndex(perfusionIndexArray);

        // 保存Record
        Record record = new Record();
        record.setRecordPath("");
        record.setZippedRecordPath("");
        record.setSyncMask("");
        record.setUserId(user.getUserId());

        Gson gson = new Gson();
        // The body status is stored as the JSON of the shared CollectStatus, and the oximeter
        // values go into boResult as JSON.
        String collectStatusStr = gson.toJson(collectStatus);
        record.setBodyStatus(collectStatusStr);

        record.setGainArray("");

        String boResult = new GsonBuilder().create().toJson(oximeterData);
        record.setBoResult(boResult);

        record.save();
        BleConstants.enabled = true;
        Log.d(TAG, "saveBoRecord: record = " + record);
    }

    /**
     * 点击返回时候的处理
     */
    @OnClick(R.id.ib_toolbar)
    public void onViewClicked() {
        Log.d(TAG, "onViewClicked() called: isCollecting = "+ collecting);
        // A screen left before any connection finishes without saving a record.
        if (collecting) {
            stopBoCollect();
        }
        finish();
    }

    /**
     * 直接忽略该数据包
     */
    private void ignorePacket(byte[] data) {}

    /**
     * 停止收集血氧
     *
     */
    private synchronized void stopBoCollect() {
        // synchronized together with the collecting check lets only the first of several stop
        // requests disconnect and save. The disconnect callback, repeated stop events and the back
        // button can all call this.
        Log.d(TAG, "stopBoCollect() called");
        if (!collecting) {
            return;
        }
        // Clearing the flag ends the parsing loop on its next pass.
        collecting = false;
        bluetoothClient.disconnect(searchResult.getAddress());
        unsubscribeAll();

        saveBoRecord();
    }

    private void unsubscribeAll() {
        Log.d(TAG, "unsubscribeAllDisposables() called");
        // 取消订阅!
        if (dataDisposable != null && !dataDisposable.isDisposed()) {
            dataDisposable.dispose();
        }
    }

    /**
     * 找到设备后, 监听连接状态并尝试连接血氧设备
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(DeviceConnectedEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");
        listenConnectState();
        tryConnectBoDevice();
    }

    /**
     * 用于接收BO数据采集停止的消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(CollectStopEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");
        stopBoCollect();
    }

    /**
     * 用于更新界面显示血氧参数
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(VitalParamsEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");

        // 显示到 ui 界面上
        if (event.spo2 > 0) {
            spo2Values.add(event.spo2);
            tvBoSao2.setText(event.spo2 + "%");
        }
        if (event.pulseRate > 0) {
            pulseRateValues.add(event.pulseRate);
            tvBoPulseRate.setText(event.pulseRate + "bpm");
        }
        if (event.perfusionIndex > 0) {
            perfusionValues.add(event.perfusionIndex);
            tvBoPerfusionIndex.setText(String.valueOf(event.perfusionIndex));
        }
    }

    /**
     * 更新波形显示
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(WaveDataEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");

        // 显示到 ui 波形界面上
        if (waveBuffer.size() > 0) {
            waveLineBo.setData(waveBuffer.toArray(),0,waveBuffer.size(),null);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Only the subscription is disposed here; collecting and the Bluetooth connection are left
        // as they are.
        this.unsubscribeAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag lets the loop end, and both listeners are removed from the shared
        // static client so it stops calling into this destroyed screen.
        collecting = false;
        bluetoothClient.unregisterBluetoothStateListener(bluetoothStateListener);
        // connectStatusListener is only set when searchResult was non-null, so the address read
        // here has a device to come from.
        if (connectStatusListener != null) {
            bluetoothClient.unregisterConnectStatusListener(searchResult.getAddress(), connectStatusListener);
        }
    }
}
