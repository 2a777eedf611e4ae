/*
 * Runs a repeating Bluetooth LE measurement loop. It scans for an LE device whose name matches,
 * connects GATT and turns on notifications for the data and command characteristics, then starts a
 * collect every 90 seconds and re-initialises the firmware every third round. The GATT callback
 * queues each incoming 20-byte notification. A DataHandler thread turns them into 256-point frames
 * that are drawn, fed to a live heart-rate estimate and encoded into a ring buffer, which a
 * RecordWriter thread appends to a text file. Stopping a collect sends the stop command, waits for
 * the queue and the buffer to empty, then zips and saves a Record and runs local analysis off the
 * main thread. EventBus events link most steps, which moves work from GATT binder threads and the
 * parser thread to main-thread subscribers.
 */
package com.evremex.health.main.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SnackbarUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ZipUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evremex.health.R;
import com.evremex.health.app.CurrentUserLookup;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.BleConstants;
import com.evremex.health.core.ExerciseState;
import com.evremex.health.core.MeasureCache;
import com.evremex.health.core.algorithm.LabResultDiagnoser;
import com.evremex.health.core.ble.command.BleFwCommand;
import com.evremex.health.core.codec.FrameDecoder;
import com.evremex.health.core.codec.PackedSampleDecoder;
import com.evremex.health.core.codec.RingBuffer;
import com.evremex.health.core.codec.SampleBuffer;
import com.evremex.health.core.codec.SignalFrame;
import com.evremex.health.event.AlivePacketEvent;
import com.evremex.health.event.ClearBleWaveformEvent;
import com.evremex.health.event.DeviceFoundEvent;
import com.evremex.health.event.DisconnectedEvent;
import com.evremex.health.event.GainSetEvent;
import com.evremex.health.event.ReconnectEvent;
import com.evremex.health.event.ReinitEvent;
import com.evremex.health.event.ServicesDiscoveredEvent;
import com.evremex.health.event.ServicesReadyEvent;
import com.evremex.health.event.StartFailedEvent;
import com.evremex.health.event.StartSearchEvent;
import com.evremex.health.event.WaveformDataEvent;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.DateFormatter;
import com.evremex.health.util.FrameEncoder;
import com.evremex.health.util.RxSchedulers;
import com.evremex.health.util.ToastHelper;
import com.evremex.health.core.CollectPosition;
import com.evremex.health.core.CollectStatus;
import com.evremex.health.core.DiagnoseResult;
import com.evremex.health.core.LocalAnalysisResult;
import com.evremex.health.core.WxCoreInterface;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.view.WaveformView;

import io.reactivex.Observable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 循环采集 Activity：通过蓝牙连接设备，反复执行
 * 「采集 → 保存 → 分析 → reinit」的单次采集过程。
 */
public class BleCollectLoopActivity extends BaseActivity {

    private static final String TAG = "BleCollectLoopActivity";

    @BindView(R.id.tv_headline)
    TextView tvHeadline;

    @BindView(R.id.tv_heart_rate)
    TextView tvHeartRate;

    @BindView(R.id.btn_finish)
    Button btnFinish;

    @BindView(R.id.btn_gain)
    Button btnGain;

    @BindView(R.id.view_waveform)
    WaveformView viewWaveform;

    /**
     * One core instance for the whole process; saveAndAnalyzeRecord and analyzeEcgSegment lock on
     * this object around their analysis calls, so a record analysis and a live heart-rate estimate
     * never run on it at the same time.
     */
    private static final WxCoreInterface wxCore = WxCoreInterface.getInstance();
    /**
     * Sequence number given to each SignalFrame in buildFrames on the parser thread;
     * prepareBleCollect resets it to 0, so numbering restarts with every collect.
     */
    volatile int frameIndex;
    /**
     * Set from the user's cached threshold once the user is loaded, replaced by the gain dialog,
     * and sent to the device by sendGain; volatile because the parser thread reads it in
     * handleCmdStartOk.
     */
    private volatile int gain;
    private int pendingGain;  // for setting gain, keep old gain before it has been set
    /**
     * prepareBleCollect fills all 90 slots with the gain of the moment; handleCmdStartOk writes
     * slot 0 again on the start acknowledgement, and saveRecord stores the array as its
     * Arrays.toString text.
     */
    private int[] gainArray;
    /**
     * Stays null until the user lookup finishes, or when the cache holds nothing for the user;
     * saveRecord and analyzeRecord both check for null before use.
     */
    private CollectStatus bodyStatus = null;
    /**
     * First value decoded from the latest voltage packet, copied into each saved record.
     */
    private int batteryPower;

    /**
     * initView replaces this default with the "collect_pos" extra; getStringExtra returns null
     * when the extra is absent, and that value is what saveRecord stores.
     */
    private String collectPosition = CollectPosition.P.getValue();
    /**
     * Becomes true in handleCmdStartOk when the device acknowledges start. It is cleared first in
     * stopCollect and on each new connection, and it decides whether back presses, button clicks,
     * reinit and reconnect paths must stop a collect first.
     */
    private volatile boolean collecting = false;
    /**
     * Set by reInitFirmware for its 20-second countdown and cleared when that countdown ends;
     * while it is set, the disconnect and start-failed handlers return before scheduling a second
     * reconnect.
     */
    private volatile boolean rebooting = false;
    /**
     * The user's data folder followed by the user id and "_"; startWriting appends a timestamp and
     * ".txt", and saveRecord builds the record id from the text after the last '_'.
     */
    private volatile String dataFolder;
    /**
     * Assigned in startWriting before the writer thread starts, so run() reads the new path;
     * stopCollect hands the current value to the save chain.
     */
    private volatile String recordFilePath;
    /**
     * Samples decoded but not yet framed; handleCmdData adds 8 per data packet and removes 256
     * when a frame is built.
     */
    private volatile int sampleCount;
    /**
     * Gaps in packet sequence numbers seen by checkSequence; each DataHandler constructor resets
     * it, so every record carries only its own count.
     */
    private volatile int missedSeqCount;
    /**
     * Number of data-begin packets seen in this collect, counted for either of the two header
     * codes in run().
     */
    private volatile int dataBeginCount;

    /**
     * Producer is onCharacteristicChanged on a binder thread, consumer is the DataHandler thread,
     * so a concurrent queue is used; prepareBleCollect replaces it, dropping packets left from the
     * prior collect.
     */
    private ConcurrentLinkedQueue<byte[]> bleDataQueue;
    /**
     * Staging arrays for PCG and ECG samples; handleCmdData appends here and shifts out each full
     * 256-point frame.
     */
    private int[] pcgSamples;
    private int[] ecgSamples;
    /**
     * Rolling ECG history that buildFrames feeds and analyzeEcgSegment reads for the live heart
     * rate.
     */
    private SampleBuffer ecgBuffer;
    /**
     * 8192-byte buffer between the parser thread, which writes encoded samples, and the
     * RecordWriter thread, which drains it into the record file.
     */
    private RingBuffer recordFifo;
    /**
     * A new instance is made for each collect, because each one wraps a Thread and a Java Thread
     * can be started only once.
     */
    private DataHandler receiveHandler;
    private RecordWriter recordWriter;

    // bluetooth
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Cleared when the discovery-finished broadcast arrives.
     */
    private volatile boolean discovering;
    /**
     * The matching device found by checkBlueToothDevice; tryConnectBtDevice and reconnectGatt both
     * connect to it, so a connect can happen only after a scan has matched.
     */
    private BluetoothDevice bleDevice;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic commandCharacteristic, dataCharacteristic;
    private volatile boolean connecting;
    private BroadcastReceiver bleReceiver;

    // subscription
    private Disposable collectSubscription;
    private User user;

    /**
     * tag the consecutive collect, so all these records belong to one collect can be found out,
     * when an actual consecutive collect starts, generate a random uuid to tag it.
     */
    private final String consecutiveCollectUuid = UUID.randomUUID().toString();

    /**
     * tag each record in consecutive collect, from 0
     */
    private volatile int consecutiveCollectIndex = 0;

