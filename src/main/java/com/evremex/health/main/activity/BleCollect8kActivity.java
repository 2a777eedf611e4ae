/*
 * Finds a BLE device by name, streams its signal packets at the 8k sample rate, shows them as a
 * waveform and records them to a text file that is then zipped and stored as a Record. Setup is a
 * callback chain: initView starts discovery, deviceReceiver picks the device and connects GATT,
 * the GATT callbacks post keys to uiHandler, and the notification descriptors for the data and cmd
 * characteristics are written one after the other before startBleCollect runs. GATT notifications
 * go into receivedQueue, where a DataHandleRunnable worker checks sequence numbers, decodes
 * packets into 2048-sample SignalFrames, filters them, posts them to the UI and encodes them into
 * recordFifo. A FileSaveRunnable thread drains recordFifo into the record file. stopBleCollect
 * sends the stop command, waits for the queue and fifo to drain, closes GATT and runs
 * SaveRecordTask, which starts AutoAnalyzeService; its result broadcast opens ReplayActivity and
 * finishes this activity.
 */
package com.evremex.health.main.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.FileUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evremex.health.R;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.BleConstants;
import com.evremex.health.core.CollectStatus;
import com.evremex.health.core.Gender;
import com.evremex.health.core.WxCoreInterface;
import com.evremex.health.core.algorithm.HeartRateCalculator;
import com.evremex.health.core.algorithm.ZipRunnable;
import com.evremex.health.core.ble.command.BleFwCommand;
import com.evremex.health.core.codec.PackedSampleDecoder;
import com.evremex.health.core.codec.RingBuffer;
import com.evremex.health.core.codec.SampleBuffer;
import com.evremex.health.core.codec.SignalFrame;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.service.AutoAnalyzeService;
import com.evremex.health.main.view.WaveformView;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.DateFormatter;
import com.evremex.health.util.FrameEncoder;
import com.evremex.health.util.RxSchedulers;
import com.evremex.health.util.ToastHelper;

