/*
 * Runs one measuring screen. It finds a bonded Classic Bluetooth device by name, opens an RFCOMM
 * socket to it, and streams its framed packets into a ring buffer. A reader thread decodes those
 * packets into PCG/ECG samples, battery level, serial/version strings and Melexis temperature
 * readings. The samples feed the waveform view (through FetchDataEvent), heart-rate estimation,
 * and a second ring buffer; a writer thread drains that buffer into a text record, which is zipped
 * and saved as a Record when collection stops. Control moves through EventBus events: user loaded
 * → PrepareWxDeviceEvent → prepareDevice → DeviceFoundEvent → startIntervalCollect. Connection,
 * timeout and corruption failures all lead to waitAndRestartCollect, and the collecting flag and
 * buffers are shared by the main, reader and writer threads.
 */
package com.evremex.health.main.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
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

import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SnackbarUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.ZipUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evremex.health.R;
import com.evremex.health.app.CurrentUserLookup;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.BleConstants;
import com.evremex.health.core.CollectPosition;
import com.evremex.health.core.CollectStatus;
import com.evremex.health.core.LocalAnalysisResult;
import com.evremex.health.core.MeasureCache;
import com.evremex.health.core.WxCoreInterface;
import com.evremex.health.core.algorithm.HeartRateCalculator;
import com.evremex.health.core.codec.FrameDecoder;
import com.evremex.health.core.codec.FwCommands;
import com.evremex.health.core.codec.RingBuffer;
import com.evremex.health.core.codec.SampleBuffer;
import com.evremex.health.core.codec.SignalFrame;
import com.evremex.health.core.sensor.melexis.MelexisConfig;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.event.BodyTempEvent;
import com.evremex.health.event.BtSocketConnectFailedEvent;
import com.evremex.health.event.BtSocketCreateFailedEvent;
import com.evremex.health.event.BtStreamOpenFailedEvent;
import com.evremex.health.event.ClearWaveformEvent;
import com.evremex.health.event.CorruptedDataEvent;
import com.evremex.health.event.DeviceFoundEvent;
import com.evremex.health.event.ElectrodeOffEvent;
import com.evremex.health.event.FetchDataEvent;
import com.evremex.health.event.FirmwareTimeoutEvent;
import com.evremex.health.event.GainChangedEvent;
import com.evremex.health.event.PrepareWxDeviceEvent;
import com.evremex.health.event.RestartCollectEvent;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.service.BackgroundAudioService;
import com.evremex.health.main.view.WaveformView;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.DateFormatter;
import com.evremex.health.util.FrameEncoder;
import com.evremex.health.util.MathUtils;
import com.evremex.health.util.RxSchedulers;
import com.evremex.health.util.ToastHelper;

import io.reactivex.Single;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Classic bluetooth collect activity as serial communication.
 */
public class CollectLoopActivity extends BaseActivity {
    private static final String TAG = "CollectLoopActivity";

    /**
     * One shared filter engine: prepareClassicCollect resets it with filterInit, the reader thread
     * calls filterPCG for every 256-sample frame, and filterECG is called both there and on the
     * main thread when drawing.
     */
    private static final WxCoreInterface coreInterface = WxCoreInterface.getInstance();

    @BindView(R.id.btn_gain)
    Button btnGain;
    @BindView(R.id.btn_finish)
    Button btnFinish;

    @BindView(R.id.tv_heart_rate)
    TextView tvHeartRate;
    @BindView(R.id.tv_body_temp)
    TextView tvBodyTemp;
    @BindView(R.id.tv_headline)
    TextView tvHeadline;
    @BindView(R.id.tv_hr_warning)
    TextView tvHrWarning;
    /**
     * Gets PCG and ECG arrays from onMessageEvent(FetchDataEvent) and is cleared by
     * onMessageEvent(ClearWaveformEvent).
     */
    @BindView(R.id.view_waveform)
    WaveformView viewWaveform;

    //database object.
    private User currentUser;
    //collect position
    private String collectPosition = CollectPosition.P.getValue();
    //flag indicates whether collect data in progress.
    private volatile boolean collecting = false;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by prepareDevice only when a bonded device's name equals DevicePrefs' firmware Bluetooth
     * name; startClassicCollect dereferences it, so a collection can start only after
     * DeviceFoundEvent.
     */
    private BluetoothDevice targetDevice = null;
    /**
     * The socket and both streams are replaced in startClassicCollect and closed and nulled in
     * resetBtSocket; while the output stream is null, sendBytesToFw returns false without writing.
     */
    private BluetoothSocket bluetoothSocket = null;
    private InputStream bluetoothInputStream = null;
    private OutputStream bluetoothOutputStream = null;
    /**
     * intervalDisposable drives the periodic full restart, reconnectDisposable the 15-second
     * reconnect countdown, and intervalSaveDisposable the once-per-second gain sampling and
     * temperature polling.
     */
    private Disposable intervalDisposable, reconnectDisposable, intervalSaveDisposable;
    /**
     * True only while the reconnect countdown subscription is alive, so repeated failure events
     * during a countdown do not start a second one.
     */
    private volatile boolean reconnecting = false;

    //store the gain value.
    private List<Integer> gainSamples;
    //store the temperature value.
    private List<Float> tempSamples;
    //store the pending gain for setting.
    private int pendingGain;
    /**
     * Loaded from MeasureCache when the user is found and replaced by the gain dialog. It is
     * volatile because the one-second timer reads it into gainSamples while the main thread can
     * change it.
     */
    private volatile int gain;
    /**
     * rxBuffer holds raw socket bytes until handlePacket parses them. recordFifo holds encoded
     * text lines, filled by the reader thread and drained by the writer thread. Both are recreated
     * with 8192 bytes for each collection.
     */
    private RingBuffer rxBuffer, recordFifo;
    /**
     * Per-channel sample queues filled by type-4 packets and emptied 256 samples at a time by
     * processSamples, which needs both queues to hold 256 before it pairs them.
     */
    private LinkedList<Integer> ecgQueue, pcgQueue;
    /**
     * Keeps the latest 15360 raw ECG samples; heart rate uses it when the ECG filter is off.
     */
    private SampleBuffer ecgHistory;
    /**
     * Keeps the latest 2560 raw ECG samples, whose standard deviation decides whether the
     * electrodes are treated as off.
     */
    private SampleBuffer ecgStdWindow;
    /**
     * Read once in initView. It chooses the filtered or raw ECG for both drawing and heart rate,
     * and it is stored in each Record.
     */
    private boolean ecgFilterEnabled;
    /**
     * Hold up to 6400 display samples per channel; the size posted in FetchDataEvent tells the
     * main thread how many to copy.
     */
    private SampleBuffer pcgDisplayBuffer, ecgDisplayBuffer;
    private ClassicFwDataHandler fwDataHandler;
    private DataRecordRunnable recordWriter;
    private BackgroundAudioService.AudioBinder audioBinder;
    /**
     * Built as the user's data folder plus user id plus "_". The record path appends a formatted
     * date and ".txt", and saveRecord later takes the text between the last "_" and the last "."
     * as the record id.
     */
    private volatile String recordPrefix;
    private volatile String recordFilePath;
    /**
     * Created once per activity instance and written into every record saved from this screen,
     * while consecutiveIndex numbers those records 0, 1, 2 in save order.
     */
    private final String consecutiveCollectUuid = UUID.randomUUID().toString();
    private volatile int consecutiveIndex = 0;
    /**
     * Serialized to JSON into the record's body status; when it is null the status is saved as an
     * empty string.
     */
    private CollectStatus collectStatus;
    /**
     * Counts type-4 packets whose sequence byte is not the previous one plus one. The handler
     * resets it on start, and saveRecord stores a count of 1 as 0.
     */
    private volatile int errorSeqCount = 0;