    /**
     * Time of the last back press that showed the warning toast; it starts at creation time.
     */
    private long lastBackPressTime = System.currentTimeMillis();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ble_collect2;
    }

    @Override
    protected boolean isLoginRequired() { return false; }

    @Override
    protected boolean isDisplayHomeAsUp() {
        return false;
    }

    /**
     * Reads the collect position, keeps the screen on and registers the scan receiver before any
     * search can start, so no ACTION_FOUND broadcast is missed. The user lookup runs in the
     * background. Its result sets the title, body status, gain and data folder, and then posts
     * StartSearchEvent, so scanning starts only once gain and dataFolder exist.
     */
    @Override
    protected void initView(Bundle savedInstState) {
        // collect position p/a/t
        collectPosition = getIntent().getStringExtra("collect_pos");

        // 防止屏幕自动黑屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 注册 ble 设备搜索回调
        registerBleReceiver();

        // retrieve the current user
        io.reactivex.Single.fromCallable(CurrentUserLookup::findCurrentUser)
            .doOnSuccess(ret -> user = ret)
            .compose(RxSchedulers.ioToMainSingle())
            .subscribe(user -> {
                setTitleText(getString(R.string.title_activity_ble_collect3) + "-" + user.getUserName());
                bodyStatus = MeasureCache.getCollectStatus(user.getUserId());
                // The gain starts at the per-user threshold cached for this user, worked out from
                // their age and gender.
                gain = MeasureCache.thresholdFor(user.getUserId(), user.getAge(), user.getGender());
                dataFolder = user.getDataFolder() + user.getUserId() + "_";
                // Posted instead of called directly; the MAIN_ORDERED subscriber queues the search
                // on the main thread after this callback returns.
                EventBus.getDefault().post(new StartSearchEvent());
            });
    }

    @Override
    public void onBackPressed() {
        // When not collecting, a back press leaves at once. While collecting, the first press shows
        // a toast, and a second press within 1000 ms of it leaves.
        if (collecting) {
            long currentTime = System.currentTimeMillis();
            // Example: a press at 5000 ms shows the toast and stores 5000; a press at 5600 is 600
            // ms later and leaves; a press at 6200 instead is 1200 ms later and shows the toast
            // again.
            if (currentTime - lastBackPressTime < 1000) {
                super.onBackPressed();
            } else {
                lastBackPressTime = System.currentTimeMillis();
                ToastHelper.showLong(getString(R.string.collect_in_process_please_go_back_first_time));
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The parser thread posts this every 200 packets; in BACKGROUND mode EventBus calls the
     * subscriber on a posting thread that is not the main thread, so the alive command is written
     * from the parser thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(AlivePacketEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");
        sendAlivePacket();
    }

    /**
     * Posted by sendStartCmd when the start command could not be queued. The interval loop is
     * cancelled; unless a reinit countdown is already running, any collect is stopped and saved,
     * and a fresh GATT connection is made after 20 seconds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(StartFailedEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");

        cancelIntervalCollect();

        // A reinit countdown already ends in reconnectGatt, so a second countdown is not
        // scheduled.
        if (rebooting) { return; }
        if (collecting) {
            stopCollect(false);
        }

        // reconnect ble gatt after a countdown
        int delay = 20; // seconds
        // The interval ticks 0, 1, 2, … once a second until the 20-second timer fires, so the
        // toast counts down from 20; when the timer fires the stream completes and doOnComplete
        // reconnects.
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .takeUntil(Observable.timer(delay, TimeUnit.SECONDS))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete(this::reconnectGatt)
            .subscribe(aLong -> ToastHelper.showShort("Bluetooth disconnected, connect in " + (delay - aLong) + " seconds..."));
    }

    /**
     * Posted by the gain dialog's confirm button after gain has been updated; sends the new value
     * to the device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(GainSetEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");
        sendGain();
    }

    /**
     * Posted by checkBlueToothDevice from the scan receiver once bleDevice has been set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(DeviceFoundEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");
        tryConnectBtDevice();
    }

    /**
     * Posted 200 ms after handleBleGattService has set up notifications; starts the interval loop,
     * whose first collect begins at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ServicesReadyEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");
        startIntervalCollect();
    }

    /**
     * Posted from onConnectionStateChange on a binder thread and delivered on the main thread; it
     * follows the same cancel, stop and 20-second reconnect path as a failed start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DisconnectedEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");

        cancelIntervalCollect();

        if (rebooting) { return; }
        if (collecting) {
            stopCollect(false);
        }

        int delay = 20; // seconds
        // Same countdown as for a failed start: toasts from 20 down, then reconnectGatt on
        // completion.
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .takeUntil(Observable.timer(delay, TimeUnit.SECONDS))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete(this::reconnectGatt)
            .subscribe(aLong -> ToastHelper.showShort("Bluetooth disconnected, connect in " + (delay - aLong) + " seconds..."));
    }

    /**
     * onServicesDiscovered posts this from a binder thread, so the characteristic and descriptor
     * setup in handleBleGattService runs on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ServicesDiscoveredEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");
        handleBleGattService();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(StartSearchEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");
        startSearchBleDevice();
    }

    /**
     * Posted by prepareBleCollect at the start of each collect; the null check covers a call
     * before the views are bound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ClearBleWaveformEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");
        if (viewWaveform != null) {
            viewWaveform.reset();
        }
    }

    /**
     * One event per 256-point frame from buildFrames on the parser thread; MAIN_ORDERED queues the
     * drawing on the main thread in posting order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(WaveformDataEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");
        viewWaveform.appendSamples(event.frame, 256);
    }

    /**
     * Posted by handleCmdDataBegin when a data-begin packet arrives. The current collect is saved
     * first; two seconds later the loop is cancelled and the firmware re-initialised, and the
     * reconnect that follows restarts the loop through ServicesReadyEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ReinitEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");

        if (collecting) {
            stopCollect(false);
        }

        Observable.timer(2, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(aLong -> {
                cancelIntervalCollect();
                reInitFirmware();
            });
    }

    /**
     * Same path as ReinitEvent: save any collect, then after two seconds cancel the loop and
     * re-initialise the firmware.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ReconnectEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");

        if (collecting) {
            stopCollect(false);
        }

        Observable.timer(2, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(aLong -> {
                cancelIntervalCollect();
                reInitFirmware();
            });
    }

    /**
     * A running collect is stopped and saved on pause. In the other branch a start that was sent
     * but never acknowledged still has running threads, so only their stop flags are set and
     * nothing is saved.
     */
    @Override
    public void onPause() {
        // 离开前台时停止数据采集
        if (collecting) {
            stopCollect(false);
        } else if (receiveHandler != null) {
            // A start that was never acknowledged left its parser and writer running.
            receiveHandler.stopped = true;
            recordWriter.stopped = true;
        }

        // Leaving the foreground always ends this screen; onStop then cancels the loop and
        // releases the GATT client and the receiver.
        finish();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the 90-second loop so no new collect or reinit starts after the screen is gone.
        cancelIntervalCollect();

        // 关闭蓝牙设备搜索
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        // 关闭蓝牙连接
        if (bluetoothGatt != null) {
            // disconnect drops the link and close releases the client; the gattCallback gets no
            // further events once it is closed.
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }

        // 注销蓝牙广播接收器
        if (bleReceiver != null) {
            // Nulling the field stops a second unregister, which Android rejects with
            // IllegalArgumentException.
            unregisterReceiver(bleReceiver);
            bleReceiver = null;
        }

        dismissProgressDialog();
    }

    /**
     * Both buttons act only while a collect is running; finish stops with true, so the activity
     * ends once the record has been saved and analysed.
     */
    @OnClick({R.id.btn_gain, R.id.btn_finish})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_gain:
                if (collecting) { showGainDialog(); }
                break;

            case R.id.btn_finish:
                if (collecting) { stopCollect(true); }
                break;

            default:
                break;
        }
    }

    // 准备绑定设备-连接-采集过程中需要的对象
    private void prepareBleCollect(){
        // Builds fresh per-collect state: gain slots, packet queue, sample staging, ECG history,
        // record buffer, parser and writer. It must run before sendStartCmd succeeds, because
        // startCollect starts the threads of the objects made here.
        Log.d(TAG, "prepareBleCollect: ");

        // Every slot starts at the current gain; only slot 0 is rewritten later, in
        // handleCmdStartOk.
        gainArray = new int[90];
        for (int i = 0; i < 90; i++) { gainArray[i] = gain; }

        // A new queue means packets still left in the previous collect's queue are not parsed into
        // this record.
        bleDataQueue = new ConcurrentLinkedQueue<>();
        // Capacity 2048 is far above need: sampleCount is at most 248 before a packet adds 8, so
        // at most 256 entries are used before a frame is cut.
        pcgSamples = new int[2048];
        ecgSamples = new int[2048];
        sampleCount  = 0;
        frameIndex   = 0;

        EventBus.getDefault().post(new ClearBleWaveformEvent());

        ecgBuffer   = null;
        // 60 frames of 256 points, 15360 in all, the most that analyzeEcgSegment passes to the
        // core.
        ecgBuffer = new SampleBuffer(60 * 256);

        // The writer reads this buffer in blocks of 32 bytes, so 8192 bytes hold 256 such blocks.
        recordFifo  = new RingBuffer(8192);
        recordFifo.clear();

        // Constructing a DataHandler also resets missedSeqCount and dataBeginCount for the new
        // record.
        receiveHandler = new DataHandler();
        recordWriter   = new RecordWriter();

        // Called once per collect, before buildFrames passes any frame to filterPCG.
        wxCore.filterInit();
    }

    /**
     * 关闭现有的 ble Gatt 连接，然后新建一个连接
     */
    private void reconnectGatt() {
        // Drops any current client and opens a new one to bleDevice; the result arrives in
        // gattCallback.onConnectionStateChange, which starts service discovery and so leads back
        // to ServicesReadyEvent and a restarted loop.
        Log.d(TAG, "reConnectGattService() called");

        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        // The transport argument exists only from API 23; TRANSPORT_LE makes the connection use LE
        // on dual-mode devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = bleDevice.connectGatt(this,
                                                  false,
                                                  gattCallback,
                                                  BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = bleDevice.connectGatt(this, false, gattCallback);
        }
    }

    /**
     * 发送 re-init 命令给蓝牙硬件设备，重新初始化，
     * 倒计时结束后重新连接 Gatt
     */
    private void reInitFirmware() {
        // Sends the device its re-init command, waits 20 seconds, then reconnects. The rebooting
        // flag blocks both a second reinit and the disconnect-driven reconnects during that wait.
        Log.d(TAG, "reInitFirmWare() called");

        if (rebooting) {
            Log.d(TAG, "reInitFirmWare: rebooting now, will not reboot again.");
            return;
        }

        if (collecting) { stopCollect(false); }
        // Set before the command is sent, so the disconnect the device causes while
        // re-initialising returns early in the DisconnectedEvent handler.
        rebooting = true;

        // A failed write only shows an error; the countdown and reconnect below still run.
        if (!sendReInitCmd()) {
            showTitledErrorDialog(getString(R.string.title_ble_not_connected), "无法发送re-init命令");
        }

        int delay = 20;
        // Ticks once a second until the 20-second timer fires; doOnComplete reconnects, and
        // doFinally clears rebooting whether the stream completes or is disposed.
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .takeUntil(Observable.timer(delay, TimeUnit.SECONDS))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete(this::reconnectGatt)
            .doFinally(() -> rebooting = false)
            .subscribe(aLong -> ToastHelper.showShort("reconnecting Gatt Service in " + (delay - aLong) + " seconds..."));
    }

    /**
     * 保存并分析 record
     *
     * @param recordFilePath    record file path to save
     * @param finished          true to finish the activity after analysis
     */
    private void saveAndAnalyzeRecord(final String recordFilePath, boolean finished) {
        // Chain of three steps: saveRecord, then analyzeRecord on the io scheduler under the core
        // lock, then on the main thread finish if asked. The path is a parameter, so a later
        // startWriting can replace the field without changing which file this chain saves. An
        // error anywhere is only logged, and the record then stays unanalysed.
        io.reactivex.Single.fromCallable(() -> saveRecord(recordFilePath))
            .compose(RxSchedulers.ioToMainSingle())
            .doOnSubscribe(record -> ToastHelper.showShort("正在保存当前记录..."))
            .observeOn(Schedulers.io())
            .flatMap(record -> io.reactivex.Single.fromCallable(() -> {
                // The core is shared with the live heart-rate analysis of the next collect.
                synchronized (wxCore) {
                    analyzeRecord(record);
                }
                return true;
            }))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(success -> ToastHelper.showShort("正在分析当前记录..."))
            .subscribe(ret -> {
                Log.d(TAG, "saveAndAnalyzeRecord: finished.");
                // Only the finish button passes true; every other stop keeps the screen open for
                // the next round.
                if (finished) { finish(); }
            }, throwable -> AppLogger.errorTag(TAG, Log.getStackTraceString(throwable)));
    }

    /**
     * 保存当前 record
     *
     * @return 本次保存的 record
     */
    private Record saveRecord(String recordFilePath) {
        // Builds and stores a Record for a finished file: id, zip, sync mask, body status, gain
        // slots, sequence counters, series tag and battery. It then raises the user's record
        // count, and it is called from the save chain in the background.
        Log.d(TAG, "saveRecord: ");

        // fill the record
        Record record = new Record();

        // generate record id
        int underscoreIndex = recordFilePath.lastIndexOf("_");
        // The id is "rcd", then the first 10 characters of the device id, then the text between
        // the last '_' and the last '.'. Example: "…/7_123456.txt" gives the time text "123456".
        // Without an '_' before the '.', no id is set and only the final save below stores the
        // record.
        int dotIndex = recordFilePath.lastIndexOf(".");
        if (underscoreIndex != -1 && dotIndex != -1 && underscoreIndex < dotIndex) {
            String timeStr = recordFilePath.substring(underscoreIndex + 1, dotIndex);
            record.setRecordId("rcd" + DevicePrefs.getInstance().getDeviceId().substring(0, 10) + timeStr);
            record.save();
        }
        Log.d(TAG, "record_id = " + record.getRecordId() + ", recordFileName = " + recordFilePath);

        // Example: "7_123456.txt" zips to "7_123456.zip" next to it; both paths are stored even
        // when zipping fails.
        String zippedRecordFileName = recordFilePath.replace(".txt", ".zip");

        // 对采集到的原始数据 record 文件 zip 压缩处理
        zipRecordFile(recordFilePath, zippedRecordFileName);
        record.setRecordPath(recordFilePath);
        record.setZippedRecordPath(zippedRecordFileName);

        // a mask to tag all 64k data blocks with '0'
        long length = FileUtils.getFileLength(recordFilePath);
        // One '0' per started 64 KiB block, that is the length divided by 65536 and rounded up.
        // Example: 65536 bytes give 1, 65537 give 2, and an empty file gives an empty mask.
        int nlen = (int)length / (1024 * 64) + (length % (1024 * 64) == 0 ? 0 : 1);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < nlen; ++i) { sb.append('0'); }
        record.setSyncMask(sb.toString());

        record.setUserId(user.getUserId());

        // add bodyStatus
        String jsonBodyStatus = "";
        // With no body status the field is stored as an empty string rather than JSON.
        if (bodyStatus != null) {
            try {
                jsonBodyStatus = new Gson().toJson(bodyStatus);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                Log.e(TAG, "JsonSyntaxException happens." + e.toString());
            }
        }
        record.setBodyStatus(jsonBodyStatus);

        record.setCollectPosition(collectPosition);
        record.setGainArray(Arrays.toString(gainArray));

        /*
         * a missed sequence count of exactly 1 is not counted as an error
         */
        record.setErrorSeqNumber((missedSeqCount == 1 ? 0 : missedSeqCount));
        record.setDataBeginNumber(dataBeginCount);
        record.setConsecutiveCollectUuid(consecutiveCollectUuid);
        // Records of one screen share consecutiveCollectUuid and get indexes 0, 1, 2 … in the
        // order they are saved; the index is raised only after it has been copied.
        record.setConsecutiveCollectIndex(consecutiveCollectIndex);
        record.setBatteryPower(batteryPower);
        consecutiveCollectIndex += 1;
        record.save();

        // Each saved record raises the user's stored record count by one.
        int count = user.getRecordNumber();
        user.setRecordNumber(count + 1);
        user.save();

        BleConstants.enabled = true;

        return record;
    }

    /***************************** codes related to send/receive data & CMD *****************************/
    private void sendAlivePacket() {
        // Sent every 200 received packets. Like every command below, it sets the command
        // characteristic's value and writes it; a false return means Android did not queue the
        // write, and that is only logged.
        Log.d(TAG, "sendAlivePacket: ");
        commandCharacteristic.setValue(BleFwCommand.buildAliveCmd());
        if (!bluetoothGatt.writeCharacteristic(commandCharacteristic)) {
            Log.d(TAG, "sendAlivePacket: writeCharacteristic false, cannot send alive packet.");
        }
    }

    private void sendGain() {
        // Sends the current gain; runs on the main thread from GainSetEvent and on the parser
        // thread from handleCmdStartOk.
        Log.d(TAG, "sendGain: ");
        commandCharacteristic.setValue(BleFwCommand.buildSetGainCmd(gain));
        if (!bluetoothGatt.writeCharacteristic(commandCharacteristic)) {
            Log.d(TAG, "sendGain: writeCharacteristic false, cannot send set_gain packet.");
        }
    }

    /**
     * 给硬件设备发送 re-init 命令
     */
    private boolean sendReInitCmd() {
        // Returns whether the write was queued, so reInitFirmware can show an error while still
        // running its countdown.
        Log.d(TAG, "sendReInitCmd: ");
        commandCharacteristic.setValue(BleFwCommand.buildReInitCmd());
        if (!bluetoothGatt.writeCharacteristic(commandCharacteristic)) {
            Log.d(TAG, "sendReInitCmd: writeCharacteristic false, cannot send Re_init command.");
            return false;
        }
        Log.d(TAG, "sendReInitCmd: success");
        return true;
    }

    /**
     * Send a Start Conduct Command to the Device
     */
    private boolean sendStartCmd() {
        // On failure it posts StartFailedEvent, which leads to a 20-second reconnect, and returns
        // false, so startCollect does not start the parser or the writer.
        Log.d(TAG, "sendStartCmd() called");
        commandCharacteristic.setValue(BleFwCommand.buildStartCmd());
        if (!bluetoothGatt.writeCharacteristic(commandCharacteristic)) {
            AppLogger.errorTag(TAG, "sendStartCmd: writeCharacteristic returns false.");
            EventBus.getDefault().post(new StartFailedEvent());
            return false;
        }
        Log.d(TAG, "sendStartCmd: sent the start command.");
        return true;
    }

    private void sendStopCmd() {
        // Sent at the start of stopCollect, before the queue is drained, so the device stops
        // adding packets while the rest is parsed.
        Log.d(TAG, "sendStopCmd: ");
        commandCharacteristic.setValue(BleFwCommand.buildStopCmd());
        if (!bluetoothGatt.writeCharacteristic(commandCharacteristic)) {
            Log.d(TAG, "sendStopCmd: writeCharacteristic false, cannot send stopFlag command.");
        }
    }


    /**************************************** data collection ***********************************************/
    /** 开始数据采集 **/
    private void startCollect() {
        // A collect still running is stopped and saved first. A start that was never acknowledged
        // only has its thread flags set, so its threads end without a save.
        if (collecting) { stopCollect(false); }
        else if (receiveHandler != null) { receiveHandler.stopped = true; recordWriter.stopped = true; }

        // New objects are needed before the start command: the parser and writer being started are
        // the ones made here, and each Thread can be started once.
        prepareBleCollect();
        // collecting stays false until the device's start acknowledgement reaches
        // handleCmdStartOk.
        if (sendStartCmd()) {
            receiveHandler.start();
            recordWriter.startWriting();
        }
    }

    /**
     * dispose earlier subscription, then repeat the collect every 90 seconds,
     * every third round re-init the firmware instead
     */
    private void startIntervalCollect() {
        // Disposing first keeps at most one loop running when services become ready again after a
        // reconnect.
        cancelIntervalCollect();

        // Ticks at 0, 90, 180 … seconds. Ticks 0, 1 and 2 start collects, tick 3 re-initialises,
        // ticks 4 and 5 collect, tick 6 re-initialises, and so on. The reconnect after a reinit
        // posts ServicesReadyEvent, which replaces this loop and starts counting from 0 again. An
        // error ends the loop and is only logged.
        collectSubscription = Observable.interval(0, 90, TimeUnit.SECONDS)
            .compose(RxSchedulers.ioToMainObservable())
            .subscribe(aLong -> {
                Log.d(TAG, "startIntervalCollect: aLong = " + String.valueOf(aLong));
                if (collecting) { stopCollect(false); }
                // One second passes between stopping the previous collect and starting the next
                // step.
                Thread.sleep(1000);
                if (aLong > 0 && (aLong % 3) == 0) {
                    reInitFirmware();
                } else {
                    dismissProgressDialog();
                    startCollect();
                }
            }, throwable -> Log.e(TAG, "startIntervalCollect: " + throwable.getMessage()));
    }

    /**
     * stop collect, save data and analyze it
     * @param finished  true to finish the activity after the analysis is done
     */
    private void stopCollect(boolean finished) {
        // Order matters: clear the flag, stop the device, let the parser empty the packet queue,
        // let the writer empty the record buffer, and only then zip and save. Saving earlier would
        // store a file without its last samples.
        collecting = false;

        sendStopCmd();
        receiveHandler.stopAndDrain();
        recordWriter.waitForFifoDrain();
        saveAndAnalyzeRecord(recordFilePath, finished);
    }


    /************************************** search/connect/read ble device *********************************************/
    // start search ble device
    private void startSearchBleDevice() {
        // Without an adapter an error is shown; with Bluetooth off the enable dialog is shown;
        // otherwise discovery starts and its results reach bleReceiver.
        Log.d(TAG, "startSearchBleDevice() called");
        // start show progress
        showProgressDialog(getString(R.string.progress_process1_status));

        // check mobile support ble
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth.
        if (bluetoothAdapter == null) {
            // error, show dialog
            showErrorDialog(getString(R.string.msg_ble_not_support));
        } else {
            // check whether bluetooth is enabled, if not, show dialog to enable it
            if (!bluetoothAdapter.isEnabled()) {
                showBluetoothDialog();
            } else {
                // start searching ble device
                showProgressDialog(getString(R.string.search_devices));
                // Classic discovery reports LE devices as well; checkBlueToothDevice keeps only LE
                // ones.
                bluetoothAdapter.startDiscovery();
            }
        }
    }

    // try to create bt connection to ble device
    private void tryConnectBtDevice() {
        // Ignored while collecting. Otherwise any earlier client is closed so that only one client
        // is open, and a new connection is made to the device found by the scan.
        Log.d(TAG, "tryConnectBtDevice() called");

        // if collecting, return immediately.
        if (collecting) { return; }

        // start show progress
        showProgressDialog(getString(R.string.progress_process2_status));

        // connect ble
        if (bluetoothGatt != null) {
            Log.d(TAG, "bleGatt is not null before BleDevice.connectGatt(), gc it.");
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = bleDevice.connectGatt(this,
                                                  false,
                                                  gattCallback,
                                                  BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = bleDevice.connectGatt(this, false, gattCallback);
        }
    }

    // check scanned ble device
    private void checkBlueToothDevice(BluetoothDevice device) {
        // Takes the first LE device whose lower-cased name starts with either of the two prefixes,
        // stores it, stops discovery and posts DeviceFoundEvent; other devices are ignored.
        Log.d(TAG, "checkBlueToothDevice() called with: device = [" + device.getName() + "]");
        // if found device is ble type
        if (device != null && device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            String devName = device.getName();
            if (!TextUtils.isEmpty(devName) && (devName.toLowerCase().startsWith("bluenrg")
                                            || devName.toLowerCase().startsWith("wi"))) {
                Log.d(TAG, "checkBlueToothDevice: found the wenxin device - " + device.getName());

                // The matched device is the one every later connect and reconnect uses.
                bleDevice = device;
                // stop discovering
                if (bluetoothAdapter.isDiscovering()) { bluetoothAdapter.cancelDiscovery(); }
                // start connect ble
                EventBus.getDefault().post(new DeviceFoundEvent());
            }
        }
    }

    // 蓝牙 Gatt 服务连接回调函数
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        /**
         * @param gatt            Gatt Client
         * @param characteristic  Characteristic to operate on
         * @param status          The result of the write operation
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // These callbacks run on Android's binder threads; work that touches the UI or must
            // run in order is sent on through EventBus or a main-thread Handler.
            Log.d(TAG, "onCharacteristicWrite: " + Arrays.toString(characteristic.getValue()));
        }

        /**
         * Callback reporting the result of a characteristic read operation
         * @param gatt The GATT client invoked read()
         * @param characteristic The characteristic that was read
         * @param status {#link BluetoothGatt#GATT_SUCCESS} if the read operation was completed successfully
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicRead: " + characteristic.getValue());
        }

        /**
         * 连接状态改变回调函数。
         * 连接成功时开始发现服务，连接断开时通知重连
         *
         * @param gatt The GATT client
         * @param status success or failure code
         * @param newState {@link BluetoothProfile#STATE_DISCONNECTED} or {@link BluetoothProfile#STATE_CONNECTED}
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
            // A failed status closes the client; newState is still checked below, so a disconnect
            // with a failure status also posts DisconnectedEvent.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                bluetoothGatt.close();
                connecting = false;
            }

            // Connected: discovery runs next, and onServicesDiscovered continues the setup.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "onConnectionStateChange: STATE_CONNECTED, discoverServices... ");
                // A fresh connection has no acknowledged collect yet.
                collecting = false;
                bluetoothGatt.discoverServices();
            } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "onConnectionStateChange: STATE_DISCONNECTED, oops");
                // Handled on the main thread, where the loop is cancelled and a reconnect is
                // counted down unless a reinit is running.
                EventBus.getDefault().post(new DisconnectedEvent());
            }
        }

        /**
         * Callback indicating the result of a descriptor read operation.
         * @param gatt The GATT client invoked readDescriptor(BluetoothGattDescriptor)
         * @param descriptor The descriptor that was read
         * @param status {#link BluetoothGatt#GATT_SUCCESS} if the read operation was completed successfully.
         */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorRead: descriptor = " + descriptor.toString());
        }

        /**
         * Callback indicating the result of a descriptor write operation.
         * @param gatt The GATT client invoked writeDescriptor(BluetoothGattDescriptor)
         * @param descriptor The descriptor that was written
         * @param status {#link BluetoothGatt#GATT_SUCCESS} if the write operation was completed successfully
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Android allows one GATT operation in flight at a time, so the two descriptor writes
            // are chained. The command descriptor's own completion also arrives here, but it does
            // not match dataCharacteristic, so the chain stops.
            Log.d(TAG, "onDescriptorWrite: descriptor = " + descriptor.toString());
            // The cmd descriptor is written only once the data descriptor write has completed. This
            // runs on a binder thread, so the write is handed to the main thread.
            if (descriptor.getCharacteristic() == dataCharacteristic) {
                new Handler(Looper.getMainLooper()).post(() -> writeCmdDescriptor());
            }
        }

        /**
         * 当硬件设备发送数据到手机，Android 调用该回调函数，App 可从中读出设备发来的数据
         * @param gatt The GATT client
         * @param characteristic Characteristic that has been updated as a result of a remote notification event
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // will be received data changes every 20 bytes
            byte[] received20Bytes = characteristic.getValue();
            // Runs on a binder thread; the DataHandler thread polls this queue and parses the
            // packet.
            bleDataQueue.offer(received20Bytes);
        }

        /**
         * @param gatt BLE Gatt Client
         * @param status Status
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The service is looked up by UUID; a missing service leaves gattService null, and
            // handleBleGattService then shows an error.
            Log.d(TAG, "onServicesDiscovered: status = " + status);

            if (gattService != null) {
                gattService =  null;
            }

            // Null when the device does not offer this service.
            gattService = gatt.getService(BleConstants.service1900Uuid);
            EventBus.getDefault().post(new ServicesDiscoveredEvent());
        }
    };

    // handle ble gatt service
    private void handleBleGattService() {
        // Fetches the data and command characteristics and writes the data CCCD first. The command
        // CCCD write is chained from onDescriptorWrite, or made at once if the first write could
        // not start. setCharacteristicNotification turns on local delivery for both. Finally
        // ServicesReadyEvent is posted after 200 ms without waiting for the descriptor writes to
        // finish.
        Log.d(TAG, "handleBleGattService: ");

        if (gattService == null) {
            showTitledErrorDialog(getString(R.string.title_ble_not_connected),
                    getString(R.string.no_gatt_ava));
            return;
        }

        if(dataCharacteristic != null){
            dataCharacteristic = null;
        }
        if(commandCharacteristic != null){
            commandCharacteristic = null;
        }

        // Both characteristics must exist; if either is missing an error is shown and no collect
        // is started.
        dataCharacteristic = gattService.getCharacteristic(BleConstants.characteristic1901Uuid);
        commandCharacteristic = gattService.getCharacteristic(BleConstants.characteristic190aUuid);

        // Type of the cmd characteristic should be BluetoothGattCharacteristic.PROPERTY_WRITE,
        // Can check with: commandCharacteristic.getProperties()
        if ((dataCharacteristic == null) || (commandCharacteristic == null)){							//check null
            showTitledErrorDialog(getString(R.string.title_ble_not_connected), getString(R.string.ble_gat_msg_no_chars));
            return;
        }

        // data characteristic
        BluetoothGattDescriptor bluetoothGattDescriptor = dataCharacteristic.getDescriptor(BleConstants.descriptorUuid);
        // Writing ENABLE_NOTIFICATION_VALUE to the client configuration descriptor asks the device
        // to send notifications; setCharacteristicNotification alone only enables delivery on the
        // phone.
        bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean dataWritten = bluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
        Log.d(TAG, "handleBleGattService: ENABLE_NOTIFICATION_VALUE(data) returns: " + dataWritten);
        Log.d(TAG, "handleBleGattService: setCharacteristicNotification(data) returns: " + bluetoothGatt.setCharacteristicNotification(dataCharacteristic, true));
        Log.d(TAG, "handleBleGattService Characteristic(data) property=" + dataCharacteristic.getProperties());

        // command characteristic
        bluetoothGattDescriptor = commandCharacteristic.getDescriptor(BleConstants.descriptorUuid);
        bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The descriptor value is set here; writeCmdDescriptor only writes it, either from
        // onDescriptorWrite or below.
        Log.d(TAG, "handleBleGattService: setCharacteristicNotification(cmd) returns: " + bluetoothGatt.setCharacteristicNotification(commandCharacteristic, true));
        Log.d(TAG, "handleBleGattService Characteristic property(cmd)=" + commandCharacteristic.getProperties());
        // The cmd descriptor is written from onDescriptorWrite once the data descriptor write
        // completes. When that write could not start, no callback comes, so it is written now.
        if (!dataWritten) { writeCmdDescriptor(); }

        // services ready, start collecting after a short delay
        new Handler().postDelayed(() -> EventBus.getDefault().post(new ServicesReadyEvent()), 200);
    }

    // write the cmd descriptor, thus enabling its notification; runs on the main thread.
    private void writeCmdDescriptor() {
        // Relies on the value set in handleBleGattService; logs whether Android queued the write.
        BluetoothGattDescriptor bluetoothGattDescriptor = commandCharacteristic.getDescriptor(BleConstants.descriptorUuid);
        Log.d(TAG, "handleBleGattService: ENABLE_NOTIFICATION_VALUE(cmd) returns: " + bluetoothGatt.writeDescriptor(bluetoothGattDescriptor));
    }

    // register ble device discover receiver
    private void registerBleReceiver() {
        // register ble device search callback function
        bleReceiver = new BroadcastReceiver() {
            // Runs on the main thread for each scan broadcast: found devices go to
            // checkBlueToothDevice, and the end of discovery without a match shows an error.
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive() called with: intent = [" + intent + "]");

                String action = intent.getAction();
                if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                    // found one
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    checkBlueToothDevice(device);
                } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    discovering = false;
                    // bleDevice is still null only if no scanned device matched the name prefixes.
                    if (bleDevice == null) {
                        // cannot find the wenxin ble device, show error dialog
                        showTitledErrorDialog(getString(R.string.title_scan_ble_devices), getString(R.string.devices_not_found_warning));
                    }
                }
            }
        };

        // register receiver for event: found one device and discover finished
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(BluetoothDevice.ACTION_FOUND);
        iFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered in initView and unregistered in onStop.
        registerReceiver(bleReceiver, iFilter);
    }

    private void cancelIntervalCollect() {
        Log.d(TAG, "cancelIntervalCollect() called");
        // Nulling after dispose lets the method be called any number of times; the next
        // startIntervalCollect makes a new subscription.
        if (collectSubscription != null && !collectSubscription.isDisposed()) {
            collectSubscription.dispose();
            collectSubscription = null;
        }
    }

    /**
     * Failure, whether by a false return or an IOException, is only logged; saveRecord still
     * stores the zip path.
     */
    private void zipRecordFile(String recordFileName, final String zippedFileName) {
        try {
            boolean ret = ZipUtils.zipFile(recordFileName, zippedFileName);
            if (ret){
                Log.d(TAG, "run: zip success for " + recordFileName + " -> " + zippedFileName);
            }else {
                AppLogger.errorTag(TAG, "zip failed for: " + recordFileName);
            }
        } catch (IOException e) {
            AppLogger.errorTag(TAG, "zip failed for: " + recordFileName);
            AppLogger.errorTag(TAG, Log.getStackTraceString(e));
        }
    }


    /**
     * Only shown while collecting. The bar runs from 0 to 250 and starts at the current gain.
     * Confirm copies pendingGain into gain, stores it as this user's threshold and posts
     * GainSetEvent, which sends it to the device; cancel leaves gain unchanged.
     */
    private void showGainDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.threshold_title));

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView valueText   = new TextView(this);
        valueText.setText(String.valueOf(gain));
        valueText.setPadding(10, 10, 10, 10);
        valueText.setGravity(Gravity.CENTER_HORIZONTAL);

        SeekBar seekBar = new SeekBar(this);
        seekBar.setMax(250);
        seekBar.setProgress(gain);  // 第一次显示对话框时，设定为当前的 gain 值，后面由 seekBar 进行设置
        // pendingGain holds the value shown so far, so a move to 0 can be undone.
        pendingGain = gain;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 0 is refused: setProgress puts the bar back to the last value, which fires this
                // listener again with a value of at least 1. Example: at 40 dragged to 0, the bar
                // and label go back to 40.
                if (progress < 1) {
                    seekBar.setProgress(pendingGain);
                } else {
                    pendingGain = progress;
                }

                valueText.setText(String.valueOf(pendingGain));
            }
        });

        linearLayout.addView(seekBar);
        linearLayout.addView(valueText);
        builder.setView(linearLayout);

        // 用户点击确认按钮后，将 pendingGain 赋给 gain，然后将此 gain 发送给设备
        builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
            gain = pendingGain;
            if (user != null) {
                // Stored per user id, so the threshold applies to this user's later collects.
                BleConstants.thresholdByDevice.put(user.getUserId(), gain);
            }
            EventBus.getDefault().post(new GainSetEvent());
            dialog.cancel();
        });

        // 点击取消按钮，什么都不需要做
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());

        builder.show();
    }

    /**
     * 对保存的 record 进行本地分析，分析结果存入 record
     */
    private boolean analyzeRecord(Record record) {
        // Called with the core lock held. The saved file is loaded into the core and analysed, and
        // the rhythm counts and rule-based diagnoses derived below are stored as text on the
        // record.
        String recordPath = record.getRecordPath().trim();
        int numArrhythmia = 0;
        wxCore.setDataFile(recordPath, false);
        wxCore.analyzeEx();
        int[] rrArray = wxCore.getRRArray();
        int[] ecgValidArray = wxCore.getEcgValidArray();

        LocalAnalysisResult result = new LocalAnalysisResult();
        result.setAlgorithmVersion(wxCore.getCoreAlgorithmVersion());
        result.setMeanHeartRate(wxCore.getMeanHeartRate());
        result.setRrArray(Arrays.toString(rrArray));
        result.setEcgValidArray(Arrays.toString(ecgValidArray));

        // drop the trailing ';'
        String arRange = wxCore.getStrArRange().trim();
        // Example: "a;b;" is stored as "a;b"; an empty range, or one with no trailing ';', is left
        // unset.
        if (!StringUtils.isEmpty(arRange) && arRange.endsWith(";")) {
            result.setArRange(arRange.substring(0, arRange.length() - 1));
        }

        // Counts periods marked 1 in the validity array; this is the divisor for the arrhythmia
        // ratio.
        int totalPeriod = 0;
        for (int i = 0; i < ecgValidArray.length; i++) {
            if (ecgValidArray[i] == 1) {
                totalPeriod++;
            }
        }

        // count adjacent valid RR intervals differing by more than 120
        if (rrArray.length > 2) {
            // Needs at least 3 intervals. Example: RR 800, 950, 900 all valid gives |950−800| =
            // 150 > 120, counted, and |900−950| = 50, not counted, so numArrhythmia is 1.
            for (int i = 1; i < rrArray.length; i++) {
                if (ecgValidArray[i] == 1) {
                    int prev = i - 1;
                    if (ecgValidArray[prev] == 1 && Math.abs(rrArray[i] - rrArray[prev]) > 120) {
                        numArrhythmia++;
                    }
                }
            }
        }

        // The heart-rate diagnosis comes from the mean heart rate; its UNKNOWN value stops the
        // rhythm diagnosis below.
        result.setDiagnoseHR(LabResultDiagnoser.diagnoseUricAcid(result.getMeanHeartRate()).getDiagnose());
        result.setNumArrhythmia(numArrhythmia);
        result.setTotalPeriod(totalPeriod);

        DiagnoseResult diagnoseRR;
        // Example: 3 of 20 valid periods gives 0.15 > 0.1, ABNORMAL only when the body status is
        // the after-rest code, otherwise NORMAL; 1 of 20 gives 0.05, NORMAL. An unknown heart
        // rate, or fewer than 2 valid periods, gives ratio 0 and UNKNOWN.
        if (result.getDiagnoseHR() != DiagnoseResult.UNKNOWN.getDiagnose() && totalPeriod >= 2) {
            result.setArrhythmiaRatio(numArrhythmia * 1.0f / totalPeriod);
            if (result.getArrhythmiaRatio() > 0.1f) {
                if (bodyStatus != null && bodyStatus.getBodyStatus() == ExerciseState.AFTER_REST.getCode()) {
                    diagnoseRR = DiagnoseResult.ABNORMAL;
                } else {
                    diagnoseRR = DiagnoseResult.NORMAL;
                }
            } else {
                diagnoseRR = DiagnoseResult.NORMAL;
            }
        } else {
            result.setArrhythmiaRatio(0.0f);
            diagnoseRR = DiagnoseResult.UNKNOWN;
        }
        result.setDiagnoseRR(diagnoseRR.getDiagnose());

        // Blood pressure is diagnosed only when a body status exists and both readings are
        // non-zero; otherwise it is UNKNOWN.
        result.setDiagnoseBP((bodyStatus != null && bodyStatus.getBpHigh() != 0.0f && bodyStatus.getBpLow() != 0.0f
                ? LabResultDiagnoser.diagnoseBloodPressure(user.getAge(), bodyStatus.getBpHigh(), bodyStatus.getBpLow())
                : DiagnoseResult.UNKNOWN).getDiagnose());

        // Without a body status, the glucose and hemoglobin diagnoses are left unset.
        if (bodyStatus != null) {
            result.setDiagnoseBSPre(LabResultDiagnoser.diagnoseFastingGlucose(bodyStatus.getGlucosePreMeal()).getDiagnose());
            result.setDiagnoseBSPost(LabResultDiagnoser.diagnosePostprandialGlucose(bodyStatus.getGlucosePostMeal()).getDiagnose());
            result.setDiagnoseHemoglobin(LabResultDiagnoser.diagnoseRatio(bodyStatus.getGlucoseGlycosylatedHemoglobin())
                    .getDiagnose());
        }

        Log.d(TAG, "analyzeRecord: local analysis result = " + result);
        // The result is stored as its toString text and saved with the record.
        record.setAnalysisResult(result.toString());
        record.save();
        return true;
    }


    /**
     * 处理从 ble 设备收到的数据的线程
     */
    private class DataHandler implements Runnable {
        /**
         * Parser thread for one collect. run() polls the packet queue without blocking, checks
         * each sequence number and dispatches on the type byte. Data packets build frames, which
         * are drawn, analysed live and encoded into recordFifo; control packets set state or post
         * events. The handlers are synchronized on this object.
         */
        private static final String TAG = "BleDataHandleRunnable";

        /**
         * Volatile so a flag set on the main thread ends run() at its next check.
         */
        private volatile boolean stopped = false;
        /**
         * Counts every non-empty packet, before the sequence check; every 200th posts
         * AlivePacketEvent.
         */
        private volatile int frameCounter = 0;
        /**
         * -1 means no packet yet, so checkSequence accepts whatever comes first.
         */
        private volatile int lastSeq = -1;
        /**
         * Counts points rather than frames: each frame adds 256.
         */
        private volatile int framesSinceStart = 0;
        private Thread thread;

        public DataHandler() {
            // Resetting the outer counters here ties them to the collect this parser belongs to.
            missedSeqCount = 0;
            dataBeginCount  = 0;
            thread = new Thread(this, "thread to handle received data from ble device");
        }

        /**
         * check the sequence number of the byte array, if it is lower than the last
         * received byte arrays (disordered), then should drop it. (because it is outdated)
         * @param curSeq seq number of the current byte array
         * @return true for accept the byte array
         */
        private boolean checkSequence(final int curSeq) {
            int expect = ((lastSeq == 255) ? 0 : (lastSeq + 1));
            // The first packet is always accepted. After it, the expected number and the 127 after
            // it, counted modulo 256, are accepted; the 128 before it count as outdated and are
            // dropped. When 0 is expected, a 255 is refused because it is the value just before
            // the wrap. Examples: lastSeq 10 with curSeq 11 is accepted; curSeq 14 is accepted and
            // counted as a miss; curSeq 9 is dropped. A jump across the wrap, such as lastSeq 250
            // then curSeq 3, is accepted and counted as a miss, and lastSeq becomes 3.
            if (lastSeq < 0 || ((curSeq - expect) & 0xff) < 128) {
                if (curSeq != expect) {
                    Log.d(TAG, "run: expect = " + expect + ", curSeq = " + curSeq);
                    missedSeqCount += 1;
                    AppLogger.debugTag(TAG, "missed sequence number = " + missedSeqCount);
                    // Moving lastSeq to the received number means each gap counts once however
                    // long it is: 10 then 14 adds 1, and 15 after that is accepted as expected.
                    lastSeq = curSeq;
                } else {
                    lastSeq = expect;
                }
                return true;
            } else {
                Log.d(TAG, "run: expect = " + expect + ", curSeq = " + curSeq);
                return false;
            }
        }

        /**
         * build a {@link SignalFrame} of 256 points, post it for drawing,
         * filter the PCG data and write the frame into the record FIFO.
         *
         * @param pcgVal PCG sample value array
         * @param eVal ECG sample value array
         */
        private synchronized void buildFrames(int[] pcgVal,
                                              int[] eVal) {
            // Frames the 256 points: the ECG odd points are interpolated, the PCG is filtered, and
            // the frame is posted for drawing. The ECG goes into ecgBuffer, which may start a live
            // estimate, and each point is encoded into recordFifo. filteredEcg is left at 0.
            SignalFrame frame = new SignalFrame(256);
            // Post-increment on the parser thread: the first frame of a collect gets 0.
            frame.seq = frameIndex++;
            for (int k = 0; k < 256; ++k) {
                frame.rawPcg[k] = (float)pcgVal[k];
                frame.rawEcg[k] = (float)eVal[k];
                frame.filteredPcg[k] = 0f;
                frame.filteredEcg[k] = 0f;
            }

            // 奇数位置的点用相邻两点插值
            for (int k = 1; k < 256 - 2; ++k) {
                // Odd indexes 1 to 253 become the mean of their neighbours. Example: 10, x, 30 at
                // indexes 0 to 2 makes index 1 equal 20. Index 255 has no right neighbour and is
                // handled next.
                if (k % 2 == 1) {
                    frame.rawEcg[k] = (frame.rawEcg[k - 1] + frame.rawEcg[k + 1]) / 2;
                }
            }
            // The last point copies point 254.
            frame.rawEcg[256 - 1] = frame.rawEcg[256 - 2];

            // The filter returns a new array of 256 values, copied into the frame.
            float[] filtPcg = wxCore.filterPCG(frame.rawPcg, 0, 256);
            System.arraycopy(filtPcg, 0, frame.filteredPcg, 0, 256);

            // draw the frame
            EventBus.getDefault().post(new WaveformDataEvent(frame));
            framesSinceStart += 256;

            // data copy
            for (int k = 0; k < 256; k++){
                // All 256 raw ECG points are appended to the live-analysis history.
                ecgBuffer.add(frame.rawEcg[k]);
            }

            /*
             * analyze every 1024 points to draw the heart beat quickly,
             * only when at least 6400 points have been received
             */
            if (framesSinceStart >= 25 * 256
                && framesSinceStart % (4 * 256) == 0) {
                // Both conditions must hold. Frame 25 reaches 6400 points, but 6400 is not a
                // multiple of 1024, so the first estimate comes at frame 28 (7168 points), then
                // frame 32 (8192), then every 4 frames.
                analyzeEcgSegment(ecgBuffer.toArray(), 0, ecgBuffer.size());
            }

            // write the filtered and raw ECG and PCG value to the record FIFO
            for(int k = 0; k < 256; ++k){
                // One encoded text line per point; getBytes uses the platform default charset.
                String tempFrame = FrameEncoder.encode(frame.rawPcg[k],
                        frame.rawEcg[k],
                        frame.filteredPcg[k],
                        frame.filteredEcg[k]);

                byte[] mb = tempFrame.getBytes();

                // for debugging
                if (mb[0] == 0x00){
                    AppLogger.errorTag(TAG, "corrupt frame: mb[0] = 0x0");
                }

                if (recordFifo != null){
                    // free() must be strictly larger than the line. When the buffer is that full
                    // the line is dropped and logged, so the file loses those points.
                    if(recordFifo.free() > mb.length){
                        recordFifo.write(mb, mb.length);
                    } else {
                        AppLogger.errorTag(TAG, "write mRecordFifo Overflow!!!");
                    }
                }
            }
        }

        /**
         * analyze segment of ecg signal while receiving ecg signals,
         * to show heart rate as early as possible
         */
        private void analyzeEcgSegment(float[] ecg, int offset, int len) {
            // Runs the core on the io scheduler with the whole history and shows the mean heart
            // rate in tvHeartRate; errors are not handled in this subscription.
            io.reactivex.Single.fromCallable(() -> {
                // len is what ecgBuffer holds, at most its capacity of 60 frames of 256 points.
                // The core is shared with the record analysis and the other screens' threads.
                synchronized (wxCore) {
                    wxCore.setEcgData(ecg, offset, len);
                    wxCore.analyzeEx();
                    return wxCore.getMeanHeartRate();
                }
            })
                .compose(RxSchedulers.ioToMainSingle())
                .subscribe(heartRate -> tvHeartRate.setText(String.valueOf(heartRate)));
        }

        /**
         * unpack the two 9-byte groups of a data packet, 4 samples each
         * @param sam received 20 bytes
         */
        private synchronized void handleCmdData(byte[] sam) {
            // Byte 0 is the type and byte 1 the sequence number, both read in run(); bytes 2–10
            // and 11–19 each decode to 4 PCG and 4 ECG samples. With 8 samples per packet, 32 data
            // packets make one 256-point frame.
            Log.d(TAG, "handleCmdData() called: received20Bytes = " + Arrays.toString(sam));

            byte[] firstGroup = Arrays.copyOfRange(sam, 2, 11); // the first 9 byte-array of received array
            byte[] secondGroup = Arrays.copyOfRange(sam, 11, 20); // The second 9 byte-array of received array

            int[] pcgValues = new int[4];
            int[] ecgValues = new int[4];
            PackedSampleDecoder.unpackNineBytes(firstGroup, pcgValues, ecgValues);

            for (int i = 0; i < 4; i++) {
                pcgSamples[sampleCount] = pcgValues[i];
                ecgSamples[sampleCount] = ecgValues[i];
                sampleCount++;
            }

            PackedSampleDecoder.unpackNineBytes(secondGroup, pcgValues, ecgValues);
            for (int i = 0; i < 4; i++) {
                pcgSamples[sampleCount] = pcgValues[i];
                ecgSamples[sampleCount] = ecgValues[i];
                sampleCount++;
            }

            // once 256 points are collected, build a frame from them
            if (sampleCount >= 256) {
                // sampleCount starts at 0 and moves only by +8 and −256, so it is always a
                // multiple of 8; it therefore reaches exactly 256 here, and nothing is left over
                // after the cut.
                int len   = 256;
                int start = 0;
                int[] pcgFrame = Arrays.copyOfRange(pcgSamples, start, start + len);
                int[] ecgFrame = Arrays.copyOfRange(ecgSamples, start, start + len);
                // copyOfRange to 2048 pads with zeros past the array's end, so after the first cut
                // each array holds 1792 entries; that is still far above the at most 256 used.
                pcgSamples = Arrays.copyOfRange(pcgSamples, start + len, 2048);
                ecgSamples = Arrays.copyOfRange(ecgSamples, start + len, 2048);
                sampleCount -= len;
                buildFrames(pcgFrame, ecgFrame);
            }
        }

        private synchronized void handleCmdDataBegin() {
            // The frame data itself is not handled here; the main-thread ReinitEvent subscriber
            // stops and saves the collect and re-initialises the firmware.
            Log.d(TAG, "handleCmdDataBegin(), will send MSG_BLE_RECEIVE_DATA_BEGIN.");
            EventBus.getDefault().post(new ReinitEvent());
        }

        private synchronized void handleCmdFwOk(byte[] sam) {
            Log.d(TAG, "handleCmdFwOk: ");

            // Bytes 2 to 17 are read as UTF-8 text.
            String fwVersion = null;
            try {
                fwVersion = new String(sam, 2, 16, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Every character outside printable ASCII 0x20–0x7E is removed, for example trailing
            // zero padding; an empty result is not stored.
            fwVersion = fwVersion.replaceAll("[^\\x20-\\x7e]", "");
            if (!StringUtils.isEmpty(fwVersion)) {
                AppLogger.infoTag(TAG, "firmware version is " + fwVersion);
                dataManager.setFirmwareVersion(fwVersion);
            }
        }

        private synchronized void handleCmdSampleRateOk(byte[] receivedData) {
            Log.d(TAG, "handleCmdSampleRateOk() called with: receivedData = [" + receivedData + "]");
        }

        private synchronized void handleCmdSnOk(byte[] sam) {
            Log.d(TAG, "handleCmdSnOk: ");

            String firmwareSn = null;
            try {
                firmwareSn = new String(sam, 2, 16, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Same cleanup as the firmware version: 16 bytes from offset 2, non-printable
            // characters removed, and stored only if something is left.
            firmwareSn = firmwareSn.replaceAll("[^\\x20-\\x7e]", "");
            if (!StringUtils.isEmpty(firmwareSn)) {
                AppLogger.infoTag(TAG, "firmware serial number is " + firmwareSn);
                dataManager.setFirmwareSerialNumber(firmwareSn);
            }
        }

        private synchronized void handleCmdStartOk() {
            // Start acknowledgement: from here the collect counts as running, slot 0 of the gain
            // record holds the gain sent now, and the device receives that gain.
            Log.d(TAG, "handleCmdStartOK() called, now send the gain value: " + gain);
            collecting = true;
            gainArray[0] = gain;
            sendGain();
        }

        private synchronized void handleCmdVoltage(byte[] sam) {
            Log.d(TAG, "handleCmdVoltage: " + Arrays.toString(sam));

            // Bytes 2 and 3 form an unsigned big-endian 16-bit value; the masks stop sign
            // extension. Example: 0x01 and 0x2C give 300; a byte of −1 contributes 255.
            int high = (sam[2] << 8) & 0x0000ff00;
            int temp = sam[3] & 0x000000ff;
            int voltage = high | temp;
            AppLogger.debugTag(TAG, "handleCmdVoltage: voltage = " + voltage);

            // Only the first decoded value is used: it becomes batteryPower and is shown as a
            // percentage.
            int[] vals = FrameDecoder.decodeVoltage(voltage);
            batteryPower = vals[0];
            // Below 10 a warning snackbar is shown; otherwise a toast shows the level.
            if (vals[0] < 10) {
                // low battery power, show a snack bar
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                SnackbarUtils.with(findViewById(android.R.id.content))
                        .setMessage(getString(R.string.snack_message))
                        .setMessageColor(Color.WHITE)
                        .setBgResource(R.drawable.bg_snack_warning)
                        .setDuration(0)
                        .show();
                SnackbarUtils.addView(R.layout.layout_alarm_top, params);
            } else {
                ToastHelper.showShort(getString(R.string.snack_message_battery) + String.valueOf(vals[0]) + "%");
            }
        }

        public void start() {
            // Thread.start throws if called twice, which is why startCollect makes a new
            // DataHandler for each collect.
            thread.start();
            stopped = false;
        }

        /**
         * stop the parser thread once all received ble data are handled
         */
        public void stopAndDrain() {
            // Waits 20 ms, then spins until the queue is empty; stopped is checked only at the top
            // of run(), so a packet already taken is still handled before the loop ends.
            try { Thread.sleep(20); } catch (InterruptedException e) { e.printStackTrace(); }
            while (!bleDataQueue.isEmpty());
            stopped = true;
        }

        @Override
        public void run() {
            while(!stopped) {
                // Spins without blocking while the queue is empty.
                if (bleDataQueue == null || bleDataQueue.isEmpty()){ continue; }
                byte[] received20Bytes = bleDataQueue.poll();
                if (received20Bytes == null || received20Bytes.length == 0) {
                    Log.d(TAG, "run: receivedData is empty.");
                    continue;
                }

                // Packets later dropped by the sequence check still count toward the 200.
                frameCounter += 1;
                if ((frameCounter % 200) == 0) { EventBus.getDefault().post(new AlivePacketEvent()); }

                // Masking turns the signed byte into 0–255; for example byte −1 becomes 255.
                int sequenceNumber = received20Bytes[1] & 0xff;
                if (!checkSequence(sequenceNumber)) { continue; }

                // The type is compared as a signed byte, hence the negative case values; types not
                // listed are ignored after their sequence number has been recorded.
                switch (received20Bytes[0]) {
                    /** 采集开始确认 */
                    case 97:
                        handleCmdStartOk();
                        break;

                    /** 采样率确认 */
                    case -127:
                        handleCmdSampleRateOk(received20Bytes);
                        break;

                    /** 开始数据传输包头 */
                    case 110:
                        // Both header codes are counted the same way, and both lead to a reinit.
                        dataBeginCount += 1;
                        handleCmdDataBegin();
                        break;

                    case -119:
                        dataBeginCount += 1;
                        handleCmdDataBegin();
                        break;

                    /** 采样数据 */
                    case 100:
                        handleCmdData(received20Bytes);
                        break;

                    case -120:
                        handleCmdData(received20Bytes);
                        break;

                    /** 固件版本 */
                    case 108:
                        handleCmdFwOk(received20Bytes);
                        break;

                    /** 固件序列号 */
                    case 106:
                        handleCmdSnOk(received20Bytes);
                        break;

                    /** 电压 */
                    case 104:
                        handleCmdVoltage(received20Bytes);
                        break;
                }
            }
        }
    }

    /**
     * Writer thread for one collect: it opens the record file in append mode and copies recordFifo
     * into it in blocks of 32 bytes until stopped is set, flushing after each block.
     */
    private class RecordWriter implements Runnable {
        /**
         * Set by waitForFifoDrain or onPause; volatile so the writer loop sees it.
         */
        private volatile boolean stopped = false;
        private Thread writerThread;

        public RecordWriter() {
            // A new RecordWriter is made for each collect, since its thread can be started only
            // once.
            this.writerThread = new Thread(this, "thread to save received data into file.");
        }

        public void startWriting() {
            // get record file name
            String recordFileNameShort = DateFormatter.format(new Date());
            // The path must be set before the thread starts, because run() opens recordFilePath
            // right away.
            recordFilePath = dataFolder + recordFileNameShort + ".txt";

            writerThread.start();
            stopped = false;
        }

        /**
         * stop the writing thread and file writer, when all available data in record FIFO are written into file
         */
        public void waitForFifoDrain() {
            // Returns once the writer has taken everything out of the FIFO, or once the writer
            // thread has died. Setting stopped then ends the writer loop, and the file is closed.
            while (writerThread.isAlive() && recordFifo.available() != 0) { continue; }
            stopped = true;
        }

        @Override
        public void run() {
            try {
                // create record file if not exist.
                File dataRecordFile = new File(recordFilePath);
                // Missing folders and file are created first; a failure is only logged, and the
                // FileNotFoundException that follows is caught below.
                File dir = new File(dataRecordFile.getParent());
                Log.d("BleDataRecordRunnable", "run: file = " + dataRecordFile.toString());
                if (!dir.isDirectory() || !dir.exists()) {
                    Log.d("BleDataRecordRunnable", "run: folder does not exist, will create it first.");
                    if(!dir.mkdirs()){
                        Log.e("BleDataRecordRunnable", "run:  cannot create folder for " + dir.getAbsoluteFile());
                    }
                }
                if (!dataRecordFile.exists()) {
                    if(!dataRecordFile.createNewFile()){
                        Log.e("BleDataRecordRunnable", "run: cannot create file for: " + dataRecordFile.getName());
                    }
                }

                // write the data to record file
                try (BufferedOutputStream fileWriter = new BufferedOutputStream(new FileOutputStream(dataRecordFile, true))) {
                    // The stream is in append mode, so a file that already has this name gets the
                    // new data at its end.
                    int len;
                    while (!stopped) {
                        // Rounds down to a multiple of 32 bytes. Example: 100 available gives 96,
                        // leaving 4 in the buffer; 31 available gives 0, and the loop waits for
                        // more.
                        len = (recordFifo.available() >>> 5) << 5;
                        if (len > 0) {
                            byte[] data = new byte[len];
                            // Only blocks read in full are written; a zero return writes nothing.
                            if (recordFifo.readDirect(data, len) > 0) {   // read record from recordFifo
                                if (data[0] != 0) { // 首字节为 0 的数据不写入
                                    fileWriter.write(data);
                                    // Flushing after every block keeps the file current for when
                                    // stopCollect zips it.
                                    fileWriter.flush();
                                }
                            }
                        }
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