import io.reactivex.Single;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BleCollect8kActivity extends BaseActivity {
    private static final String TAG = "BleCollect8kActivity";
    private static final String RECEIVED_DATA_KEY = "Data";
    private static final String KEY_STRING = "Key";
    private static final String BLE_DATA_TO_UI_KEY = "ble data to update UI";
    private static final String NOTIFY_TO_SEND_ALIVE_DATA_KEY = "notify to send alive data"; // only write data to BLE in UI
    private static final String NOTIFY_TO_SEND_GAIN_KEY = "notify to send gain";
    private static final String NOTIFY_TO_SEND_SAMPLE_RATE_KEY = "notify to send sample rate";
    private static final String HEART_RATE_UPDATE_KEY = "HEART_RATE_UPDATE";
    private static final String BLE_SERVICES_DISCOVERED_KEY = "ble service discovered";
    private static final String BLE_CONNECTION_LOST_KEY = "ble connection lost";
    private static final String BLE_DEVICE_READY_KEY = "ble device is ready";
    /**
     * Shared across instances; fetched and initialised with filter8kInit in startBleCollect, then
     * used by the worker thread in emitFrame.
     */
    private static WxCoreInterface coreInterface;
    @BindView(R.id.tv_headline)
    TextView tvHeadline;
    @BindView(R.id.view_waveform)
    WaveformView viewWaveform;
    @BindView(R.id.btn_ble_collect_8k_gain)
    Button btnGain;
    @BindView(R.id.btn_ble_collect_finish)
    Button btnFinish;
    @BindView(R.id.tv_heart_rate)
    TextView tvHeartRate;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice bluetoothDevice;
    private BluetoothGatt gatt;
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic dataCharacteristic;     // for received data
    private BluetoothGattCharacteristic cmdCharacteristic;      // for commands
    private BroadcastReceiver deviceReceiver;
    private BroadcastReceiver autoAnalyzeReceiver;
    private Handler uiHandler;

    /**
     * Set by FileSaveRunnable.startSaving on the UI thread and read by the saver thread and
     * SaveRecordTask, hence volatile.
     */
    private volatile String recordFilePath;
    private volatile String recordFolder;

    /**
     * Filled by onCharacteristicChanged on the Bluetooth callback thread and drained by the
     * DataHandleRunnable worker; a new queue is created for each startBleCollect.
     */
    private ConcurrentLinkedQueue<byte[]> receivedQueue;
    private DataHandleRunnable dataHandler;
    private FileSaveRunnable fileSaver;
    /**
     * Starts at construction time; onBackPressed compares against it only while collecting.
     */
    private long lastBackPressTime = System.currentTimeMillis();

    /**
     * Gain sent to the device; comes from loadGain or the gain dialog, which limits it to 1..250.
     */
    private int gain;
    private int dialogGain;
    private int[] gainArray;
    private int[] gains;
    private int[] frameFlags;
    private int[] waveformSamples;
    /**
     * Set true by the worker when the device acknowledges start, and cleared on stop or connection
     * loss; the GATT callback, back key, gain button and analysis receiver all read it.
     */
    private volatile boolean isCollecting;
    /**
     * Number of decoded samples staged in waveformSamples and frameFlags that are not yet emitted
     * as a frame.
     */
    private volatile int cachedFrameNumber;
    volatile int frameCounter;

    /**
     * Counted in checkSequence and stored with the record; the DataHandleRunnable constructor
     * resets it.
     */
    private volatile int missedSeqNumber;
    /**
     * Counts begin packets; the first gives 1, and any later one makes handleDataPacket insert a
     * marker.
     */
    private volatile int dataBeginNumber;

    private User user;
    private SampleBuffer heartRateBuffer;
    private RingBuffer recordFifo;

    private CollectStatus collectStatus;
    /**
     * Ids of the records saved in this collection; SaveRecordTask appends to it and passes the
     * whole list to the analysis service.
     */
    private volatile ArrayList<String> recordIds;

    // saves the finished record, and optionally starts the auto analysis.
    private class SaveRecordTask extends AsyncTask<Void, Void, Void> {
        /**
         * Path of the record text file; the zip path is derived from it.
         */
        private String filePath = null;
        private boolean autoAnalyze = false;

        /**
         * The path is captured when the task is built, so a later change to recordFilePath does
         * not affect this save.
         */
        public SaveRecordTask(String recordPath, boolean isAutoAnalyze) {
            super();
            filePath = recordPath;
            autoAnalyze = isAutoAnalyze;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("SaveRecordTask", "SaveRecordTask doInBackground:");
            // The saver creates the file when its thread starts, so a length of zero or less means
            // nothing was written and no record or counter is touched.
            if (FileUtils.getFileLength(filePath) <= 0) {
                // there is no data in this record file, so ignore it.
                return null;
            }
            Record record = new Record();
            // The record file name ends with "_" plus the date suffix plus ".txt" (see
            // prepareRecordSession and startSaving), so the text between the last '_' and the last
            // '.' is that date suffix.
            int lastUnderline = filePath.lastIndexOf("_");
            int dotPos = filePath.lastIndexOf(".");
            if (lastUnderline != -1 && dotPos != -1 && lastUnderline < dotPos) {
                String datePartStr = filePath.substring(lastUnderline + 1, dotPos);
                // The record id joins "rcd", the first 10 characters of the device id and the date
                // suffix; the device id must hold at least 10 characters for substring to succeed.
                // If the path has no such '_' and '.', the record gets no id here and is saved
                // only once, below.
                record.setRecordId("rcd" + DevicePrefs.getInstance().getDeviceId().substring(0, 10) + datePartStr);
                record.save();  // save it to database.
            }

            Log.d("SaveRecordTask", "record_id = " + record.getRecordId() + ", recordFileName = " + filePath);

            // replace changes every ".txt" in the path, so ".../u1_x.txt" becomes ".../u1_x.zip".
            String zippedDataFile = filePath.replace(".txt", ".zip");
            ZipRunnable zipDataFile = new ZipRunnable(filePath, zippedDataFile);
            // The zip runs on this background thread and completes before the record stores its
            // path.
            zipDataFile.run();    // run in current thread.

            record.setRecordPath(filePath);
            record.setZippedRecordPath(zippedDataFile);

            long fileLength = FileUtils.getFileLength(filePath);
            // one '0' per 64 KB block in the sync mask.
            int blockCount = (int) fileLength / 65536 + (fileLength % 65536 == 0 ? 0 : 1);
            StringBuffer sync_mask = new StringBuffer();
            for (int i = 0; i < blockCount; i++) {
                sync_mask.append('0');
            }
            record.setSyncMask(sync_mask.toString());
            record.setUserId(user.getUserId());

            String body_status = "";
            if (collectStatus != null) {
                try {
                    // The per-user collect status is stored as JSON; with no status the empty
                    // string is kept.
                    body_status = new Gson().toJson(collectStatus);
                } catch (JsonSyntaxException jse) {
                    jse.printStackTrace();
                    Log.e("SaveRecordTask", "JsonSyntaxException happens." + jse.toString());
                }
            }
            record.setBodyStatus(body_status);
            record.setGainArray(Arrays.toString(gainArray));
            // A count of exactly 1 is stored as 0; checkSequence counts the very first packet as
            // missed whenever its sequence is not 0, because lastSeq starts at -1 and the expected
            // value is then 0.
            record.setErrorSeqNumber(missedSeqNumber == 1 ? 0 : missedSeqNumber);
            record.setDataBeginNumber(dataBeginNumber);
            // Second save, now with paths, mask, user, status, gains and counters filled in.
            record.save();

            // increase the total record_number.
            int totalCount = user.getRecordNumber();
            // The user's record count goes up by one for each saved non-empty file.
            user.setRecordNumber(totalCount + 1);
            user.save();

            BleConstants.enabled = true;
            recordIds.add(record.getRecordId());

            // start the auto analysis service
            if (autoAnalyze) {
                // The intent carries every record id saved since startBleCollect, not just this
                // one.
                Intent autoAnalyzeIntent = new Intent();
                autoAnalyzeIntent.putStringArrayListExtra("record_ids", recordIds);
                autoAnalyzeIntent.setClass(BleCollect8kActivity.this, AutoAnalyzeService.class);
                startService(autoAnalyzeIntent);
            }
            return null;
        }
    }

    /**
     * {@link android.bluetooth.BluetoothGattCallback} will notify the connection state.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // invoked when the remote device's characteristic is sent to this android device.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Runs on the Bluetooth callback thread; both the data and cmd characteristics notify
            // here, and the worker tells their packets apart by the first byte.
            byte[] value = characteristic.getValue();
            // send to other thread to handle.
            receivedQueue.offer(value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Read and write results are only logged; command writes never wait for them.
            Log.d(TAG, "onCharacteristicRead: " + characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            Log.d(TAG, "onCharacteristicWrite: " + characteristic.getValue());
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange: status = " + status + ", newState = " + newState);
            // A connect leads to service discovery, whose result arrives in onServicesDiscovered.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                Log.d(TAG, "onConnectionStateChange: STATE_CONNECTED, now discoverServices.");
                BleCollect8kActivity.this.gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED ||
                    newState == BluetoothGatt.STATE_DISCONNECTING) {
                Log.d(TAG, "onConnectionStateChange: STATE_DISCONNECTED.");
                // A disconnect during setup is not reported; only a loss while collecting shows an
                // error.
                if (isCollecting) {
                    sendDelayedMessage(BLE_CONNECTION_LOST_KEY, 0);
                }
            } else {
                Log.d(TAG, "onConnectionStateChange: newState = " + newState);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite: status = " + status);
            // The descriptor writes are chained because a GATT client can have only one
            // outstanding operation: the data characteristic's write completing starts the cmd
            // one, and the cmd one completing signals that the device is ready after 10 ms.
            if (BleConstants.characteristic1901Uuid.equals(descriptor.getCharacteristic().getUuid())) {
                enableCmdNotification();
            } else {
                sendDelayedMessage(BLE_DEVICE_READY_KEY, 10);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered() called: status = " + status);
            // May be null when the service is absent; handleBleGattService checks for that on the
            // UI thread, where the rest of setup runs.
            gattService = gatt.getService(BleConstants.service1900Uuid);
            // move to next step in UI thread.
            sendDelayedMessage(BLE_SERVICES_DISCOVERED_KEY, 0);
        }
    };

    private void initUiHandler() {
        // A Handler built without a Looper binds to the current thread's Looper; initView calls
        // this on the main thread, so every key below is handled there. Each message carries its
        // key under KEY_STRING.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                String key = data.getString(KEY_STRING);
                if (key.equals(BLE_SERVICES_DISCOVERED_KEY)) {
                    handleBleGattService();
                } else if (key.equals(BLE_DEVICE_READY_KEY)) {
                    dismissProgressDialog();
                    // Descriptor setup is done, so the progress dialog closes and the commands
                    // start.
                    startBleCollect();
                } else if (key.equals(NOTIFY_TO_SEND_ALIVE_DATA_KEY)) {
                    sendAlivePacket();
                } else if (key.equals(NOTIFY_TO_SEND_GAIN_KEY)) {
                    sendGain();
                } else if (key.equals(NOTIFY_TO_SEND_SAMPLE_RATE_KEY)) {
                    // Sent 200 ms after the sample rate command; the worker and saver threads
                    // start only if the start command was queued.
                    if (sendStartCmd()) {
                        dataHandler.startThread();
                        fileSaver.startSaving();
                    }
                } else if (key.equals(BLE_DATA_TO_UI_KEY)) {
                    SignalFrame frame = (SignalFrame) data.getSerializable(RECEIVED_DATA_KEY);
                    // Each SignalFrame from emitFrame holds 2048 samples.
                    viewWaveform.appendSamples(frame, 2048);
                } else if (key.equals(HEART_RATE_UPDATE_KEY)) {
                    String heartRate = data.getString(RECEIVED_DATA_KEY).trim();
                    tvHeartRate.setText(heartRate);
                } else if (key.equals(BLE_CONNECTION_LOST_KEY)) {
                    if (isCollecting) {
                        // Clearing the flag lets the analysis receiver act and the back key leave
                        // at once.
                        isCollecting = false;
                    }
                    showTitledErrorDialog(getString(R.string.title_device), getString(R.string.msg_ble_connection_lost));
                }
            }
        };
    }

    private void loadGain() {
        // The gain is cached per user id in a static map. With none cached, the default depends on
        // age and gender: under 40, male 100 and otherwise 150; 40 or older, male 150 and
        // otherwise 200. So a 45-year-old female user gets 200, which is then cached.
        if (BleConstants.thresholdByDevice.containsKey(user.getUserId())) {
            gain = BleConstants.thresholdByDevice.get(user.getUserId());
        } else {
            // if there is no local saved gain, use default one.
            if (user.getAge() < 40) {
                if (user.getGender() == Gender.MALE.getCode()) {
                    gain = 100;
                } else {
                    gain = 150;
                }
            } else {
                if (user.getGender() == Gender.MALE.getCode()) {
                    gain = 150;
                } else {
                    gain = 200;
                }
            }
            BleConstants.thresholdByDevice.put(user.getUserId(), gain);
        }
    }

    private void loadCollectStatus() {
        // Needs user to be loaded first; a status cached for this user id is reused, otherwise a
        // new one is created and cached.
        if (user != null && BleConstants.collectStatusByDevice.containsKey(user.getUserId())) {
            collectStatus = BleConstants.collectStatusByDevice.get(user.getUserId());
        } else {
            collectStatus = new CollectStatus();
            BleConstants.collectStatusByDevice.put(user.getUserId(), collectStatus);
        }
        Log.d(TAG, "loadCollectStatus: collectStatus = " + collectStatus);
    }

    private void sendAlivePacket() {
        Log.d(TAG, "sendAlivePacket: ");
        // The alive command is posted by the worker every 200 packets and written here on the UI
        // thread; a refused write is only logged.
        cmdCharacteristic.setValue(BleFwCommand.buildAliveCmd());
        if (!(gatt.writeCharacteristic(cmdCharacteristic))) {
            Log.d(TAG, "sendAlivePacket: writeCharacteristic false, cannot send alive packet.");
        }
    }

    private void sendGain() {
        Log.d(TAG, "sendGain: ");
        // Sent after the start acknowledgment and after the gain dialog's Set button.
        cmdCharacteristic.setValue(BleFwCommand.buildSetGainCmd(gain));
        if (!(gatt.writeCharacteristic(cmdCharacteristic))) {
            Log.d(TAG, "sendGain: writeCharacteristic false, cannot send set_gain packet.");
        }
    }

    private void sendDelayedMessage(String message, long delayMs) {
        // Posts only a key; handleMessage dispatches on it. Safe to call from the GATT and worker
        // threads because it goes through the Handler's queue.
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_STRING, message);
        msg.setData(bundle);
        uiHandler.sendMessageDelayed(msg, delayMs);
    }

    private void sendDataMessage(String key, SignalFrame data) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_STRING, key);
        // The frame travels under RECEIVED_DATA_KEY next to its key.
        bundle.putSerializable(RECEIVED_DATA_KEY, data);
        msg.setData(bundle);
        uiHandler.sendMessage(msg);
    }

    /**
     * The return value decides in startBleCollect whether the start command follows after a delay
     * or right away.
     */
    private boolean sendSampleRate8kCmd() {
        Log.d(TAG, "sendSampleRate8kCmd: ");
        cmdCharacteristic.setValue(BleFwCommand.buildSampleRateCmd());
        if (!(gatt.writeCharacteristic(cmdCharacteristic))) {
            Log.d(TAG, "sendSampleRate8kCmd: writeCharacteristic false, cannot send sample_rate_8k.");
            return false;
        }
        Log.d(TAG, "sendSampleRate8kCmd: success.");
        return true;
    }

    /**
     * Returns false and shows an error dialog when the write cannot be queued; both callers start
     * the threads only on true.
     */
    private boolean sendStartCmd() {
        Log.d(TAG, "sendStartCmd() called");
        cmdCharacteristic.setValue(BleFwCommand.buildStartCmd() );
        if (!(gatt.writeCharacteristic(cmdCharacteristic))) {
            AppLogger.errorTag(TAG, "sendStartCmd: writeCharacteristic returns false.");
            showTitledErrorDialog(getString(R.string.title_device), getString(R.string.msg_cannot_send_start_cmd));
            return false;
        } else {
            Log.d(TAG, "sendStartCmd: sent the start command.");
        }
        return true;
    }

    private void sendStopCmd() {
        Log.d(TAG, "sendStopCmd: ");
        cmdCharacteristic.setValue(BleFwCommand.buildStopCmd());
        if (!(gatt.writeCharacteristic(cmdCharacteristic))) {
            Log.d(TAG, "sendStopCmd: writeCharacteristic false, cannot send stopFlag command.");
        }
    }

    /**
     * Prepares the buffers and worker threads, then sends the 8k sample rate command,
     * or the start command directly if the sample rate command cannot be sent.
     */
    private void startBleCollect() {
        Log.d(TAG, "startBleCollect: ");
        // Sixty-slot gain history; handleStartOk fills slot 0, and stopBleCollect copies it into
        // gainArray for the record.
        gains = new int[60];
        gainArray = new int[60];
        recordIds = new ArrayList<>();
        receivedQueue = new ConcurrentLinkedQueue<>();

        // Staging buffers for decoded samples; each data packet adds 8 samples, or 16 with a begin
        // marker, and every 2048 are moved out as a frame.
        frameFlags = new int[16384];
        waveformSamples = new int[16384];
        cachedFrameNumber = 0;
        frameCounter = 0;
        // Heart rate is computed over up to 15360 samples; recordFifo holds 64 KB of encoded text
        // between the worker and the saver thread.
        heartRateBuffer = new SampleBuffer(15360);
        recordFifo = new RingBuffer(64 * 1024);
        recordFifo.clear();

        // New runnables are needed each time because a Thread can be started only once.
        dataHandler = new DataHandleRunnable();
        fileSaver = new FileSaveRunnable();
        coreInterface = WxCoreInterface.getInstance();
        // The filter is initialised before the worker calls filter8kPCG in emitFrame.
        coreInterface.filter8kInit();

        // The 200 ms delay gives the sample rate write time to finish before the start command
        // uses the same characteristic; if the sample rate write is refused, the start command is
        // sent at once instead.
        if (sendSampleRate8kCmd()) {
            sendDelayedMessage(NOTIFY_TO_SEND_SAMPLE_RATE_KEY, 200);
        } else {
            if (sendStartCmd()) {
                dataHandler.startThread();
                fileSaver.startSaving();
            }
        }
    }


    private void startSearchBleDevice() {
        Log.d(TAG, "startSearchBleDevice: ");
        showProgressDialog(getString(R.string.msg_be_patient));
        // create BLE adapter, start scanning/searching for BLE device.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            showErrorDialog(getString(R.string.msg_no_bluetooth));
        } else {
            if (bluetoothAdapter.isEnabled()) {
                showProgressDialog(getString(R.string.msg_search_bluetooth));
                bluetoothAdapter.startDiscovery();
            } else {
                showBluetoothDialog();
            }
        }
    }

    private void stopBleCollect() {
        // The order matters: the flag is cleared first, the stop command goes out, the packet
        // queue is drained, then recordFifo is drained, so the file is complete before
        // SaveRecordTask measures and zips it.
        isCollecting = false;
        showProgressDialog(getString(R.string.msg_stop_collect));
        sendStopCmd();
        dataHandler.stopThread();
        fileSaver.waitFifoEmpty();

        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }

        System.arraycopy(gains, 0, gainArray, 0,
                60);
        gainArray[0] = gainArray[1];
        // The task saves the file created by startSaving and then starts the automatic analysis.
        new SaveRecordTask(recordFilePath, true).execute();
    }

    /**
     * NOTE: 1. The initial value of progress bar is old gain value;
     * 2. when change the level of progress bar, will update the gain;
     * 3. when click set button, will set the new gain value to progress bar as default.
     */
    private void showGainDialog() {
        // The dialog edits a copy, dialogGain, and gain changes only when Set is pressed.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.title_set_gain));
        LinearLayout setGainLayout = new LinearLayout(this);
        setGainLayout.setOrientation(LinearLayout.VERTICAL);
        final TextView gainText = new TextView(this);
        gainText.setText(String.valueOf(gain));
        gainText.setPadding(10, 10, 10, 10);
        gainText.setGravity(Gravity.CENTER_HORIZONTAL);
        SeekBar seekBar;
        seekBar = new SeekBar(this);
        // The bar runs from 0 to 250, but 0 is refused in onProgressChanged, so the usable range
        // is 1..250.
        seekBar.setMax(250);
        seekBar.setProgress(gain);
        dialogGain = gain;  // if changing the progress gain, will update this value.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar inputSeekBar, int progress, boolean fromUser) {
                // Resetting the progress fires this listener again with dialogGain, which is at
                // least 1, so it stops after one round. For example, dragging from 120 to 0 puts
                // the bar back to 120.
                if (progress < 1) {
                    // set the previous gain value.
                    inputSeekBar.setProgress(dialogGain);
                } else {
                    dialogGain = progress;
                }
                gainText.setText(String.valueOf(dialogGain));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing to do
            }
        });

        setGainLayout.addView(seekBar);
        setGainLayout.addView(gainText);
        builder.setView(setGainLayout);

        builder.setPositiveButton(R.string.btn_set, (dialog, which) -> {
            // The new gain is cached for this user, so the next session's loadGain starts from it,
            // and it is sent to the device through the UI handler.
            gain = dialogGain;
            if (user != null) {
                BleConstants.thresholdByDevice.put(user.getUserId(), gain);
            }
            sendDelayedMessage(NOTIFY_TO_SEND_GAIN_KEY, 0);
            dialog.cancel(); // just close the dialog, keep BleCollectActivity running.
        });

        builder.setNegativeButton(R.string.Icancel, (dialog, id) -> {
            dialog.cancel();    // no changes at all.
        });

        builder.show();
    }

    /**
     * Calculate the Heart Rate with heart sound signal.
     *
     * @param data   float[]
     * @param offset int
     * @param count  int
     */
    private void updateHeartRate(float[] data, int offset, int count) {
        // The calculation runs on an io scheduler and the result is shown on the main thread;
        // emitFrame calls this from the worker thread.
        Single.fromCallable(() -> HeartRateCalculator.calcHeartRate(data, offset, count))
                .compose(RxSchedulers.ioToMainSingle())
                .subscribe(integer -> tvHeartRate.setText(String.valueOf(integer)));
    }

    /**
     * Connects to the GATT of the first matching BLE device.
     * The next step is in onConnectionStateChange(), which calls discoverServices().
     *
     * @param device the remote {@link BluetoothDevice} object, now will connect its GATT
     */
    private synchronized void checkBlueToothDevice(BluetoothDevice device) {
        // Only devices reported as LE-only pass; the name must start with "bluenrg" or "wi",
        // ignoring case.
        if (device == null || device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
            return;
        }
        String deviceName = device.getName();
        if (!TextUtils.isEmpty(deviceName) &&
                (deviceName.toLowerCase().startsWith("bluenrg") || deviceName.toLowerCase().startsWith("wi"))) {
            Log.d(TAG, "checkBlueToothDevice: found the examplecorp device - " + device.getName());
            bluetoothDevice = device;
            // Discovery is stopped before connecting, since an ongoing discovery competes with the
            // connection.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            showProgressDialog(getString(R.string.msg_connect_bluetooth));

            // close any previous GATT before connecting again.
            if (gatt != null) {
                // Only one GATT client is kept, so a repeated match closes the earlier one first.
                Log.d(TAG, "bleGatt is not null before BleDevice.connectGatt(), gc it.");
                gatt.close();
                gatt = null;
            }

            // The connectGatt overload with a transport argument exists only from API 23, so older
            // versions let the system choose the transport.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = bluetoothDevice.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = bluetoothDevice.connectGatt(this, false, gattCallback);
            }
        }
    }

    private void handleBleGattService() {
        Log.d(TAG, "handleBleGattService: ");
        // A null service from onServicesDiscovered ends setup with an error.
        if (gattService == null) {
            showTitledErrorDialog(getString(R.string.title_device),
                    getString(R.string.msg_no_ble_gatt_services));
            return;
        }
        dataCharacteristic = gattService.getCharacteristic(BleConstants.characteristic1901Uuid);
        cmdCharacteristic = gattService.getCharacteristic(BleConstants.characteristic190aUuid);
        // Both characteristics are needed: data carries samples, cmd carries commands and their
        // replies.
        if (dataCharacteristic == null || cmdCharacteristic == null) {   // data or cmd may be null
            showTitledErrorDialog(getString(R.string.title_device),
                    getString(R.string.msg_no_ble_characteristics));
            return;
        }

        // enable the notification of the data characteristic.
        BluetoothGattDescriptor descriptor = dataCharacteristic.getDescriptor(BleConstants.descriptorUuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean written = gatt.writeDescriptor(descriptor);
        // The next log statement also makes the setCharacteristicNotification call that enables
        // local delivery to onCharacteristicChanged, so the call must be kept if that log is
        // removed.
        Log.d(TAG, "handleBleGattService: ENABLE_NOTIFICATION_VALUE(data) returns: " + written);
        // enable BluetoothGattCallback.onCharacteristicChanged() for this remote characteristic.
        Log.d(TAG, "handleBleGattService: setCharacteristicNotification(data) returns: " + gatt.setCharacteristicNotification(dataCharacteristic, true));
        Log.d(TAG, "handleBleGattService Characteristic(data) property=" + dataCharacteristic.getProperties());
        if (!written) {
            // no write callback will come, so go on with the cmd characteristic now.
            enableCmdNotification();
        }
    }

    // called once the data descriptor write has completed.
    private void enableCmdNotification() {
        // the device responds to commands, so enable the notification of the cmd characteristic too.
        BluetoothGattDescriptor descriptor = cmdCharacteristic.getDescriptor(BleConstants.descriptorUuid);
        // Runs after the data descriptor write completes, or right away when that write could not
        // be queued.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean written = gatt.writeDescriptor(descriptor);
        Log.d(TAG, "handleBleGattService: ENABLE_NOTIFICATION_VALUE(cmd) returns: " + written);
        // As with the data characteristic, this log statement carries the
        // setCharacteristicNotification call for cmd.
        Log.d(TAG, "handleBleGattService: setCharacteristicNotification(cmd) returns: " + gatt.setCharacteristicNotification(cmdCharacteristic, true));
        Log.d(TAG, "handleBleGattService Characteristic property(cmd)=" + cmdCharacteristic.getProperties());
        // A refused write produces no onDescriptorWrite, so the ready step is posted here instead.
        if (!written) {
            sendDelayedMessage(BLE_DEVICE_READY_KEY, 10);
        }
    }

    private void registerReceivers() {
        // Both actions are handled on the main thread; a finished discovery with no matching
        // device shows an error.
        deviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive() called with: intent = [" + intent + "]");
                String action = intent.getAction();
                if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    checkBlueToothDevice(device);
                } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    if (bluetoothDevice == null) {
                        showTitledErrorDialog(getString(R.string.title_no_bluetooth_device),
                                getString(R.string.msg_no_bluetooth_device));
                    }
                }
            }
        };
        IntentFilter deviceFilter = new IntentFilter();
        deviceFilter.addAction(BluetoothDevice.ACTION_FOUND);
        deviceFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered with the context and unregistered in onStop.
        registerReceiver(deviceReceiver, deviceFilter);

        // listen to the analysis result, and navigate to replay activity automatically.
        autoAnalyzeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Results are ignored while a collection runs; otherwise the newest listed record
                // opens in ReplayActivity, and the activity finishes even when the list is empty.
                if (action.equals("com.evremex.health.AutoAnalysisService.Result") ) {
                    if (isCollecting) {
                        return;
                    }
                    Log.d(TAG, "onReceive: AUTO_ANALYZE_RESULT.");
                    // navigate to the replay activity to check the detailed info.
                    ArrayList<String> recordIds = intent.getStringArrayListExtra("Auto Analyze Finished for Record Id List");
                    if (recordIds != null && recordIds.size() > 0) {
                        Intent replayIntent = new Intent();
                        // only replay the latest record.
                        replayIntent.putExtra("record_id", recordIds.get(recordIds.size() - 1));
                        replayIntent.setClass(BleCollect8kActivity.this, ReplayActivity.class);
                        startActivity(replayIntent);
                    }
                    dismissProgressDialog();
                    finish();
                }
            }
        };

        // register BroadcastReceivers.
        IntentFilter analyzeFilter = new IntentFilter();
        // This receiver uses LocalBroadcastManager, so only in-process broadcasts reach it.
        analyzeFilter.addAction("com.evremex.health.AutoAnalysisService.Result");
        // listen if any analysis result.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(autoAnalyzeReceiver, analyzeFilter);

    }

    private boolean prepareRecordSession() {
        // get the default user first, if there is no default user, exit now.
        user = getCurrentUser();
        // With no current user the caller skips the device search.
        if (user == null) {
            return false;
        }

        // load the collect status, must be after load user.
        loadCollectStatus();
        loadGain();

        // The folder prefix ends with the user id and "_", e.g. ".../data/u7_"; startSaving
        // appends the date and ".txt", and SaveRecordTask reads the date back after the last '_'.
        recordFolder = user.getDataFolder() + user.getUserId() + "_";
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ble_collect_8k;
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // keep the screen on during data collection.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTitleText(getString(R.string.title_ble) + "-" + CurrentUserPrefs.getInstance().getCurrentUserName());
        // The handler must exist before the receivers and GATT callbacks start posting to it.
        initUiHandler();
        registerReceivers();
        if (prepareRecordSession()) {
            startSearchBleDevice();
        }
    }

    @Override
    public void onBackPressed() {
        // While collecting, leaving needs two presses less than 1000 ms apart. A press at t shows
        // the toast, a second at t+0.6 s leaves, and a second at t+1.5 s shows the toast again and
        // resets the timer.
        if (isCollecting) {
            // do not return back when data collection is running,
            // unless user presses back again in 1 second.
            if ((System.currentTimeMillis() - lastBackPressTime) < 1000) {
                super.onBackPressed();
            } else {
                lastBackPressTime = System.currentTimeMillis();
                ToastHelper.showLong(getString(R.string.msg_press_back));
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen ends the collection and still saves the record, and the activity
        // always finishes here.
        if (isCollecting) {
            stopBleCollect();
        }

        finish();   // will call onStop() and onDestroy()
    }

    @Override
    public void onStop() {
        super.onStop();
        // stop scanning first.
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        if (deviceReceiver != null) {
            unregisterReceiver(deviceReceiver);
            deviceReceiver = null;
        }
        if (autoAnalyzeReceiver != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(autoAnalyzeReceiver);
            autoAnalyzeReceiver = null;
        }
        dismissProgressDialog();
    }

    @OnClick({R.id.btn_ble_collect_8k_gain, R.id.btn_ble_collect_finish})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_ble_collect_8k_gain:
                // The gain dialog opens only after the device has acknowledged start.
                if (isCollecting) {
                    showGainDialog();
                }
                break;
            case R.id.btn_ble_collect_finish:
                // dataHandler exists only after startBleCollect, so Finish does nothing before the
                // device is ready.
                if (dataHandler != null) {
                    stopBleCollect();
                }
                break;
        }
    }

    /**
     * Runs on its own thread and polls receivedQueue, dispatching each packet by the id in byte 0
     * after a sequence check on byte 1.
     */
    private class DataHandleRunnable implements Runnable {
        private volatile boolean stopFlag;
        private volatile int sampleCount;
        private volatile int aliveCounter;
        private Thread workerThread;

        /**
         * Last accepted 8-bit sequence number, or -1 before the first packet.
         */
        private volatile int lastSeq;

        public DataHandleRunnable() {

            stopFlag = false;
            aliveCounter = 0;
            lastSeq = -1;
            // Building a handler resets the outer counters, so each collection starts them at 0.
            missedSeqNumber = 0;
            dataBeginNumber = 0;
            sampleCount = 0;
            workerThread = new Thread(this, "thread to handle received data from ble device");
        }

        /**
         * @param receivedData byte[]
         */
        private synchronized void handleDataPacket(byte[] receivedData, boolean isBegin) {
            // All packet handlers are synchronized on this runnable and are called from the worker
            // loop.
            Log.d("BleDataHandleRunnable", "handleCmdData: cachedFrameNumber = " + cachedFrameNumber);
            // If a CMD_DATA_BEGIN was received during data collection,
            // it is the evidence that the device was disconnected unexpectedly before this time.
            // So it is necessary to mark the start / end flag during the beginning of this continuous data collection session.
            if (isBegin && dataBeginNumber > 1) {
                AppLogger.info("receive DataBegin packet during collecting, will mark 8 frames in the waveform.");
                // insert 8 data points to mark the start of the following received data.
                for (int round = 0; round < 8; round++) {
                    waveformSamples[cachedFrameNumber] = -1500;
                    frameFlags[cachedFrameNumber] = 0;
                    cachedFrameNumber++;
                }
            }

            // 18 bytes after the packet header ==> 8 samples
            byte[] saturatedSignals = Arrays.copyOfRange(receivedData, 2, 20);
            int[] ret = new int[8];
            int[] ecgSaturatedSignals = new int[8];
            PackedSampleDecoder.unpackEighteenBytes(saturatedSignals, ret, ecgSaturatedSignals);

            int i;
            for (i = 0; i < 8; i++) {
                waveformSamples[cachedFrameNumber] = ret[i];
                frameFlags[cachedFrameNumber] = ecgSaturatedSignals[i];
                cachedFrameNumber++;
            }

            // emit a frame of 2048 samples once enough samples are cached.
            if (cachedFrameNumber >= 2048) {
                int[] copiedSamples = Arrays.copyOfRange(waveformSamples, 0, 2048);
                int[] saturatedFlags = Arrays.copyOfRange(frameFlags, 0, 2048);

                waveformSamples = Arrays.copyOfRange(waveformSamples, 2048, 16384);
                frameFlags = Arrays.copyOfRange(frameFlags, 2048, 16384);

                cachedFrameNumber = cachedFrameNumber - 2048;
                Log.d("BleDataHandleRunnable", "handleCmdData: @@@ cachedFrameNumber = " + cachedFrameNumber);
                emitFrame(copiedSamples, saturatedFlags);
            }
        }

        private synchronized void handleFwVersion(byte[] receivedData) {
            Log.d("BleDataHandleRunnable", "handleCmdFwOk: ");
            String fwVersion = null;
            try {
                // Reads up to 16 bytes after the 2-byte header; run ensures the packet has at
                // least 2 bytes, so the length is never negative. Characters outside printable
                // ASCII are then removed.
                fwVersion = new String(receivedData, 2, Math.min(16, receivedData.length - 2), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            fwVersion = fwVersion.replaceAll("[^\\x20-\\x7e]", "");
            if (!TextUtils.isEmpty(fwVersion)) {
                AppLogger.infoTag("BleDataHandleRunnable", "firmware version is " + fwVersion);
                dataManager.setFirmwareVersion(fwVersion);
            }
        }

        private synchronized void handleSampleRateOk(byte[] receivedData) {
            Log.d("BleDataHandleRunnable", "handleCmdSampleRateOk() called with: receivedData = [" + receivedData + "]");
        }

        private synchronized void handleSerialNumber(byte[] receivedData) {
            Log.d("BleDataHandleRunnable", "handleCmdSnOk: ");
            String serialNumber = null;
            try {
                // Same layout as the firmware version reply: up to 16 bytes after the header,
                // filtered to printable ASCII.
                serialNumber = new String(receivedData, 2, Math.min(16, receivedData.length - 2), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            serialNumber = serialNumber.replaceAll("[^\\x20-\\x7e]", "");
            if (!TextUtils.isEmpty(serialNumber)) {
                AppLogger.infoTag("BleDataHandleRunnable", "firmware serial number is " + serialNumber);
                dataManager.setFirmwareSerialNumber(serialNumber);
            }
        }

        private synchronized void handleStartOk() {
            Log.d("BleDataHandleRunnable", "handleCmdStartOK() called, now send the gain value: " + gain);
            // The start acknowledgment marks collection as running and sends the gain straight
            // from the worker thread; gains[0] keeps the starting gain for the record.
            isCollecting = true;
            gains[0] = gain;
            sendGain();
        }

        private synchronized void handleVoltage(byte[] receivedData) {
            Log.d("BleDataHandleRunnable", "handleCmdVoltage: " + Arrays.toString(receivedData));
            if (receivedData.length < 4) {
                return;
            }
            // Bytes 2 and 3 form a big-endian 16-bit value; for example 0x0F and 0xA0 give 4000.
            // It is only logged.
            int voltage = ((receivedData[2] << 8) & 0x0000ff00) | (receivedData[3] & 0x000000ff);
            AppLogger.debugTag("BleDataHandleRunnable", "handleCmdVoltage: voltage = " + voltage);
        }

        private synchronized void emitFrame(int[] samples, int[] flags) {
            SignalFrame data = new SignalFrame(2048);

            // frameCounter numbers frames in order from 0 for each collection.
            data.seq = frameCounter++;

            for (int i = 0; i < 2048; i++) {
                data.rawPcg[i] = samples[i];
                data.rawEcg[i] = flags[i];
                // rawEcg carries the per-sample flags from the decoder, and filteredEcg stays 0.
                data.filteredPcg[i] = 0;
                data.filteredEcg[i] = 0;
            }

            // Send the frame to the UI thread to update the GUI.
            float[] filteredData = coreInterface.filter8kPCG(data.rawPcg, 0, 2048);
            System.arraycopy(filteredData, 0, data.filteredPcg, 0, 2048);

            sendDataMessage(BLE_DATA_TO_UI_KEY, data);

            // sampleCount grows by 2048 per frame, so it is always a multiple of 1024, and the
            // heart rate updates on every frame from the fourth on: 2048, 4096 and 6144 are
            // skipped, 8192 is the first.
            sampleCount += 2048;
            for (int i = 0; i < 2048; i++) {
                heartRateBuffer.add(data.rawEcg[i]);
            }
            // track the heart rate on a regular basis, in the period of data collection.
            if (sampleCount > 6400
                    && sampleCount % 1024 == 0) {
                updateHeartRate(heartRateBuffer.toArray(), 0, heartRateBuffer.size());
            }

            // write the encoded frames into the record fifo.
            String text;
            byte[] mb;
            for (int i = 0; i < 2048; i++) {
                // Each sample becomes one encoded text entry; a write happens only when free space
                // is strictly larger than the entry, otherwise the entry is dropped and logged.
                text = FrameEncoder.encode(data.rawPcg[i], data.rawEcg[i], data.filteredPcg[i], data.filteredEcg[i]);
                mb = text.getBytes();
                if (mb[0] == 0) {
                    AppLogger.errorTag("BleDataHandleRunnable", "corrupt frame: mb[0] = 0x0");
                }

                if (recordFifo != null) {
                    if (recordFifo.free() > mb.length) {
                        recordFifo.write(mb, mb.length);
                    } else {
                        AppLogger.errorTag("BleDataHandleRunnable", "write mRecordFifo Overflow!!!");
                    }
                }
            }
        }

        /**
         * Sequence numbers are 8-bit and wrap from 255 to 0. A packet whose distance from the
         * expected value, mod 256, is 128 or more is treated as old and dropped without moving
         * lastSeq. Any forward gap counts as one miss and lastSeq jumps to the packet. For
         * example, with lastSeq 254 (expect 255), seq 2 gives (2-255)&0xff = 3, counted as a miss;
         * seq 250 gives 251 and is dropped. Command replies are checked against the same counter.
         */
        private boolean checkSequence(int curSeq) {
            int expect = (lastSeq == 0xff) ? 0 : (lastSeq + 1);

            if (lastSeq >= 0 && ((curSeq - expect) & 0xff) >= 0x80) {
                Log.d("BleDataHandleRunnable", "run: expect = " + expect + ", curSeq = " + curSeq);
                return false;
            }

            if (curSeq != expect) {
                Log.d("BleDataHandleRunnable", "run: expect = " + expect + ", curSeq = " + curSeq);
                missedSeqNumber++;
                AppLogger.debugTag("BleDataHandleRunnable", "missed sequence number = " + missedSeqNumber);
                lastSeq = curSeq;
            } else {    // curSeq == expectSeq, nothing to do.
                lastSeq = expect;   // update the last sequence.
            }
            return true;
        }

        public void startThread() {
            // Thread.start may be called only once, so startBleCollect creates a new runnable for
            // each collection.
            workerThread.start();
            stopFlag = false;
        }

        public void stopThread() {
            try {
                // The short sleep lets late notifications reach the queue; the loop then spins
                // until the worker has drained it, and only then is the worker told to stop.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            while (workerThread.isAlive() && !receivedQueue.isEmpty()) {
            }   // wait until the valid data are handled.

            stopFlag = true;
        }

        @Override
        public void run() {
            // sometimes, there are some empty ble packets read from
            // ConcurrentLinkedQueue, so skip them.
            byte[] receivedData;
            byte packetId;
            int packetSeq;
            // The loop checks stopFlag only between packets, so a packet already polled is always
            // fully handled.
            while (!stopFlag) {
                if (receivedQueue == null || receivedQueue.isEmpty()) {
                    continue;
                }

                receivedData = receivedQueue.poll();
                if (receivedData == null || receivedData.length == 0) {
                    Log.d("BleDataHandleRunnable", "run: receivedData is empty.");
                    continue;
                }
                if (receivedData.length < 2) {
                    Log.d("BleDataHandleRunnable", "run: receivedData is too short.");
                    continue;
                }

                // Counted before the sequence check, so dropped packets still count toward the
                // alive interval; the command itself is written on the UI thread.
                aliveCounter++;
                // send alive packet every 200 packets
                if (aliveCounter % 200 == 0) {
                    sendDelayedMessage(NOTIFY_TO_SEND_ALIVE_DATA_KEY, 0);
                }

                // Masked to 0..255, to match the 8-bit arithmetic in checkSequence.
                packetSeq = receivedData[1] & 0xff;
                if (!checkSequence(packetSeq)) {
                    continue;
                }

                // Java bytes are signed, so an id above 127 shows up as a negative case label.
                packetId = receivedData[0];
                switch (packetId) {
                    case 108:
                        handleFwVersion(receivedData);
                        break;
                    case 106:
                        handleSerialNumber(receivedData);
                        break;
                    case 97:
                        handleStartOk();
                        break;
                    case 104:
                        handleVoltage(receivedData);
                        break;
                    case -127:
                        handleSampleRateOk(receivedData);
                        break;
                    case 100:
                        handleDataPacket(receivedData, false);
                        break;
                    case 110:
                        // Begin packets carry samples like ordinary data packets, and may add a
                        // marker in front of them.
                        dataBeginNumber++;
                        handleDataPacket(receivedData, true);
                        break;
                    default:
                        // unknown packet type
                        break;
                }
            }
        }
    }

    /**
     * Drains recordFifo into the record file on its own thread until waitFifoEmpty sets
     * stopSaving.
     */
    private class FileSaveRunnable implements Runnable {
        private volatile boolean stopSaving;
        private Thread saveThread;

        public FileSaveRunnable() {
            stopSaving = false;
            saveThread = new Thread(this, "thread to save received data into file.");
        }

        public void startSaving() {
            String fileSuffix = DateFormatter.format(new Date());
            // The path must be set before the thread starts, because run opens it; recordFolder
            // comes from prepareRecordSession.
            recordFilePath = recordFolder + fileSuffix + ".txt";
            saveThread.start();
            stopSaving = false;
        }

        public void waitFifoEmpty() {
            // Spins until the saver thread has ended or recordFifo reports nothing available, then
            // tells run to leave its loop.
            while (saveThread.isAlive() && recordFifo.available() != 0) {
            }
            stopSaving = true;
        }

        @Override
        public void run() {
            try {
                // create the record file, and its folder if needed.
                File recordFile = new File(recordFilePath);
                File dataFolder = new File(recordFile.getParent());

                Log.d("BleDataRecordRunnable", "run: file = " + recordFile.toString());

                // Missing folders are created; a failed create is only logged, and opening the
                // stream then fails into the catch below.
                if (!dataFolder.isDirectory() || !dataFolder.exists()) {
                    Log.d("BleDataRecordRunnable", "run: folder does not exist, will create it first.");
                    if (!dataFolder.mkdirs()) {
                        Log.e("BleDataRecordRunnable", "run:  cannot create folder for " + dataFolder.getAbsoluteFile());
                    }
                }

                if (!recordFile.exists()) {
                    // create a new empty record file
                    if (!recordFile.createNewFile()) {
                        Log.e("BleDataRecordRunnable", "run: cannot create file for: " + recordFile.getName());
                    }
                }

                byte[] data;
                int dataLen;
                // append the fifo data to the record file, in multiples of 32 bytes.
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(recordFile, true))) {
                    while (!stopSaving) {
                        // Rounds the available count down to a multiple of 32: 100 bytes gives 96,
                        // and 31 gives 0, which leaves them in the fifo for a later pass.
                        dataLen = recordFifo.available() >>> 5 << 5;
                        if (dataLen > 0) {
                            data = new byte[dataLen];
                            dataLen = recordFifo.readDirect(data, dataLen);
                            // A chunk whose first byte is 0 is dropped whole, matching the zero
                            // check in emitFrame.
                            if (dataLen > 0 && data[0] != 0) {  // ignore corrupt packet.
                                bos.write(data);
                                bos.flush();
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