    /**
     * Becomes true once calibration block id 4 has been parsed; until then the one-second timer
     * skips temperature requests.
     */
    private volatile boolean melexisParamsReady = false;
    /**
     * Filled in 16-byte blocks at offset id*16 by 0xB1 packets; the bounds check allows ids 0 to
     * 5, since (5+1)*16 = 96 <= 100.
     */
    private byte[] melexisParams = new byte[100];
    /**
     * Receives the 14 payload bytes of each 0xB3 packet before MelexisConfig parses them.
     */
    private byte[] melexisTempBytes = new byte[14];
    private MelexisConfig melexisConfig;

    /**
     * First value decoded from the latest battery packet; saveRecord copies it into the record.
     */
    private int batteryPower;

    //time used to calculate the interval between every corrupted data received.
    private long lastCorruptLogTime = System.currentTimeMillis();

    //time used to detect back press event
    private long lastBackPressTime = System.currentTimeMillis();

    //audio service connection
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected() called.");
            audioBinder = (BackgroundAudioService.AudioBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected() called.");
        }
    };

    /**
     * Called by the reader thread after every 20th successful socket read.
     */
    private void sendReset() {
        sendBytesToFw(FwCommands.resetCmd());
    }

    private void sendGain(int val) {
        Log.d(TAG, "notifyFwGain() called with: gain = [" + val + "]");
        sendBytesToFw(FwCommands.setGainCmd(val));
    }

    /**
     * Sends the FwCommands.getStatusCmd frame; the reader handles type-12 replies by storing a
     * serial number string in dataManager.
     */
    private void requestSerialNumber() {
        Log.d(TAG, "notifyFwToReportSN() called.");
        sendBytesToFw(FwCommands.getStatusCmd());
    }

    /**
     * Sends the FwCommands.startRecordCmd frame; the reader stores type-10 reply payloads as the
     * firmware version.
     */
    private void requestVersion() {
        Log.d(TAG, "notifyFwToReportVersion() called.");
        sendBytesToFw(FwCommands.startRecordCmd());
    }

    /**
     * Returns false when there is no output stream or the write fails; startClassicCollect then
     * posts RestartCollectEvent instead of starting its threads.
     */
    private boolean startFirmware() {
        Log.d(TAG, "notifyFwToStart() called");
        return sendBytesToFw(FwCommands.handshakeCmd());
    }

    /**
     * The result of the write is ignored, so stopping goes on even if the socket is already
     * broken.
     */
    private void stopFirmware() {
        Log.d(TAG, "notifyFwToStop() called.");
        sendBytesToFw(FwCommands.queryStatusCmd());
    }

    /**
     * First step of the temperature chain: a 0xB5 reply makes the reader call
     * requestMelexisParams, the 0xB1 replies fill melexisParams, block id 4 triggers the first
     * requestMelexisTemp, and each 0xB3 reply yields a temperature.
     */
    private void enableMelexisI2c() {
        Log.d(TAG, "notifyMelexisEnableI2C() called");
        sendBytesToFw(FwCommands.getDeviceInfoCmd());
    }

    private void requestMelexisParams() {
        Log.d(TAG, "notifyMelexisParam() called ");
        // Answered by 0xB1 packets, one per 16-byte calibration block.
        sendBytesToFw(FwCommands.buildChannelCmds());
    }

    private void requestMelexisTemp() {
        Log.d(TAG, "notifyMelexisTemp() called");
        // Called once after calibration and then by the one-second timer while collecting; each
        // answer is a 0xB3 packet.
        sendBytesToFw(FwCommands.setSampleRateCmd());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_collect_loop;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        //set keep screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Replaces the default position with the "collect_pos" intent extra; getStringExtra gives
        // null when the extra is absent, and that null is then stored in the record.
        collectPosition = getIntent().getStringExtra("collect_pos");
        ecgFilterEnabled = dataManager.isEnableEcgFilter();

        melexisConfig = new MelexisConfig();

        // The user lookup runs off the main thread, and doOnSuccess sets currentUser before the
        // main-thread callback. PrepareWxDeviceEvent is posted only after gain and recordPrefix
        // are set, because the writer builds its file path from recordPrefix.
        Single.fromCallable(CurrentUserLookup::findCurrentUser)
                .doOnSuccess(user -> this.currentUser = user)
                .compose(RxSchedulers.ioToMainSingle())
                .subscribe(user -> {
                    setTitleText(getString(R.string.collect_loop_title) + "-" + user.getUserName());
                    this.collectStatus = MeasureCache.getCollectStatus(user.getUserId());
                    this.gain = MeasureCache.thresholdFor(user.getUserId(), user.getAge(), user.getGender());
                    this.recordPrefix = user.getDataFolder() + user.getUserId() + "_";
                    EventBus.getDefault().post(new PrepareWxDeviceEvent());
                });

        // Bound here and unbound in onDestroy; audioBinder stays null until onServiceConnected
        // runs.
        bindService(new Intent(this, BackgroundAudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (collecting) {
            // Example: presses at 5000 ms and 5600 ms while collecting; the second is 600 ms after
            // the first, so the activity exits.
            if (System.currentTimeMillis() - lastBackPressTime < 1000) {
                super.onBackPressed();
            } else {
                lastBackPressTime = System.currentTimeMillis();
                ToastHelper.showLong(getString(R.string.before_exit_save_hint));
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(audioConnection);
    }

    /**
     * Resets every per-collection structure. It must run after the previous collection is stopped
     * and saved, because it clears the gain and temperature lists that the stop call serialized.
     */
    private void prepareClassicCollect() {
        Log.d(TAG, "prepareClassicCollect() called");
        if (gainSamples != null) {
            gainSamples.clear();
        } else {
            gainSamples = new ArrayList<>();
        }
        // Clears the calibration bytes so blocks from the previous connection do not mix with new
        // ones.
        Arrays.fill(melexisParams, (byte) 0);
        if (tempSamples != null) {
            tempSamples.clear();
        } else {
            tempSamples = new ArrayList<>();
        }
        rxBuffer = new RingBuffer(8192);
        rxBuffer.clear();
        recordFifo = new RingBuffer(8192);
        recordFifo.clear();
        ecgQueue = new LinkedList<>();
        pcgQueue = new LinkedList<>();
        ecgQueue.clear();
        pcgQueue.clear();
        ecgHistory = null;
        ecgHistory = new SampleBuffer(15360);
        ecgStdWindow = null;
        ecgStdWindow = new SampleBuffer(2560);
        pcgDisplayBuffer = null;
        ecgDisplayBuffer = null;
        pcgDisplayBuffer = new SampleBuffer(6400);
        ecgDisplayBuffer = new SampleBuffer(6400);
        // Posted so the waveform view is reset on the main thread, since this method also runs
        // from timer callbacks.
        EventBus.getDefault().post(new ClearWaveformEvent());
        fwDataHandler = null;
        recordWriter = null;
        // New handler and writer objects are needed for each collection, because each wraps its
        // own Thread and a Java Thread can be started only once.
        fwDataHandler = new ClassicFwDataHandler();
        recordWriter = new DataRecordRunnable();
        // Resets the native filter state so the new stream is not filtered with history from the
        // previous one.
        coreInterface.filterInit();
    }

    private void prepareDevice() {
        Log.d(TAG, "prepareWxDevice() called");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            showErrorDialog(getString(R.string.bt_not_found_message));
        } else if (!bluetoothAdapter.isEnabled()) {
            showBluetoothDialog();
        } else {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // Matching is by exact Bluetooth name; a null name is skipped, and the first
                    // bonded match wins.
                    if (device.getName() != null && device.getName().equals(DevicePrefs.getInstance().getFirmwareBluetoothName())) {
                        targetDevice = device;
                        break;
                    }
                }
            }
        }
        // Reached after each of the three branches above, so targetDevice is checked even when the
        // adapter is missing or disabled.
        if (targetDevice == null) {
            showErrorDialog(getString(R.string.classic_device_name_bt_not_found_message));
        } else {
            ToastHelper.showShort("acme device found");
            // Handled by onMessageEvent(DeviceFoundEvent), which starts the periodic collection
            // cycle.
            EventBus.getDefault().post(new DeviceFoundEvent());
        }
    }

    /**
     * Closes and nulls the socket, then the input stream, then the output stream. Close errors are
     * only logged, and each reference is nulled either way so the next startClassicCollect begins
     * fresh.
     */
    private void resetBtSocket() {
        Log.d(TAG, "resetBtSocket() called");
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (IOException e1) {
                ToastHelper.showShort("close bt socket failed.");
                AppLogger.errorTag(TAG, "close bt socket failed: " + Log.getStackTraceString(e1));
            }
            bluetoothSocket = null;
        }

        if (bluetoothInputStream != null) {
            try {
                bluetoothInputStream.close();
            } catch (IOException e1) {
                AppLogger.errorTag(TAG, "bluetoothInputStream close() failed: " + Log.getStackTraceString(e1));
            }
            bluetoothInputStream = null;
        }

        if (bluetoothOutputStream != null) {
            try {
                bluetoothOutputStream.close();
            } catch (IOException e1) {
                AppLogger.errorTag(TAG, "bluetoothOutputStream close() failed: " + Log.getStackTraceString(e1));
            }
            bluetoothOutputStream = null;
        }
    }

    /**
     * Saves the record and runs the local analysis in the background. shouldFinish closes the
     * activity only after both steps succeed; an error is only logged.
     */
    private void saveAndAnalyzeRecord(String recordFileName, boolean shouldFinish, String strGainArray, String strTempArray) {
        Log.d(TAG, "saveAndAnalyzeRecord: file length = " + FileUtils.getLength(recordFileName));
        //ignore short records.
        if (FileUtils.getLength(recordFileName) < 3000) {
            return;
        }

        //save newly collected record and make analysis.
        Single.fromCallable(() -> saveRecord(recordFileName, strGainArray, strTempArray))
                .compose(RxSchedulers.ioToMainSingle())
                .doOnSubscribe(disposable -> ToastHelper.showShort("正在保存当前记录..."))
                .observeOn(Schedulers.io())
                .flatMap(record ->
                        Single.fromCallable(() -> {
                            analyzeRecord(record);
                            return true;
                        })
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ret -> {
                    Log.d(TAG, "saveAndAnalyzeRecord: finished.");
                    if (shouldFinish) {
                        finish();
                    }
                }, ex -> AppLogger.errorTag(TAG, Log.getStackTraceString(ex)));

    }

    /**
     * Synchronized so that overlapping saves do not interleave their updates to consecutiveIndex
     * and the user's record count.
     */
    private synchronized Record saveRecord(String recordFileName, String strGainArray, String strTempArray) {
        Log.d(TAG, "saveRecord() called with: recordFileName = [" + recordFileName +
                "], strGainArray = [" + strGainArray + "], strTempArray = [" + strTempArray + "]");
        Record record = new Record();

        //save record to database.
        int idxBeg = recordFileName.lastIndexOf("_");
        int idxEnd = recordFileName.lastIndexOf(".");

        if (idxBeg != -1 && idxEnd != -1 && idxBeg < idxEnd) {
            String recordId = recordFileName.substring(idxBeg + 1, idxEnd);
            // The id is "rcd", then the first 10 characters of the device id, then recordId;
            // substring(0, 10) throws when the device id is shorter than 10 characters.
            record.setRecordId("rcd" + DevicePrefs.getInstance().getDeviceId().substring(0, 10) + recordId);
            record.save();
        }

        //zip the original record.
        String strZippedRecordPath = recordFileName.replace(".txt", ".zip");
        zipRecord(recordFileName, strZippedRecordPath);

        //save path of the new record to database.
        record.setRecordPath(recordFileName);
        record.setZippedRecordPath(strZippedRecordPath);

        //save sync mask, one '0' per 64KB package.
        long fileSize = FileUtils.getFileLength(recordFileName);
        int packageCount = (int) fileSize / 65536 +
                (fileSize % 65536L == 0 ? 0 : 1);
        StringBuffer builder = new StringBuffer();
        for (int i = 0; i < packageCount; ++i) {
            builder.append('0');
        }
        record.setSyncMask(builder.toString());

        //save owner of the record.
        record.setUserId(currentUser.getUserId());

        String strStatus = "";
        if (collectStatus != null) {
            try {
                Gson gson = new Gson();
                strStatus = gson.toJson(collectStatus);
            } catch (JsonSyntaxException ex) {
                ex.printStackTrace();
                Log.e(TAG, "JsonSyntaxException happens." + ex.toString());
            }
        }
        record.setBodyStatus(strStatus);
        record.setCollectPosition(collectPosition);
        record.setGainArray(strGainArray);
        // A single mismatch is stored as 0. lastSeq starts at -1, so the first packet is compared
        // against 0, and one mismatch can come from that starting comparison alone.
        record.setErrorSeqNumber(errorSeqCount == 1 ? 0 : errorSeqCount);
        record.setDataBeginNumber(0);
        record.setEcgFiltered(ecgFilterEnabled);
        record.setConsecutiveCollectUuid(consecutiveCollectUuid);
        record.setConsecutiveCollectIndex(consecutiveIndex);
        // Incremented after use, so the next save in this activity gets the next index.
        consecutiveIndex++;
        record.setBatteryPower(batteryPower);
        record.setTemperatureArray(strTempArray);
        record.save();
        //update record number under current user.
        currentUser.setRecordNumber(currentUser.getRecordNumber() + 1);
        currentUser.save();
        BleConstants.enabled = true;
        return record;
    }

    /**
     * Shared by the main thread (commands, gain changes, timer) and the reader thread (reset,
     * Melexis requests), which all write to the same output stream. Write failures are logged and
     * reported as false.
     */
    private boolean sendBytesToFw(byte[] message) {
        Log.d(TAG, "sendBytesToFw() called with: msg = " + Arrays.toString(message));
        if (bluetoothOutputStream == null) {
            return false;
        }
        try {
            bluetoothOutputStream.write(message);
            bluetoothOutputStream.flush();
        } catch (IOException ex) {
            AppLogger.errorTag(TAG, "sendBytesToFw failed: " + Log.getStackTraceString(ex));
            return false;
        }
        return true;
    }

    /**
     * Hides the warning first, so a disabled setting leaves it hidden. The bounds are strict: a
     * rate equal to the lower or upper limit counts as normal, pauses the looping sound and hides
     * the warning.
     */
    private void showHrWarning(int hr) {
        Log.d(TAG, "showHrWarning() called with: hr = [" + hr + "]");
        tvHrWarning.setVisibility(View.GONE);
        if (!dataManager.isHrWarningEnabled()) {
            return;
        }
        if (hr < dataManager.getHrWarningLower()) {
            tvHrWarning.setText("心率偏低");
            tvHrWarning.setVisibility(View.VISIBLE);
            // Needs audioBinder, which is set only after the audio service has connected.
            audioBinder.startLooping();
        } else if (hr > dataManager.getHrWarningUpper()) {
            tvHrWarning.setText("心率偏高");
            tvHrWarning.setVisibility(View.VISIBLE);
            audioBinder.startLooping();
        } else {
            audioBinder.pausePlayback();
            tvHrWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Ends a running collection (saving its record) and closes the Bluetooth socket, so that the
     * next startClassicCollect begins from a fresh connection.
     */
    private void cleanUp() {
        Log.d(TAG, "cleanUp() called");
        if (collecting) {
            stopClassicCollect(false, ArrayUtils.toString(gainSamples.toArray()),
                    ArrayUtils.toString(tempSamples.toArray()));
        }
        resetBtSocket();
    }

    private void startClassicCollect() {
        Log.d(TAG, "startClassicCollect() called");
        // The running collection is stopped and saved first, because prepareClassicCollect below
        // clears gainSamples and tempSamples and replaces recordFifo.
        if (collecting) {
            stopClassicCollect(false, ArrayUtils.toString(gainSamples.toArray()),
                    ArrayUtils.toString(tempSamples.toArray()));
        }
        prepareClassicCollect();
        resetBtSocket();
        try {
            // Uses the SPP UUID from BleConstants. Any IOException here or in the next steps posts
            // a failure event and returns, and each of those events leads to
            // waitAndRestartCollect.
            bluetoothSocket = targetDevice.createInsecureRfcommSocketToServiceRecord(BleConstants.sppUuid);
        } catch (IOException ex) {
            AppLogger.errorTag(TAG, "createInsecureRfcommSocketToServiceRecord failed: " +
                    Log.getStackTraceString(ex));
            EventBus.getDefault().post(new BtSocketCreateFailedEvent());
            return;
        }
        if (bluetoothSocket != null) {
            try {
                // connect() blocks until the link is up or fails, on whichever thread called this
                // method.
                bluetoothSocket.connect();
            } catch (IOException ex) {
                AppLogger.errorTag(TAG, "bluetoothSocket.connect() failed: " + Log.getStackTraceString(ex));
                EventBus.getDefault().post(new BtSocketConnectFailedEvent());
                return;
            }
        }
        if (bluetoothSocket != null) {
            try {
                bluetoothInputStream = bluetoothSocket.getInputStream();
                bluetoothOutputStream = bluetoothSocket.getOutputStream();
            } catch (IOException ex) {
                AppLogger.errorTag(TAG, "bluetoothSocket getInputStream() or getOutputStream" +
                        " failed: " + Log.getStackTraceString(ex));
                EventBus.getDefault().post(new BtStreamOpenFailedEvent());
                return;
            }
        }
        // The reader and writer threads start only if the first command frame could be written.
        if (startFirmware()) {
            // Set before the timers start, so the one-second callback's collecting check passes
            // from the first tick.
            this.collecting = true;
            fwDataHandler.start();
            // Sets recordFilePath before starting the writer thread, which opens that path as its
            // first step.
            recordWriter.startRecording();
            cancelIntervalSaveGain();
            // Ticks every second until a 180-second timer fires, adding roughly 180 gain values
            // per collection. Tick 0 only records the gain, so the first temperature request from
            // here comes one second in.
            intervalSaveDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                    .takeUntil(Observable.timer(180, TimeUnit.SECONDS))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> {
                        gainSamples.add(gain);
                        //every second read the temperature param.
                        if (aLong > 0 && melexisParamsReady && collecting) {
                            requestMelexisTemp();
                        }
                    });
            // The four requests are sent in this order right after the start frame; their replies
            // are told apart by packet type in handlePacket.
            requestVersion();
            requestSerialNumber();
            sendGain(gain);
            enableMelexisI2c();
        } else {
            EventBus.getDefault().post(new RestartCollectEvent());
        }
    }

    /**
     * Starts a collection now, then restarts it on a schedule. The first tick is at 30 s and is
     * delayed 2 s more, so restarts happen at 32 s, 212 s, 392 s and so on; each one saves the
     * current record through cleanUp.
     */
    private void startIntervalCollect() {
        Log.d(TAG, "startIntervalCollect() called");
        cancelCollectInterval();
        startClassicCollect();
        intervalDisposable = Observable.interval(30, 180, TimeUnit.SECONDS)
                .delay(2000, TimeUnit.MILLISECONDS)
                .compose(RxSchedulers.ioToMainObservable())
                .subscribe(aLong -> {
                    Log.d(TAG, "startIntervalCollect: aLong = " + String.valueOf(aLong));
                    // cleanUp saves the running record and closes the socket before
                    // startClassicCollect opens a new one.
                    cleanUp();
                    startClassicCollect();
                });
    }

    /**
     * Synchronized with saveRecord. Clearing collecting first stops the timer's temperature
     * polling before the threads are halted.
     */
    private synchronized void stopClassicCollect(boolean shouldFinish, String strGainArray, String strTempArray) {
        Log.d(TAG, "stopClassicCollect() called");
        this.collecting = false;
        stopFirmware();
        // Blocks the calling thread for about 200 ms before the reader is told to stop.
        fwDataHandler.stop();
        // Busy-waits until the record FIFO holds fewer than 32 bytes or the writer has exited, so
        // most buffered frames reach the file before it is zipped.
        recordWriter.stopAndDrain();
        audioBinder.pausePlayback();
        tvHrWarning.setVisibility(View.GONE);
        // recordFilePath still names this collection's file here, because it changes only in the
        // next startRecording.
        saveAndAnalyzeRecord(recordFilePath, shouldFinish, strGainArray, strTempArray);
    }

    /**
     * Counts down 15 seconds with a toast each second (15, 14, ... 1), then calls
     * startIntervalCollect, which also resets the periodic schedule.
     */
    private void waitAndRestartCollect() {
        AppLogger.debugTag(TAG, "waitAndRestartCollect() called");
        // A countdown already running absorbs further failure events instead of restarting the
        // timer.
        if (reconnecting) {
            return;
        }
        cancelReconnectInterval();
        reconnectDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .takeUntil(Observable.timer(15, TimeUnit.SECONDS))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> reconnecting = true)
                .doFinally(() -> reconnecting = false)
                .doOnComplete(CollectLoopActivity.this::startIntervalCollect)
                .subscribe(aLong -> {
                    // aLong runs from 0, so the first toast reads 15 seconds.
                    ToastHelper.showShort("reconnect in " + (15 - aLong) + " seconds...");
                });
    }

    /**
     * A failed zip is only logged; the record still stores the zip path.
     */
    private void zipRecord(String recordFileName, String strZippedFileName) {
        try {
            if (ZipUtils.zipFile(recordFileName, strZippedFileName)) {
                Log.d(TAG, "run: zip success for " + recordFileName + " -> " + strZippedFileName);
            } else {
                AppLogger.errorTag(TAG, "zip failed for: " + recordFileName);
            }
        } catch (IOException e1) {
            AppLogger.errorTag(TAG, "zip failed for: " + recordFileName);
            AppLogger.errorTag(TAG, Log.getStackTraceString(e1));
        }
    }

    /**
     * Shows a seek bar from 0 to 250 that starts at the current gain. The choice is applied only
     * on confirm, which updates gain, stores it per user in BleConstants.thresholdByDevice, and
     * posts GainChangedEvent so the firmware gets it.
     */
    private void showGainDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.set_gain_value_dialog_hint));

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        //show seek bar value
        TextView tvLabel = new TextView(this);
        tvLabel.setText(String.valueOf(gain));
        tvLabel.setPadding(10, 10, 10, 10);
        tvLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        SeekBar seekBar = new SeekBar(this);
        seekBar.setMax(250);
        seekBar.setProgress(gain);
        pendingGain = gain;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging to 0 snaps the bar back to the last nonzero choice. Example: moving
                // from 12 to 0 sets the progress back to 12 and the label keeps showing 12.
                if (progress < 1) { //gain should not be 0.
                    seekBar.setProgress(pendingGain);
                } else {
                    pendingGain = progress;
                }
                tvLabel.setText(String.valueOf(pendingGain));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        linearLayout.addView(seekBar);
        linearLayout.addView(tvLabel);

        builder.setView(linearLayout);
        builder.setPositiveButton(R.string.confirm,
                (dialogInterface, i) -> {
                    gain = pendingGain;
                    if (currentUser != null) {
                        BleConstants.thresholdByDevice.put(currentUser.getUserId(), gain);
                    }
                    EventBus.getDefault().post(new GainChangedEvent());
                    dialogInterface.cancel();
                });
        // Cancel leaves gain unchanged; pendingGain is reset from gain the next time the dialog
        // opens.
        builder.setNegativeButton(R.string.cancel,
                (dialogInterface, i) -> dialogInterface.cancel());
        builder.show();
    }

    /**
     * Stores the string form of a newly built LocalAnalysisResult and saves the record again; the
     * result is true on every path.
     */
    private boolean analyzeRecord(Record record) {
        LocalAnalysisResult result = new LocalAnalysisResult();
        record.setAnalysisResult(result.toString());
        record.save();
        return true;
    }

    /**
     * Called from the reader thread. The calculation runs on a background scheduler and the label
     * and warning are updated on the main thread.
     */
    private void updateHeartRate(float[] srcBuffer, int offset, int length) {
        Single.fromCallable(() -> HeartRateCalculator.calcHeartRate(srcBuffer, offset, length))
                .compose(RxSchedulers.ioToMainSingle())
                .subscribe(hr -> {
                    tvHeartRate.setText(String.valueOf(hr));
                    showHrWarning(hr);
                });
    }

    /**
     * Disposes only a live subscription. An already disposed one keeps its field, which is
     * harmless because the next check sees it as disposed.
     */
    private void cancelCollectInterval() {
        Log.d(TAG, "cancelCollectInterval() called");
        if (intervalDisposable != null && !intervalDisposable.isDisposed()) {
            intervalDisposable.dispose();
            intervalDisposable = null;
        }
    }

    private void cancelIntervalSaveGain() {
        Log.d(TAG, "cancelIntervalSaveGainDisposable() called");
        if (intervalSaveDisposable != null && !intervalSaveDisposable.isDisposed()) {
            intervalSaveDisposable.dispose();
            intervalSaveDisposable = null;
        }
    }

    private void cancelReconnectInterval() {
        Log.d(TAG, "cancelReconnectInterval() called");
        if (reconnectDisposable != null && !reconnectDisposable.isDisposed()) {
            reconnectDisposable.dispose();
            reconnectDisposable = null;
        }
    }

    /**
     * Socket-creation, connect and stream-open failures all lead to the same 15-second reconnect
     * countdown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(BtSocketCreateFailedEvent event) {
        AppLogger.debugTag(TAG, "onMessageEvent() called with: event = [" + event + "]");
        waitAndRestartCollect();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(BtSocketConnectFailedEvent event) {
        AppLogger.debugTag(TAG, "onMessageEvent() called with: event = [" + event + "]");
        waitAndRestartCollect();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(BtStreamOpenFailedEvent event) {
        AppLogger.debugTag(TAG, "onMessageEvent() called with: event = [" + event + "]");
        waitAndRestartCollect();
    }

    /**
     * Posted from initView once the user, gain and record prefix are ready.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(PrepareWxDeviceEvent event) {
        AppLogger.debugTag(TAG, "onMessageEvent() called with: event = [" + event + "]");
        this.prepareDevice();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ClearWaveformEvent event) {
        AppLogger.debugTag(TAG, "onMessageEvent() called with: event = [" + event + "]");
        if (viewWaveform != null) {
            viewWaveform.reset();
        }
    }

    /**
     * Posted by the reader thread when the ECG spread falls outside 40 to 400; the heart-rate text
     * returns to its default and the warning is hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ElectrodeOffEvent event) {
        AppLogger.debugTag(TAG, "onMessageEvent() called with: event = [" + event + "]");
        ToastUtils.showShort("电极脱落，请检查");
        tvHeartRate.setText(getString(R.string.ecg_value_default));
        tvHrWarning.setVisibility(View.GONE);
    }

    /**
     * Posted by the reader thread when no bytes have arrived for more than 3000 ms.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FirmwareTimeoutEvent event) {
        AppLogger.debugTag(TAG, "onMessageEvent() called with: event = [" + event + "]");
        waitAndRestartCollect();
    }

    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(BodyTempEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");
        tvBodyTemp.setText(String.valueOf(event.getValue()));
    }

    /**
     * The event carries the ECG display size at posting time. If either buffer has grown since
     * then, a newer event is on its way and this one is skipped; once both buffers are full at
     * 6400, each event draws.
     */
    @Subscribe(priority = 3, threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FetchDataEvent event) {
        int fetchSize = event.value;
        Log.d(TAG, "onMessageEvent: fetchSize = " + fetchSize);
        if (fetchSize < ecgDisplayBuffer.size() || fetchSize < pcgDisplayBuffer.size()) {
            return;
        }
        // With filtering on, the copied ECG window is filtered on the main thread before drawing,
        // and the flag passed to the view says so.
        if (ecgFilterEnabled) {
            float[] filteredECG = coreInterface.filterECG(ecgDisplayBuffer.copyFirst(fetchSize), 0, fetchSize);
            viewWaveform.setData(pcgDisplayBuffer.copyFirst(fetchSize), filteredECG, fetchSize, true);
        } else {
            viewWaveform.setData(pcgDisplayBuffer.copyFirst(fetchSize), ecgDisplayBuffer.copyFirst(fetchSize),
                    fetchSize, false);
        }
    }

    /**
     * Posted at most every 3 seconds by the reader thread. The current collection is saved and
     * stopped before the reconnect countdown starts.
     */
    @Subscribe(priority = 2, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CorruptedDataEvent event) {
        AppLogger.debugTag(TAG, "onMessageEvent() called with: event = [" + event + "]");
        ToastHelper.showShort("receive corrupted data.");
        Log.d(TAG, "onMessageEvent: isCollecting = " + collecting);

        if (collecting) {
            stopClassicCollect(false, ArrayUtils.toString(gainSamples.toArray()),
                    ArrayUtils.toString(tempSamples.toArray()));
        }
        if (!reconnecting) {
            waitAndRestartCollect();
        }
    }

    /**
     * Posted when startClassicCollect cannot write the start frame.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(RestartCollectEvent event) {
        AppLogger.debugTag(TAG, "onMessageEvent() called with: event = [" + event + "]");
        waitAndRestartCollect();
    }

    /**
     * Resends the gain chosen in the dialog to the firmware.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(GainChangedEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");
        sendGain(gain);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(DeviceFoundEvent event) {
        AppLogger.debugTag(TAG, "onMessageEvent() called with: event = [" + event + "]");
        startIntervalCollect();
    }

    /**
     * Any pause saves the running collection and closes the screen, so collection does not
     * continue in the background.
     */
    @Override
    public void onPause() {
        if (collecting) {
            stopClassicCollect(false, ArrayUtils.toString(gainSamples.toArray()), ArrayUtils.toString(tempSamples.toArray()));
        }

        //finish current page if hidden by other page.
        this.finish();

        super.onPause();
    }

    /**
     * Cancels all three schedules before cleanUp so that none of them restarts a collection after
     * the socket is closed.
     */
    @Override
    public void onStop() {
        super.onStop();
        cancelCollectInterval();
        cancelReconnectInterval();
        cancelIntervalSaveGain();
        cleanUp();
    }

    @OnClick({R.id.btn_gain, R.id.btn_finish})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_gain:
                if (collecting) {
                    showGainDialog();
                }
                break;
            case R.id.btn_finish:
                // Stopping with shouldFinish=true closes the activity after the save; the check
                // below also finishes it right away when nothing was collecting or the stop has
                // cleared the flag.
                if (collecting) {
                    stopClassicCollect(true, ArrayUtils.toString(gainSamples.toArray()),
                            ArrayUtils.toString(tempSamples.toArray()));
                }
                cancelCollectInterval();
                cancelReconnectInterval();
                cancelIntervalSaveGain();
                if (!collecting) {
                    finish();
                }
                break;
        }
    }

    /**
     * Reader loop for one collection. It polls the input stream, appends bytes to rxBuffer, splits
     * them into packets, and turns sample packets into frames, display data, heart-rate checks and
     * record lines.
     */
    private class ClassicFwDataHandler implements Runnable {
        private static final String TAG = "ClassicFwDataHandler";

        private Thread readerThread;
        /**
         * seqCounter numbers the 256-sample frames; totalSamples counts samples per channel and
         * drives the periodic checks; stopRequested ends the loop.
         */
        private volatile int seqCounter = 0;
        private volatile int totalSamples = 0;
        private volatile boolean stopRequested = false;

        //last sequence number, used to detect any possible packet loss.
        private volatile byte lastSeq = -1;

        public ClassicFwDataHandler() {
            readerThread = new Thread(this, "thread to handle received data from classic device");
        }

        /**
         * Resets the packet-loss counter before the reader starts comparing sequence numbers.
         */
        public void start() {
            errorSeqCount = 0;
            readerThread.start();
            stopRequested = false;
        }

        public void stop() {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            stopRequested = true;
        }

        /**
         * Packet layout: byte 0 must be 85, byte 1 is the type, bytes 3 and 4 are a big-endian
         * payload length, and type-4 packets carry a sequence number in byte 2. Each case reads a
         * full packet (length + 5 bytes) only when bytesInBuffer covers it, and otherwise leaves
         * the data for a later call.
         */
        private void handlePacket(int bytesInBuffer) {
            byte[] packetHeader = new byte[5];
            rxBuffer.read(packetHeader, packetHeader.length);

            // A bad first byte drops the 5 header bytes just read and may report corruption,
            // subject to the 3-second limit.
            if (packetHeader[0] != 85) {
                long curr = System.currentTimeMillis();
                if (curr - lastCorruptLogTime > 3000L) {
                    AppLogger.errorTag(TAG, "received corrupted packet: " + Arrays.toString(packetHeader) +
                            ", notify to restart.");
                    lastCorruptLogTime = curr;
                    EventBus.getDefault().post(new CorruptedDataEvent());
                }
                return;
            }

            // The masks undo sign extension of the signed bytes. Example: header bytes 0x02 and
            // 0x80 give 0x0200 | 0x0080 = 640.
            int length = ((packetHeader[3] << 8) & 0xFF00) | (packetHeader[4] & 0xFF);
            switch (packetHeader[1]) {
                case 8: {
                    //battery info
                    if (bytesInBuffer >= length + 5) {
                        byte[] data = new byte[8192];
                        rxBuffer.readDirect(data, length + 5);
                        // Payload bytes 5 and 6 form a 16-bit value that FrameDecoder turns into a
                        // battery level, which is stored for the record.
                        int value = ((data[5] << 8) & 0xFF00) | (data[6] & 0xFF);
                        int[] values = FrameDecoder.decodeVoltage(value);
                        batteryPower = values[0];
                        if (values[0] < 10) {
                            // Runs on the UI thread because this code is on the reader thread; a
                            // level below 10 shows a snackbar instead of the plain toast.
                            runOnUiThread(() -> {
                            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
                            SnackbarUtils.with(CollectLoopActivity.this.findViewById(android.R.id.content))
                                    .setMessage(getString(R.string.spv_low_hint))
                                    .setMessageColor(Color.WHITE)
                                    .setBgResource(R.drawable.shape_error)
                                    .setDuration(0)
                                    .show();
                            SnackbarUtils.addView(R.layout.download_progress_bar_layout, params);
                            });
                        } else {
                            String msg = getString(R.string.spv_current_value) + values[0] + "%";
                            ToastHelper.showShort(msg);
                        }
                    }
                    break;
                }

                case 12:
                    Log.i(TAG, "CMD_SN_OK, len = " + length);
                    if (bytesInBuffer >= length + 5) {
                        byte[] readBuf = new byte[8192];
                        rxBuffer.readDirect(readBuf, length + 5);
                        byte[] serialNumber = new byte[length];
                        System.arraycopy(readBuf, 5, serialNumber, 0, length);
                        //remove trailing '0' & ' '
                        while (serialNumber.length > 0 && (serialNumber[serialNumber.length - 1] == 0 ||
                                serialNumber[serialNumber.length - 1] == 32)) {
                            serialNumber = ArrayUtils.remove(serialNumber, serialNumber.length - 1);
                        }
                        String strSerialNumber = "";
                        try {
                            strSerialNumber = new String(serialNumber, "UTF-8");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        dataManager.setFirmwareSerialNumber(strSerialNumber);
                    }
                    break;

                case 10:
                    if (bytesInBuffer >= length + 5) {
                        byte[] readBuf = new byte[8192];
                        rxBuffer.readDirect(readBuf, length + 5);
                        byte[] name = new byte[length];
                        System.arraycopy(readBuf, 5, name, 0, length);
                        //remove trailing '0' & ' '
                        while (name.length > 0 && (name[name.length - 1] == 0 ||
                                name[name.length - 1] == 32)) {
                            name = ArrayUtils.remove(name, name.length - 1);
                        }
                        String strName = "";
                        try {
                            strName = new String(name, "UTF-8");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        dataManager.setFirmwareVersion(strName);
                    }
                    break;

                case 1:
                    AppLogger.debugTag(TAG, "handleReceivedBytes: CMD_START_OK");
                    // Start and stop replies are taken as 5 bytes and their length field is not
                    // used.
                    rxBuffer.readDirect(packetHeader, packetHeader.length);
                    break;

                case 3:
                    Log.d(TAG, "handleReceivedBytes: CMD_STOP_OK");
                    rxBuffer.readDirect(packetHeader, packetHeader.length);
                    break;

                case 6:
                    if (bytesInBuffer >= length + 5) {
                        byte[] packet = new byte[8192];
                        rxBuffer.readDirect(packet, length + 5);
                        // Four payload bytes form a big-endian int. Example: 00 00 01 02 gives
                        // 258, which is shown in a toast.
                        int erroCode = ((packet[5] << 24) & 0xFF000000)
                                | ((packet[6] << 16) & 0x00FF0000)
                                | ((packet[7] << 8) & 0x0000FF00)
                                | (packet[8] & 0x000000FF);
                        ToastHelper.showShort("CMD_ERROR_REPORT: " + erroCode);
                    }
                    break;

                case (byte) 0xB1:
                    //melexis calibration params
                    if (bytesInBuffer >= length + 5) {
                        // Sized at least 50 so that reading bytes 6 to 21 stays inside the array
                        // even when the declared length is shorter.
                        byte[] paramsVal = new byte[Math.max(50, length + 5)];
                        rxBuffer.readDirect(paramsVal, length + 5);
                        int id = paramsVal[5] & 0xFF;
                        // Example: id 3 fits and fills melexisParams[48..63]; id 6 would need
                        // bytes up to 112 in a 100-byte array, so it is logged and dropped.
                        if ((id + 1) * 16 > melexisParams.length) {
                            AppLogger.errorTag(TAG, "invalid melexis param id: " + id);
                            break;
                        }
                        for (int i = 0; i < 16; ++i) {
                            melexisParams[id * 16 + i] = paramsVal[i + 6];
                        }
                        // Block id 4 is treated as the last one: calibration is parsed once it
                        // arrives, whatever order the earlier blocks came in, and the first
                        // temperature request goes out.
                        if (id == 4) {
                            Log.d(TAG, "handleReceivedBytes: melexisParams = " + ArrayUtils.toString(melexisParams));
                            melexisConfig.parseCalibrationParams(melexisParams);
                            melexisParamsReady = true;
                            requestMelexisTemp();
                        }
                    }
                    break;

                case (byte) 0xB3:
                    //melexis temperature
                    if (bytesInBuffer >= length + 5) {
                        // Sized at least 20 so that copying payload bytes 5 to 18 stays inside the
                        // array.
                        byte[] tempParams = new byte[Math.max(20, length + 5)];
                        rxBuffer.readDirect(tempParams, length + 5);
                        for (int i = 0; i < 14; ++i) {
                            melexisTempBytes[i] = tempParams[i + 5];
                        }
                        melexisConfig.parseTempParams(melexisTempBytes);
                        double temp = melexisConfig.computeTemperature();
                        // Rounds to one decimal with a US-locale '.' separator so Float.parseFloat
                        // can read it back. Example: 36.64 is formatted as "36.6" and becomes
                        // 36.6f.
                        DecimalFormat format = new DecimalFormat(".0", new DecimalFormatSymbols(Locale.US));
                        float fValue = Float.parseFloat(format.format(temp));
                        Log.d(TAG, "handleRecvBytes: melexisTemperature = " + Arrays.toString(melexisTempBytes) +
                                ", bodyTemp = " + temp + ", fValue = " + fValue);
                        // Only positive readings are kept in tempSamples and shown.
                        if (fValue > 0) {
                            tempSamples.add(fValue);
                            EventBus.getDefault().post(new BodyTempEvent(fValue));
                        }
                    }
                    break;

                case (byte) 0xB5:
                    //melexis I2C enabled, request the params next.
                    if (bytesInBuffer >= length + 5) {
                        byte[] packet = new byte[Math.max(50, length + 5)];
                        rxBuffer.readDirect(packet, length + 5);
                        requestMelexisParams();
                    }
                    break;

                case 4: {
                    if (bytesInBuffer >= length + 5) {
                        byte[] dataPacket = new byte[8192];
                        rxBuffer.readDirect(dataPacket, length + 5);

                        //main logic of catching packet loss.
                        ++lastSeq;
                        if (lastSeq != dataPacket[2]) {
                            errorSeqCount++;
                        }
                        lastSeq = dataPacket[2];

                        int i, channel, sample;
                        for (i = 0; i < (length >> 1); ++i) {
                            // Each sample takes 2 bytes: bit 4 of the first byte picks the channel
                            // (0 = PCG, 1 = ECG), and its low 4 bits plus the second byte form a
                            // 12-bit value. Example: 0x1A 0x3C gives ECG sample 0xA3C = 2620.
                            channel = (dataPacket[5 + i * 2] >> 4) & 0x01;
                            sample = (((dataPacket[5 + i * 2] << 8) & 0x0F00) + (dataPacket[6 + i * 2] & 0x00FF));
                            if (channel == 0) {
                                pcgQueue.add(sample);
                            } else if (channel == 1) {
                                ecgQueue.add(sample);
                            } else {
                                AppLogger.errorTag(TAG, "error channel number: " + channel);
                            }
                        }
                        // A frame is built only when both channels have 256 samples, which keeps
                        // PCG and ECG samples paired by index.
                        if (ecgQueue.size() >= 256 && pcgQueue.size() >= 256) {
                            processSamples();
                        }
                    }
                    break;
                }

                default:
                    if (bytesInBuffer >= length + 5) {
                        byte[] packet = new byte[8192];
                        rxBuffer.readDirect(packet, length + 5);
                        AppLogger.errorTag(TAG, "unknown command, the buffer is: " + packet);
                    }
                    break;
            } //end of switch
        }

        /**
         * Pops 256 samples from each queue in step. It filters the PCG, feeds the display, history
         * and spread windows, runs the periodic electrode and heart-rate checks, and encodes each
         * sample quartet as text for the record FIFO.
         */
        private void processSamples() {
            Log.d(TAG, "handleReceivedData: " + pcgQueue.size() + ", " + ecgQueue.size());
            SignalFrame frame = new SignalFrame(256);
            frame.seq = seqCounter++;

            for (int i = 0; i < 256; ++i) {
                float pcg = pcgQueue.remove();
                float ecg = ecgQueue.remove();
                frame.rawPcg[i] = pcg;
                frame.rawEcg[i] = ecg;
                // The ECG filter is not applied to stored frames, so filteredEcg stays 0.0f in
                // each record line.
                frame.filteredPcg[i] = 0.0f;
                frame.filteredEcg[i] = 0.0f;
            }

            float[] pcgFiltered = coreInterface.filterPCG(frame.rawPcg, 0, 256);
            System.arraycopy(pcgFiltered, 0, frame.filteredPcg, 0, 256);

            for (int i = 0; i < frame.filteredPcg.length; ++i) {
                pcgDisplayBuffer.add(frame.filteredPcg[i]);
                ecgDisplayBuffer.add(frame.rawEcg[i]);
            }
            // Posts the ECG display size so the main thread can skip events that newer samples
            // have overtaken.
            EventBus.getDefault().post(new FetchDataEvent(ecgDisplayBuffer.size()));

            totalSamples += 256;
            for (int i = 0; i < 256; ++i) {
                ecgHistory.add(frame.rawEcg[i]);
                ecgStdWindow.add(frame.rawEcg[i]);
            }

            //ECG check logic.
            if (totalSamples > 2048 && totalSamples % 1024 == 0) {
                double stdDev = MathUtils.standardDeviation(ecgStdWindow.toArray(), 0,
                        ecgStdWindow.size());
                if (stdDev > 400.0 || stdDev < 40.0) {
                    if (totalSamples % 2048 == 0) {
                        AppLogger.debugTag(TAG, "Invalid ECG, stdDev = " + stdDev);
                        EventBus.getDefault().post(new ElectrodeOffEvent());
                    }
                } else {
                    //call filter for ecg
                    if (ecgFilterEnabled && ecgDisplayBuffer.size() >= 6400
                            && totalSamples % 2048 == 0) {
                        float[] ecgFiltered = coreInterface.filterECG(ecgDisplayBuffer.toArray(), 0, ecgDisplayBuffer.size());
                        updateHeartRate(ecgFiltered, 0, ecgDisplayBuffer.size());
                    } else if (!ecgFilterEnabled && totalSamples > 6400
                            && totalSamples % 1024 == 0) {
                        updateHeartRate(ecgHistory.toArray(), 0, ecgHistory.size());
                    }
                }
            }

            byte[] buffer;
            for (int i = 0; i < 256; ++i) {
                String str = FrameEncoder.encode(frame.rawPcg[i], frame.rawEcg[i],
                        frame.filteredPcg[i], frame.filteredEcg[i]);
                // getBytes uses the platform default charset; the byte length decides whether the
                // line fits in the FIFO.
                buffer = str.getBytes();

                if (buffer[0] == 0x0) {
                    AppLogger.errorTag(TAG, "corrupt frame: mb[0] = 0x0");
                }

                if (recordFifo != null) {
                    // A line that does not fit in the FIFO's free space is dropped and logged
                    // rather than written in part.
                    if (recordFifo.free() > buffer.length) {
                        recordFifo.write(buffer, buffer.length);
                    } else {
                        AppLogger.errorTag(TAG, "write mRecordFifo Overflow!!!");
                    }
                }
            }
        }

        @Override
        public void run() {
            boolean receivedTimeout = false;
            long prevPacketTimestamp, currTimestamp;
            prevPacketTimestamp = System.currentTimeMillis();
            int bytesReceived, bytesInBuffer = 0, tag = 0;
            byte[] buffer = new byte[8192];
            while (!stopRequested && !receivedTimeout) {
                try {
                    bytesInBuffer = bluetoothInputStream.available();
                } catch (IOException e) {
                    e.printStackTrace();
                    bytesInBuffer = 0;
                }
                currTimestamp = System.currentTimeMillis();
                // The gap is measured from the last read that had data, so a steady stream keeps
                // resetting it.
                if (currTimestamp - prevPacketTimestamp > 3000L) {
                    Log.d(TAG, "run: firmware timeout.");
                    receivedTimeout = true;
                }
                if (bytesInBuffer == 0) {
                    continue;
                }

                bytesReceived = 0;
                try {
                    bytesReceived = bluetoothInputStream.read(buffer, 0, bytesInBuffer);
                } catch (IOException ex) {
                    AppLogger.errorTag(TAG, "read from bluetoothInputStream failed: " +
                            Log.getStackTraceString(ex));
                }
                prevPacketTimestamp = currTimestamp;
                if (bytesReceived > 0) {
                    rxBuffer.write(buffer, bytesReceived);
                    ++tag;
                    // Example: reads 20, 40, 60 and so on each send the reset frame from this
                    // thread.
                    if (tag % 20 == 0) {
                        sendReset();
                    }
                    bytesInBuffer = rxBuffer.available();
                    // Packets are handled until the buffer stops shrinking.
                    while (bytesInBuffer > 5) {
                        handlePacket(bytesInBuffer);
                        int remaining = rxBuffer.available();
                        if (remaining == bytesInBuffer) {
                            break;
                        }
                        bytesInBuffer = remaining;
                    }
                }
            } //end of while

            if (receivedTimeout) {
                EventBus.getDefault().post(new FirmwareTimeoutEvent());
            }
        }
    }

    /**
     * Writer thread for one collection. It appends whole 32-byte blocks from recordFifo to the
     * record file until stopAndDrain sets the stop flag.
     */
    private class DataRecordRunnable implements Runnable {
        private static final String TAG = "DataRecordRunnable";

        private Thread writerThread;
        private volatile boolean stopped = false;

        public DataRecordRunnable() {
            this.writerThread = new Thread(this, "thread to save received data into file.");
        }

        public void startRecording() {
            String currentTime = DateFormatter.format(new Date());
            // The path must be set before the thread starts, because run() opens it at once. A new
            // collection changes the path that the previous save may still be reading.
            recordFilePath = recordPrefix + currentTime + ".txt";
            writerThread.start();
            stopped = false;
        }

        public void stopAndDrain() {
            // Busy-waits on the calling thread. Fewer than 32 leftover bytes are never written,
            // because run() writes only whole 32-byte blocks.
            while (true) {
                if (recordFifo.available() < 32 || !writerThread.isAlive()) {
                    break;
                }
            }

            stopped = true;
        }

        @Override
        public void run() {
            try {
                File source = new File(recordFilePath);
                File folder = new File(source.getParent());
                Log.d(TAG, "run: file = " + source.toString());

                // Missing folders and the file are created first; failures are only logged, and
                // opening the stream then raises the exception handled below.
                if (!folder.isDirectory() || !folder.exists()) {
                    Log.d(TAG, "run: folder does not exist, will create it first.");
                    boolean mkRet = folder.mkdirs();
                    if (!mkRet) {
                        Log.e(TAG, "run:  cannot create folder for " + folder.getAbsoluteFile());
                    }
                }

                if (!source.exists()) {
                    if (!source.createNewFile()) {
                        Log.e(TAG, "run: cannot create file for: " + source.getName());
                    }
                }

                // Opened in append mode, so an existing file with the same path is extended rather
                // than overwritten.
                BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(source, true));
                try {

                int bytesAvailable;
                while (!stopped) {
                    //only whole 32-byte blocks are written.
                    bytesAvailable = recordFifo.available() >>> 5 << 5;
                    if (bytesAvailable > 0) {
                        byte[] dst = new byte[bytesAvailable];
                        if (recordFifo.readDirect(dst, bytesAvailable) <= 0) {
                            continue;
                        }
                        // A block that starts with a zero byte is dropped whole; the reader logs
                        // the same condition when it encodes a frame.
                        if (dst[0] != 0) {
                            fos.write(dst);
                            fos.flush();
                        }
                    }
                }
                } finally {
                    fos.close();
                }
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }
}
