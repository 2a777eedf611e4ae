/*
 * Runs a timed BLE collection of PCG and ECG samples: it discovers a matching LE peripheral,
 * connects over GATT, enables notifications on a data and a command characteristic, then sends a
 * start command. Notified packets go into a concurrent queue that a handler thread drains, checks
 * by sequence number, and unpacks into 256-sample frames; these are filtered, shown as a waveform,
 * used for heart rate and encoded into a byte FIFO that a second thread appends to a record file.
 * GATT callbacks and worker threads reach the UI thread only through a Handler keyed by string
 * messages. A countdown timer tracks the gain per second and ends the session, after which a
 * background task turns the file into a database record and can start auto-analysis, whose result
 * broadcast opens the replay screen.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.OnTouch;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SnackbarUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evremex.health.R;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.BleConstants;
import com.evremex.health.core.CollectPosition;
import com.evremex.health.core.CollectStatus;
import com.evremex.health.core.Gender;
import com.evremex.health.core.WxCoreInterface;
import com.evremex.health.core.algorithm.HeartRateCalculator;
import com.evremex.health.core.algorithm.ZipRunnable;
import com.evremex.health.core.ble.command.BleFwCommand;
import com.evremex.health.core.codec.FrameDecoder;
import com.evremex.health.core.codec.PackedSampleDecoder;
import com.evremex.health.core.codec.RingBuffer;
import com.evremex.health.core.codec.SampleBuffer;
import com.evremex.health.core.codec.SignalFrame;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.service.AutoAnalyzeService;
import com.evremex.health.main.view.TimerButton;
import com.evremex.health.main.view.WaveformView;
import com.evremex.health.main.widget.WxTimer;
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

/**
 * The activity owns all collection state; its fields are written by the UI thread, GATT binder
 * callbacks and two worker threads, which is why several of them are volatile.
 */
public class BleCollectActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_ble_collect;
    }

    /**
     * Setup runs in a fixed order: the timer and handler must exist before the receivers or the
     * BLE search can post to them, and the search starts only if prepareRecordPath found a user or
     * the session is a trial.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        // Trial mode loads no user, fixes the gain at 150 and, in stopCollect, shows a message
        // instead of saving a database record.
        isTrial = getIntent().getBooleanExtra("is_trial", false);
        // If the extra is absent, getStringExtra returns null and replaces the CollectPosition.P
        // default set in the field initializer.
        collectPosition = getIntent().getStringExtra("collect_pos");

        // The button counts down the same collectSeconds that initTimer gives to the WxTimer.
        timerBtn.setTotalSeconds(collectSeconds);

        // Read once per screen; the handler thread uses it to pick the heart-rate source and the
        // UI thread uses it to pick the displayed ECG trace.
        ecgFilterEnabled = dataManager.isEnableEcgFilter();
        Log.d(TAG, "initView: ecgFilterEnabled = " + ecgFilterEnabled);

        // Keeps the screen on during the session, because onPause stops collection and finishes
        // the activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setTitleText(isTrial ? getString(R.string.TrialSoundCollection) :
                (getString(R.string.DataCollection) + "-" + CurrentUserPrefs.getInstance().getCurrentUserName()));

        initTimer();
        initHandler();
        registerReceivers();

        // Without a user outside trial mode no BLE search starts and the progress dialog is never
        // shown.
        if (prepareRecordPath()) {
            startSearchBleDevice();
        }
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // While collecting, leaving takes two back presses within one second; the first only
        // stores its time and shows a reminder.
        if (isCollecting) {
            long currentTime = System.currentTimeMillis();
            // lastBackPressTime starts at construction time, so a press within a second of opening
            // the screen is taken as the second press.
            if (currentTime - lastBackPressTime < DateUtils.SECOND_IN_MILLIS) {
                super.onBackPressed();
            } else {
                lastBackPressTime = System.currentTimeMillis();
                ToastHelper.showLong(getString(R.string.ContinueReminder));
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        // Any pause during collection stops the session and saves its record, and the activity
        // finishes in every case, so leaving the screen ends the session.
        if (isCollecting) {
            stopCollect();
        }
        finish();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // release bluetooth resource
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }

        // deregister receivers
        if (bleScanReceiver != null) {
            unregisterReceiver(bleScanReceiver);
            bleScanReceiver = null;
        }

        if (analysisReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(analysisReceiver);
            analysisReceiver = null;
        }

        dismissProgressDialog();
    }

    /**
     * Returning true consumes every touch event, so the click on the timer button is performed
     * here on ACTION_UP after an ACTION_DOWN instead of by the view itself.
     */
    @OnTouch(R.id.ble_timer_btn)
    public boolean onTimerButtonTouched(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                timerTouched = true;
                break;
            case MotionEvent.ACTION_UP:
                if (timerTouched) {
                    timerBtn.performClick();
                }
                break;
        }

        return true;
    }

    /**
     * A tap during collection ends the session early and saves the record; outside collection the
     * tap does nothing.
     */
    @OnClick(R.id.ble_timer_btn)
    public void onViewClicked() {
        Log.d(TAG, "onViewClicked: ble_timer_btn");
        if (isCollecting) {
            stopCollect();
        }
    }

    @OnLongClick(R.id.ble_timer_btn)
    public boolean onViewLongClicked() {
        Log.d(TAG, "onViewLongClicked: ble_timer_btn");
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @OnClick(R.id.btn_ble_collect_gain)
    public void onViewClicked(View view) {
        // The gain can only be changed while collecting, because a new value is sent straight to
        // the device as a command.
        if (view.getId() == R.id.btn_ble_collect_gain) {
            if (isCollecting) {
                showGainDialog();
            }
        }
    }

    private static final String TAG = "BleCollectActivity";
    /**
     * Ids of records saved in this session, created in startBleCollect; SaveRecordTask appends to
     * it and passes the whole list to the auto-analysis service.
     */
    private volatile ArrayList<String> recordIds;

    // Ring buffer for display UI purpose.
    private SampleBuffer filteredBuffer;
    /**
     * Smoothed raw ECG samples, filled in step with filteredBuffer; capacity 6400, set in
     * startBleCollect. The display and the filtered heart rate read it.
     */
    private SampleBuffer rawBuffer;
    /**
     * Capacity 15360 smoothed raw ECG samples; the heart-rate source when ECG filtering is off.
     */
    private SampleBuffer recordBuffer;
    /**
     * Static and assigned in startBleCollect, where filterInit is called again for each session
     * before any frame is filtered.
     */
    private static WxCoreInterface coreInterface;
    /**
     * Capacity 8192 bytes; processFrames is the only writer and FileSaveRunnable the only reader.
     */
    private RingBuffer recordFifo; // FIFO to store the encoded frames before they are written to the record file.

    // Data structures to store all the gain values used in a measurement
    private int[] gainPerSecond;
    /**
     * Filled from gainPerSecond whenever a record file is closed, then written as text into the
     * record by SaveRecordTask.
     */
    private int[] gainArray; // one gain value per second of a record
    /**
     * Gain sent to the device: 1 to 250 through the dialog, otherwise the default from loadGain,
     * or 150 in trial mode.
     */
    private int gain;
    /**
     * Seek-bar value not yet confirmed; it is copied into gain only when OK is pressed.
     */
    private int pendingGain;

    // Thread to record received data from BLE device
    private FileSaveRunnable fileSaveThread;
    // Thread to handle received data from BLE device
    private DataHandleRunnable dataHandleThread;
    private ConcurrentLinkedQueue<byte[]> receivedQueue; // received data from BLE
    /**
     * Both arrays start with 2048 entries; each frame cut rebuilds them with copyOfRange(256,
     * 2048), which gives 1792 entries zero-padded past the old end.
     */
    private int[] pcgSamples; // unpacked samples, later used as the raw PCG of a frame
    private int[] ecgSamples; // unpacked values, later used as the raw ECG of a frame
    private volatile int pendingSampleCount; // number of unpacked samples waiting in pcgSamples
    volatile int frameIndex; // frame sequence number for next complete frame. Set to 0 when collection begins.
    /**
     * First value of FrameDecoder.decodeVoltage for the last nonzero voltage report; stored with
     * each record and compared with 15 for the low-battery warning.
     */
    private int batteryPower;
    /**
     * Builds the dialog in code from a seek bar (0 to 250) and a label; the value takes effect
     * only on OK, when it is cached for the user and sent to the device through the handler.
     */
    private void showGainDialog() {
        // for setting the gain
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.GainSettings));

        Context context = this;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView gainText = new TextView(this);
        gainText.setText(String.valueOf(gain));
        gainText.setPadding(10, 10, 10, 10);
        gainText.setGravity(Gravity.CENTER_HORIZONTAL);

        final SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(250);
        seekBar.setProgress(gain);
        // Reset each time the dialog opens, so Cancel or an untouched bar leaves the current gain
        // as it was.
        pendingGain = gain;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moving the bar to 0 pushes it back to the last accepted value, so pendingGain
                // never becomes 0; setProgress calls this listener again with that value.
                if (progress < 1) {
                    seekBar.setProgress(pendingGain);
                } else {
                    pendingGain = progress;
                }
                gainText.setText(String.valueOf(pendingGain));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        linearLayout.addView(seekBar);
        linearLayout.addView(gainText);

        builder.setView(linearLayout);

        // Caching the gain by user id lets the next session of the same user start with it, and
        // posting a message makes sendGain run on the handler's thread.
        builder.setPositiveButton(R.string.OK, (dialog, which) -> {
            // apply the selected gain after OK is clicked.
            gain = pendingGain;

            if (user != null) {
                BleConstants.thresholdByDevice.put(user.getUserId(), gain);
            }

            // send this gain
            sendDelayedMessage("notify to send gain", 0);

            // close the dialog
            dialog.cancel();
        });

        builder.setNegativeButton(R.string.Cancel, (dialog, which) -> dialog.cancel());

        builder.show();
    }

    /**
     * Turns one finished record file into a database Record: it zips the file, fills in metadata
     * from the activity's fields as they are when it runs, raises the user's record count, and can
     * start auto-analysis for every id of the session.
     */
    private class SaveRecordTask extends AsyncTask<Void, Void, Void> {
        private String filePath = null;
        private boolean autoAnalyze = false;

        public SaveRecordTask(String filePath, boolean autoAnalyze) {
            this.filePath = filePath;
            this.autoAnalyze = autoAnalyze;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("SaveRecordTask", "SaveRecordTask doInBackground:");
            // A length of zero or less creates no record and leaves recordIds unchanged.
            if (FileUtils.getFileLength(filePath) <= 0) {
                Log.d("SaveRecordTask", "doInBackground: oops, file content is empty.");
                return null;
            }

            Record record = new Record();
            // the record id suffix is taken from the file name between the last '_' and the last '.'
            int start_index = filePath.lastIndexOf("_");
            int end_index = filePath.lastIndexOf(".");
            // Example: "u1_abc.txt" gives the suffix "abc" and the id "rcd" + first 10 characters
            // of the device id + "abc"; the device id must have at least 10 characters or
            // substring throws.
            if (start_index != -1 && end_index != -1 && start_index < end_index) {
                String recordIdSuffix = filePath.substring(start_index + 1, end_index);
                record.setRecordId("rcd" + DevicePrefs.getInstance().getDeviceId().substring(0, 10) + recordIdSuffix);
                // Saved early so the record has its id before zipping; a name without a usable
                // suffix leaves the id unset, and the record is first saved at the end.
                record.save();
            }
            Log.d("SaveRecordTask", "record_id = " + record.getRecordId() + ", recordFileName = " + filePath);

            // Zipping runs synchronously on this background thread, into a file named like the
            // record with .txt replaced by .zip.
            String zipFileName = filePath.replace(".txt", ".zip");
            ZipRunnable zipRunnable = new ZipRunnable(filePath, zipFileName);
            zipRunnable.run();

            record.setRecordPath(filePath);
            record.setZippedRecordPath(zipFileName);
            long length = FileUtils.getFileLength(filePath);
            // One '0' per started 64 KiB block of the file; for example, 150000 bytes is 2 full
            // blocks plus a remainder, giving "000".
            int syncMaskCount = (int) length / (65536) + ((length % (65536) == 0) ? 0 : 1);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < syncMaskCount; i++) {
                sb.append('0');
            }
            record.setSyncMask(sb.toString());
            // Needs a non-null user, which prepareRecordPath loads only outside trial mode.
            record.setUserId(user.getUserId());

            // convert collectStatus to JSON string, then store it to database
            String statusJson = "";
            if (collectStatus != null) {
                try {
                    statusJson = new Gson().toJson(collectStatus);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    Log.e("SaveRecordTask", "JsonSyntaxException happens." + e.toString());
                } // end try...catch
            }
            record.setBodyStatus(statusJson);
            record.setCollectPosition(collectPosition);

            // Store gain to database as well.
            record.setGainArray(Arrays.toString(gainArray));
            // checkSequence counts one miss at start-up whenever the first packet's sequence is
            // not 0, because it expects 0 first; a count of exactly 1 is therefore stored as 0.
            record.setErrorSeqNumber(missedSeqCount == 1 ? 0 : missedSeqCount);
            // Number of DataBegin packets (code 110) received in the session.
            record.setDataBeginNumber(dataBeginCount);
            record.setEcgFiltered(ecgFilterEnabled);
            record.setBatteryPower(batteryPower);

            record.save();

            // update record count for current user
            int record_number = user.getRecordNumber();
            user.setRecordNumber(record_number + 1);
            user.save();

            BleConstants.enabled = true;

            // The id is added even when the file name had no suffix; with autoAnalyze the whole
            // list of this session is handed to AutoAnalyzeService.
            recordIds.add(record.getRecordId());
            if (autoAnalyze) {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("record_ids", recordIds);
                intent.setClass(BleCollectActivity.this, AutoAnalyzeService.class);
                startService(intent);
            }

            return null;
        }
    }

    // Writes the encoded frames in recordFifo to the current record file.
    private class FileSaveRunnable implements Runnable {
        /**
         * Each instance owns one thread and one file; a Thread can only be started once, so a new
         * runnable is created for every record file.
         */
        private Thread saveThread;
        /**
         * Volatile because stopAndFlush sets it on the caller's thread while run polls it on the
         * save thread.
         */
        private volatile boolean stopRequested = false;

        public FileSaveRunnable() {
            saveThread = new Thread(this, "thread to save received data into file.");
        }


        /**
         * The file name is chosen before the thread starts, because run reads recordFilePath; this
         * replaces the activity-wide path, so any earlier path must already have been handed to
         * SaveRecordTask.
         */
        public void start() {
            String currentTimeStamp = DateFormatter.format(new Date());
            recordFilePath = filePrefix + currentTimeStamp + ".txt";

            saveThread.start();
            stopRequested = false;
        }


        /**
         * Spins until the FIFO is empty or the save thread has ended, then asks run to stop and
         * joins it; the caller can rely on everything taken from the FIFO being written before it
         * continues.
         */
        public void stopAndFlush() {
            while (recordFifo.available() != 0 && saveThread.isAlive()) ;
            stopRequested = true;
            try {
                saveThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        @Override
        public void run() {
            try {
                File saveFile = new File(recordFilePath);
                File saveDir = new File(saveFile.getParent());
                Log.d("BleDataRecordRunnable", "run: file = " + saveFile.toString());
                if (!saveDir.isDirectory() || !saveDir.exists()) {
                    Log.d("BleDataRecordRunnable", "run: folder does not exist, will create it first.");
                    if (!saveDir.mkdirs()) {
                        Log.e("BleDataRecordRunnable", "run:  cannot create folder for " + saveDir.getAbsoluteFile());
                    }
                } // of if
                if (!saveFile.exists() && !saveFile.createNewFile()) {
                    Log.e("BleDataRecordRunnable", "run: cannot create file for: " + saveFile.getName());
                }

                // BufferedOutputStream with append mode to write to file.
                try (BufferedOutputStream dos = new BufferedOutputStream(new FileOutputStream(saveFile, true))) {
                    while (!stopRequested) {
                        int canBeReadCount = recordFifo.available();

                        // Read recordFifo in blocks of 32 bytes to make sure every frame is read correctly.
                        int toBeReadCount = canBeReadCount >>> 5 << 5;

                        // Example: 100 available bytes gives 100 >>> 5 = 3 and 3 << 5 = 96 bytes
                        // to read, and the other 4 bytes wait for a later pass.
                        if (toBeReadCount > 0) {
                            byte[] mfb = new byte[toBeReadCount];
                            int readBytesNumber = recordFifo.readDirect(mfb, toBeReadCount);
                            // A block whose first byte is 0 is read out of the FIFO and dropped
                            // instead of being written, the same condition processFrames logs as a
                            // corrupt frame.
                            if (readBytesNumber > 0 && mfb[0] != (byte) 0) {
                                dos.write(mfb);
                                dos.flush();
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
    } // of FileSaveRunnable

    private WxTimer timer = null;
    private BluetoothDevice bleDevice;
    private BluetoothGatt bluetoothGatt;
    private BroadcastReceiver bleScanReceiver;
    private BroadcastReceiver analysisReceiver;

    private boolean isTrial;

    /**
     * Overwritten in initView by the collect_pos extra.
     */
    private String collectPosition = CollectPosition.P.getValue();
    /**
     * Length of one session in seconds; it sets the timer total, the button and the per-second
     * gain index.
     */
    private int collectSeconds = 60;

    /**
     * Created in initHandler on the UI thread, so every posted message runs there.
     */
    private Handler handler;

    /**
     * Set in onServicesDiscovered and read by handleBleGattService; the send methods below need
     * commandCharacteristic to be non-null.
     */
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic commandCharacteristic;

    @BindView(R.id.ble_timer_btn)
    TimerButton timerBtn;
    @BindView(R.id.viewWaveform)
    WaveformView viewWaveform;
    @BindView(R.id.ble_tv_heartrate)
    TextView tvHeartRate;
    @BindView(R.id.ble_tv_collect_headline)
    TextView tvHeadline;
    @BindView(R.id.btn_ble_collect_gain)
    Button btnGain;

    private User user;
    private CollectStatus collectStatus; // store the input from collection_fragment, will be used when saving record.

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Reset by each new DataHandleRunnable and read by SaveRecordTask; volatile because the handle
     * thread writes it and the task thread reads it.
     */
    private volatile int missedSeqCount;
    /**
     * The first DataBegin packet marks the start of data; later ones make handleSamplePacket
     * insert marker samples.
     */
    private volatile int dataBeginCount;

    boolean timerTouched = false;

    /**
     * Set true only when the device confirms the start (handleStartOk), not when the start command
     * is sent.
     */
    private boolean isCollecting = false;
    private long lastBackPressTime = System.currentTimeMillis();

    /**
     * The data folder plus the user id and "_" (or "trial_"); start appends a timestamp and
     * ".txt", and SaveRecordTask takes the text after the last "_" as the record-id suffix.
     */
    private volatile String filePrefix;
    private volatile String recordFilePath;

    private volatile boolean ecgFilterEnabled = false;

    /**
     * Ticks every 900 ms over collectSeconds; onInterval turns each tick into whole seconds left,
     * and a tick interval below one second keeps that count moving in steps of one.
     */
    private void initTimer() {
        timer = new WxTimer();
        timer.setTotalTime(collectSeconds * 1000);
        timer.setIntervalTime(900);
        timer.setTimerLiener(timeListener);
    }

    /**
     * GATT callbacks and worker threads post string-keyed messages here, so UI changes and most
     * GATT writes run on the thread that created this handler.
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle valueGet = msg.getData();
                String msgKey = valueGet.getString("Key");
                // Connection chain: service discovered, then data descriptor written, then command
                // descriptor written, then "ble device is ready" starts collection.
                if (msgKey.equals("ble service discovered")) {
                    handleBleGattService();
                } else if (msgKey.equals("data descriptor written")) {
                    // The command descriptor is written only after the data descriptor write has
                    // finished, because the GATT client takes one write at a time and refuses a
                    // new one while a write is still pending.
                    BluetoothGattDescriptor commandDescriptor = commandCharacteristic.getDescriptor(BleConstants.descriptorUuid);
                    // write into descriptor, thus enabling notification.
                    boolean cmdWritten = bluetoothGatt.writeDescriptor(commandDescriptor);
                    Log.d(TAG, "handleBleGattService: ENABLE_NOTIFICATION_VALUE(cmd) returns: " + cmdWritten);
                    // A refused write brings no onDescriptorWrite callback, so readiness is posted
                    // directly after 10 ms.
                    if (!cmdWritten) {
                        sendDelayedMessage("ble device is ready", 10);
                    }
                } else if (msgKey.equals("ble device is ready")) {
                    // ble device is ready, start collection.
                    dismissProgressDialog();
                    startBleCollect();

                } else if (msgKey.equals("notify to send alive data")) {
                    sendAlivePacket();
                } else if (msgKey.equals("notify to send gain")) {
                    sendGain();
                } else if (msgKey.equalsIgnoreCase("ble low power warning")) {
                    // Shows a white message over the content view with a custom snackbar layout
                    // added to it.
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    SnackbarUtils.with(findViewById(android.R.id.content))
                            .setMessage(getString(R.string.BatteryLow))
                            .setMessageColor(Color.WHITE)
                            .setBgResource(2131231083)
                            .setDuration(0)
                            .show();

                    SnackbarUtils.addView(R.layout.snackbar_custom_view, layoutParams);
                } else if (msgKey.equals("ble data to update UI")) {
                    // Update_Size is the filteredBuffer size when processFrames posted; it is the
                    // count passed to copyFirst for both buffers.
                    int updateSize = valueGet.getInt("Update_Size");
                    if (ecgFilterEnabled) {
                        // With ECG filtering on, the ECG trace is filtered here on the UI thread
                        // before it is drawn.
                        float[] tempFilterEcg = coreInterface.filterECG(rawBuffer.copyFirst(updateSize), 0, updateSize);
                        viewWaveform.setData(filteredBuffer.copyFirst(updateSize), tempFilterEcg, updateSize, true);
                    } else {
                        viewWaveform.setData(filteredBuffer.copyFirst(updateSize), rawBuffer.copyFirst(updateSize), updateSize, false);
                    }

                } else if (msgKey.equals("HEART_RATE_UPDATE")) {
                    String hrString = valueGet.getString("Data").trim();
                    tvHeartRate.setText(hrString);
                } else if (msgKey.equals("ble connection lost")) {
                    // During collection this stops the timer and both threads and flushes the
                    // file, but it sends no stop command and saves no record.
                    if (isCollecting) {
                        timer.pause();
                        isCollecting = false;
                        dataHandleThread.stopThread();
                        fileSaveThread.stopAndFlush();
                    }

                    showTitledErrorDialog(getString(R.string.disconnected), getString(R.string.pls_reconnect_device));
                }
            }
        };
    }

    /**
     * Registers a system receiver for discovery results and a local receiver for the auto-analysis
     * result; onStop unregisters both.
     */
    private void registerReceivers() {
        bleScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive() called with: intent = [" + intent + "]");
                String action = intent.getAction();

                // Each found device goes through checkBleDevice; when discovery ends, an error
                // dialog appears only if no device matched.
                if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                    // get discovered device
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    checkBleDevice(device);
                } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    if (bleDevice == null) {
                        showTitledErrorDialog(getString(R.string.DeviceNotFound), getString(R.string.PossibleReason));
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(bleScanReceiver, filter);

        analysisReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals("com.evremex.health.AutoAnalysisService.Result")) {
                    if (isCollecting) {
                        return; // it is too late to jump to ReplayActivity when user restarts data collection
                    }
                    Log.d(TAG, "onReceive: AUTO_ANALYZE_RESULT.");
                    ArrayList<String> analyzedRecords = intent.getStringArrayListExtra("Auto Analyze Finished for Record Id List");
                    // The last id of the returned list is the one opened in ReplayActivity.
                    if (analyzedRecords != null && analyzedRecords.size() > 0) {
                        // jump to ReplayActivity with the last one in this list
                        Intent replayIntent = new Intent();
                        replayIntent.putExtra("record_id", analyzedRecords.get(analyzedRecords.size() - 1));
                        replayIntent.setClass(BleCollectActivity.this, ReplayActivity.class);
                        startActivity(replayIntent);
                    }
                    // The activity finishes even when the list is empty or missing.
                    dismissProgressDialog();
                    finish();
                }
            } // end onReceive()
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evremex.health.AutoAnalysisService.Result");
        LocalBroadcastManager.getInstance(this).registerReceiver(analysisReceiver, intentFilter);
    } // end registerReceivers()

    /**
     * Returns false only when a non-trial session has no current user, which keeps the BLE search
     * from starting; filePrefix, gain and collectStatus are all set here before any collection.
     */
    private boolean prepareRecordPath() {
        if (!isTrial) {
            user = getCurrentUser();
            if (user == null) {
                return false;
            }
            loadCollectStatus();
            loadGain();
        } else {
            user = null;
            collectStatus = new CollectStatus(); // keep collectStatus not null
            gain = 150; // use this as gain
        }

        // Example outside trial mode: data folder "/d/" and user id "u1" give the prefix "/d/u1_".
        filePrefix = isTrial ?
                (Environment.getExternalStorageDirectory().getPath() + "/" + "WxHealth" + "/" + "data" + "/" + "trial_") :
                (user.getDataFolder() + user.getUserId() + "_");

        return true;
    }

    /**
     * The gain is cached in a static map keyed by user id, so it lasts for the life of the
     * process. Defaults: age 10 or less gets 50; 11 to 40 gets 100 if male, 150 otherwise; over 40
     * gets 150 if male, 200 otherwise. For example, a 45-year-old woman gets 200.
     */
    private void loadGain() {
        // use the cached gain of this user, or pick a default by age and gender.
        if (BleConstants.thresholdByDevice.containsKey(user.getUserId())) {
            gain = BleConstants.thresholdByDevice.get(user.getUserId());
        } else {
            int age = user.getAge();
            if (age <= 10) {
                gain = 50;
            } else if (age > 10 && age <= 40) {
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

    /**
     * Load the collect status cached for the current user, as the default status of this measurement.
     * The collect status is saved along with the record.
     */
    private void loadCollectStatus() {
        // The cached object is returned from the map itself, so changes made to it during this
        // session remain in the cache for the same user's next session.
        if (user != null && BleConstants.collectStatusByDevice.containsKey(user.getUserId())) {
            collectStatus = BleConstants.collectStatusByDevice.get(user.getUserId());
        } else {
            collectStatus = new CollectStatus();
            BleConstants.collectStatusByDevice.put(user.getUserId(), collectStatus);
        }

        Log.d(TAG, "loadCollectStatus: collectStatus = " + collectStatus);
    }

    /**
     * Consumer of receivedQueue: one thread polls packets, drops stale ones by sequence number,
     * dispatches on the first byte, and builds 256-sample frames from sample packets. Its
     * synchronized handlers lock this runnable, not the activity.
     */
    private class DataHandleRunnable implements Runnable {
        /**
         * -1 means no packet has been accepted yet; after that it holds the last accepted
         * sequence, 0 to 255.
         */
        private volatile int expectedSeq;
        private Thread handleThread;
        /**
         * Counts every non-empty packet, including short or stale ones, and sets the interval for
         * alive packets.
         */
        private volatile int frameCounter = 0;
        /**
         * Grows by 256 per frame; processFrames uses it to time heart-rate updates.
         */
        private volatile int decodedSamples;
        private volatile boolean stopped = false;

        /**
         * Also resets the activity's miss and DataBegin counters, so a new runnable starts the
         * counts for a new session.
         */
        public DataHandleRunnable() {
            expectedSeq = -1;
            missedSeqCount = 0;
            dataBeginCount = 0;
            decodedSamples = 0;
            handleThread = new Thread(this, "thread to handle received data from ble device");
        }

        /**
         * Example: with expectedSeq 255 the next is 0; curSeq 250 gives (250 - 0) & 0xff = 250,
         * which is 128 or more, so the packet is dropped; curSeq 3 gives 3, so it is accepted, one
         * miss is counted, and tracking moves on from 3.
         */
        private boolean checkSequence(int curSeq) {
            // the sequence number wraps around after 255
            int nextSeq = (expectedSeq == 255) ? 0 : (expectedSeq + 1);
            // packets with an older sequence number are dropped
            if (expectedSeq >= 0 && ((curSeq - nextSeq) & 0xff) >= 128) {
                // A repeat of the last sequence also ends here, since (cur - next) & 0xff is 255.
                Log.d("BleDataHandleRunnable", "run: expect = " + nextSeq + ", curSeq = " + curSeq);
                return false;
            }
            // A forward jump counts as one miss however many packets were skipped; on the first
            // packet expectedSeq is -1, so any value is accepted and only a nonzero one counts.
            if (curSeq != nextSeq) {
                Log.d("BleDataHandleRunnable", "run: expect = " + nextSeq + ", curSeq = " + curSeq);
                // The sequence number must be continuous.
                missedSeqCount++;
                AppLogger.debugTag("BleDataHandleRunnable", "missed sequence number = " + missedSeqCount);
                expectedSeq = curSeq;
            } else {
                expectedSeq = nextSeq;
            }
            return true;
        }

        /**
         * Turns one 256-sample frame into display data, heart-rate input and encoded bytes for the
         * file; it runs on the handle thread and shares this runnable's lock with the packet
         * handlers.
         */
        private synchronized void processFrames(int[] pcgArray, int[] ecgArray) {
            SignalFrame signalFrame = new SignalFrame(256);
            // frameIndex belongs to the activity and is reset to 0 in startBleCollect.
            signalFrame.seq = frameIndex++;//自增
            //copy 样本数据
            for (int i = 0; i < 256; i++) {
                signalFrame.rawPcg[i] = pcgArray[i];
                signalFrame.rawEcg[i] = ecgArray[i];
                signalFrame.filteredPcg[i] = 0;
                // Filtered ECG is never filled in later, so the file always receives 0 for it.
                signalFrame.filteredEcg[i] = 0;
            }

            // replace every odd raw ECG sample by the average of its neighbors
            for (int i = 1; i < 256 - 2; i++) {
                // The loop ends at 253, so index 255 is copied from 254 below; for example, the
                // samples 10, x, 30 become 10, 20, 30.
                if (i % 2 == 1) {
                    signalFrame.rawEcg[i] = (signalFrame.rawEcg[i - 1] + signalFrame.rawEcg[i + 1]) / 2;
                }
            }
            signalFrame.rawEcg[256 - 1] = signalFrame.rawEcg[256 - 2];

            //对信号滤波
            float[] tempPcg = coreInterface.filterPCG(signalFrame.rawPcg, 0, 256);
            // Only PCG is filtered here; its result replaces the zeros set above.
            System.arraycopy(tempPcg, 0, signalFrame.filteredPcg, 0, 256);


            //将数据存放到filteredBuffer, rawBuffer
            for (int i = 0; i < signalFrame.filteredPcg.length; i++) {
                // Filtered PCG and smoothed raw ECG are added in step, so the two buffers grow
                // together.
                filteredBuffer.add(signalFrame.filteredPcg[i]);
                rawBuffer.add(signalFrame.rawEcg[i]);
            }

            // update the waveform
            sendUiUpdate(filteredBuffer.size());


            decodedSamples += 256;

            //add rawBuffer to recordBuffer
            for (int i = 0; i < 256; i++) {
                recordBuffer.add(signalFrame.rawEcg[i]);
            }


            // With filtering on, heart rate is computed once rawBuffer holds 6400 samples, then
            // every 2048 samples; since the count moves in steps of 256, the first time is at
            // 8192. Without filtering it uses recordBuffer after more than 6400 samples at
            // multiples of 1024, first at 7168.
            if (ecgFilterEnabled && (rawBuffer.size() >= 6400) && ((decodedSamples % 2048) == 0)) {
                float[] ecgFiltered = coreInterface.filterECG(rawBuffer.toArray(), 0, rawBuffer.size());

                updateHeartRate(ecgFiltered, 0, rawBuffer.size());
            } else if (!ecgFilterEnabled && (decodedSamples > 6400) && (decodedSamples % 1024 == 0)) {
                updateHeartRate(recordBuffer.toArray(), 0, recordBuffer.size());
            }


            for (int i = 0; i < 256; i++) {
                // Each sample becomes one encoded byte string built from four values, with the
                // filtered ECG always 0.
                byte[] mb = FrameEncoder.encode(signalFrame.rawPcg[i], signalFrame.rawEcg[i],
                        signalFrame.filteredPcg[i], signalFrame.filteredEcg[i]).getBytes();

                if (mb[0] == (byte) 0x0) {
                    // file content will have unexpected behavior if it happens
                    AppLogger.errorTag("BleDataHandleRunnable", "corrupt frame: mb[0] = 0x0");
                }

                // write to recordFifo
                if (recordFifo != null) {
                    // The FIFO must have more free space than the frame needs; otherwise the
                    // sample is left out of the file and only logged.
                    if (recordFifo.free() > mb.length) {
                        recordFifo.write(mb, mb.length);
                    } else {
                        AppLogger.errorTag("BleDataHandleRunnable", "write mRecordFifo Overflow!!!");
                    }
                }

            }

        }

        /**
         * Packet layout: byte 0 is the code, byte 1 the sequence, and bytes 2 to 10 and 11 to 19
         * each pack four PCG/ECG pairs, so each packet gives 8 samples and 32 packets fill a
         * frame. copyOfRange pads with zeros if the packet is shorter than 20 bytes.
         */
        private synchronized void handleSamplePacket(byte[] p, boolean dataBegin) {
            // run has already counted this packet, so the first DataBegin (count 1) adds no marker
            // and each later one puts 8 marker samples (-1500 PCG, 0 ECG) ahead of its own 8.
            if (dataBegin && dataBeginCount > 1) {
                // a DataBegin packet during collection is marked by 8 samples in the waveform.
                AppLogger.info("receive DataBegin packet during collecting, will mark 8 frames in the waveform.");
                for (int i = 0; i < 8; ++i) {
                    pcgSamples[pendingSampleCount] = -1500;
                    ecgSamples[pendingSampleCount] = 0;
                    ++pendingSampleCount;
                }
            }

            // p[0] contains the command code
            byte[] encodedSamples1 = Arrays.copyOfRange(p, 2, 11);//取得第3-11个数据
            byte[] encodedSamples2 = Arrays.copyOfRange(p, 11, 20);//取得第12-20个数据
            int[] pcgValues = new int[4];
            int[] ecgValues = new int[4];
            PackedSampleDecoder.unpackNineBytes(encodedSamples1, pcgValues, ecgValues);
            for (int i = 0; i < 4; ++i) {
                pcgSamples[pendingSampleCount] = pcgValues[i];
                ecgSamples[pendingSampleCount] = ecgValues[i];
                ++pendingSampleCount;
            }
            PackedSampleDecoder.unpackNineBytes(encodedSamples2, pcgValues, ecgValues);
            for (int i = 0; i < 4; ++i) {
                pcgSamples[pendingSampleCount] = pcgValues[i];
                ecgSamples[pendingSampleCount] = ecgValues[i];
                ++pendingSampleCount;
            }

            // At most 16 samples come from one packet (24 with a marker), so one cut per packet
            // brings the backlog back under 256.
            if (pendingSampleCount >= 256) {
                int[] pcgFrame = Arrays.copyOfRange(pcgSamples, 0, 256);
                int[] ecgFrame = Arrays.copyOfRange(ecgSamples, 0, 256);
                pcgSamples = Arrays.copyOfRange(pcgSamples, 256, 2048);
                ecgSamples = Arrays.copyOfRange(ecgSamples, 256, 2048);
                pendingSampleCount -= 256;
                processFrames(pcgFrame, ecgFrame);
            }

        }

        private synchronized void handleVoltage(byte[] p) {
            // the voltage is stored big-endian in p[2] and p[3]
            Log.d("BleDataHandleRunnable", "handleCmdVoltage: " + Arrays.toString(p));
            if (p.length < 4) return;
            // Masks undo sign extension: p[2] = 0x01 and p[3] = 0xF4 give 0x0100 | 0x00F4 = 500.
            int vol = ((p[2] << 8) & 0xff00) | (p[3] & 0xff);
            AppLogger.debugTag("BleDataHandleRunnable", "handleCmdVoltage: voltage = " + vol);

            // a zero voltage is ignored
            if (vol == 0) return;

            int[] ret = FrameDecoder.decodeVoltage(vol);
            batteryPower = ret[0];
            // The check runs on every voltage report, so the warning can appear again while the
            // value stays at 15 or less.
            if (batteryPower <= 15) {
                // notify the user to charge the device
                sendDelayedMessage("ble low power warning", 0);
            }
        }

        private synchronized void handleSampleRateOk(byte[] p) {
            // Only logs the packet.
            Log.d("BleDataHandleRunnable", "handleCmdSampleRateOk() called with: receivedData = [" + p + "]");
        }

        /**
         * Reads up to 16 bytes after the code and sequence as UTF-8, removes every character
         * outside printable ASCII (0x20 to 0x7E), and stores the result only if something is left.
         */
        private synchronized void handleFirmwareVersion(byte[] p) {
            Log.d("BleDataHandleRunnable", "handleCmdFwOk: ");
            String versionString = null;
            try {
                //取得index为2-18的数据，取字节转换成字符串
                versionString = new String(p, 2, Math.min(16, p.length - 2), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String validFwVersion = versionString.replaceAll("[^\\x20-\\x7e]", "");
            if (!TextUtils.isEmpty(validFwVersion)) {
                AppLogger.infoTag("BleDataHandleRunnable", "firmware version is " + validFwVersion);
                dataManager.setFirmwareVersion(validFwVersion);
            }
        }

        /**
         * Same decoding as the firmware version, stored as the serial number.
         */
        private synchronized void handleSerialNumber(byte[] p) {
            Log.d("BleDataHandleRunnable", "handleCmdSnOk: ");
            String serialNum = null;
            try {
                serialNum = new String(p, 2, Math.min(16, p.length - 2), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String validSn = serialNum.replaceAll("[^\\x20-\\x7e]", "");
            if (!TextUtils.isEmpty(validSn)) {
                AppLogger.infoTag("BleDataHandleRunnable", "firmware serial number is " + validSn);
                dataManager.setFirmwareSerialNumber(validSn);
            }
        }

        /**
         * Runs on the handle thread for code 97, the device's reply to the start command; the
         * session's flag and countdown start only now, and the gain for second 0 is recorded and
         * sent at once.
         */
        private synchronized void handleStartOk() {
            Log.d("BleDataHandleRunnable", "handleCmdStartOK() called, now send the gain value: " + gain);
            isCollecting = true; // set flag as soon as the start command is confirmed
            timer.start(); // start counting down the collection time

            gainPerSecond[0] = gain;
            sendGain();
        }

        public void startThread() {
            handleThread.start();
            stopped = false;
        }

        /**
         * Sleeps 20 ms so packets already on their way can reach the queue, then waits until the
         * handle thread has emptied it before stopping run; packets that arrive later stay in the
         * queue.
         */
        public void stopThread() {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            while (!receivedQueue.isEmpty()) ; // wait until the queue is drained

            stopped = true;
        }

        @Override
        public void run() {
            // Polls without blocking until stopThread sets stopped.
            while (!stopped) {
                if (receivedQueue != null && !receivedQueue.isEmpty()) {
                    byte[] receivedData = receivedQueue.poll();//retrieve and remove the head of this queue

                    if (receivedData != null && receivedData.length != 0) {

                        // Counted before the length and sequence checks, so dropped packets also
                        // count toward the 200-packet interval.
                        ++frameCounter;

                        // send an alive packet every 200 packets
                        if (frameCounter % 200 == 0) {
                            sendDelayedMessage("notify to send alive data", 0);
                        }

                        // sequence is in the second byte
                        if (receivedData.length < 2) continue;
                        // Masking gives the unsigned value 0 to 255.
                        int curSeq = receivedData[1] & 0xff;
                        if (!checkSequence(curSeq)) continue;

                        // Java bytes are signed, so a code byte of 0x81 matches case -127.
                        switch (receivedData[0]) {
                            case 97:
                                handleStartOk();
                                break;
                            case 100:
                                handleSamplePacket(receivedData, false);
                                break;
                            case 110:
                                // Counted before handling so handleSamplePacket can tell the first
                                // DataBegin packet from later ones.
                                ++dataBeginCount;
                                handleSamplePacket(receivedData, true);
                                break;
                            case 104:
                                handleVoltage(receivedData);
                                break;
                            case 106:
                                handleSerialNumber(receivedData);
                                break;
                            case 108:
                                handleFirmwareVersion(receivedData);
                                break;
                            case -127:
                                handleSampleRateOk(receivedData);
                                break;
                            default:
                        } // end switch

                    } else {//receivedData == null || receivedData.length == 0
                        Log.d("BleDataHandleRunnable", "run: receivedData is empty.");
                    }
                } // end if !receivedQueue.isEmpty()
            } // end while
        } // end run()


    } // end class DataHandleRunnable

    private final WxTimer.TimeListener timeListener = new WxTimer.TimeListener() {

        @Override
        public void onInterval(long msUntilFinished) {
            // Example with collectSeconds 60: 58600 ms left gives 58 seconds left and elapsed
            // second 1; 59500 ms gives 59 and elapsed second 0.
            int secondsLeft = (int) msUntilFinished / 1000;

            int elapsedSecondInRecord = collectSeconds - secondsLeft - 1;

            // At 60000 ms or more left the elapsed second would be -1, so it is clamped to 0.
            if (elapsedSecondInRecord < 0) {
                elapsedSecondInRecord = 0;
            }
            timerBtn.setRemainedSeconds(secondsLeft);

            // The index wraps every 60 seconds to fit the 60-entry array; the last gain set within
            // a second is the one kept.
            gainPerSecond[elapsedSecondInRecord % 60] = gain;

            // A new file starts only when the elapsed second is a nonzero multiple of 60 and more
            // than 50 seconds remain; with the 60-second default the elapsed second never passes
            // 59, so one file covers the whole session.
            if (elapsedSecondInRecord > 10
                    && (elapsedSecondInRecord % 60 == 0)
                    && elapsedSecondInRecord < collectSeconds - 50) {
                AppLogger.infoTag("TimeListener", "onInterval: switch to a new record, elapseSeconds = " + elapsedSecondInRecord);
                System.arraycopy(gainPerSecond, 0, gainArray, 0, 60);
                gainArray[0] = gainArray[1]; // set the first gain to approximate the second
                switchToNewRecordFile();
            }

            // The prompts appear when about 50 s and 35 s remain; each window is 1000 ms wide,
            // wider than the 900 ms tick, so at least one tick falls inside it.
            if (Math.abs(msUntilFinished - 50000) < 500) {
                tvHeadline.setText(R.string.StayStill);
            }

            if (Math.abs(msUntilFinished - 35000) < 500) {
                tvHeadline.setText(R.string.StaySilent);
            }
        }

        @Override
        public void onFinish() {
            Log.d("TimeListener", "onFinish() called");
            stopCollect();
        }
    };


    /**
     * Uses classic discovery (startDiscovery), whose results arrive at bleScanReceiver; if
     * Bluetooth is off the user is asked to turn it on, and the search is not started from here.
     */
    private void startSearchBleDevice() {
        Log.d(TAG, "startSearchBleDevice: ");
        showProgressDialog(getString(R.string.Initializing));

        // Initializes a Bluetooth adapter.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            showErrorDialog(getString(R.string.ThisDeviceNoBluetooth));
        } else if (!bluetoothAdapter.isEnabled()) {
            // prompt user to turn on bluetooth
            showBluetoothDialog();
        } else { // bluetooth is on already
            showProgressDialog(getString(R.string.SearchingBleDevice));
            bluetoothAdapter.startDiscovery();
            // Bluetooth adapter returns immediately with boolean result,
            // Async Search will call 'bleScanReceiver' upon completion
        }
    }

    /**
     * Accepts only LE devices whose name starts with "bluenrg" or "wi", ignoring case; a match
     * cancels discovery and connects, and any earlier GATT object is closed first so only one
     * stays open.
     */
    private synchronized void checkBleDevice(BluetoothDevice device) {
        if (device == null || device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
            return;
        }

        String name = device.getName();
        if (TextUtils.isEmpty(name)) {
            return;
        }

        if (name.toLowerCase().startsWith("bluenrg")) {
            Log.d(TAG, "checkBlueToothDevice: found the wenxin device - " + device.getName());
            bleDevice = device;
        } else if (name.toLowerCase().startsWith("wi")) {
            Log.d(TAG, "checkBlueToothDevice: found the wenxin device - " + device.getName());
            bleDevice = device;
        } else { // ignore other BLE devices
            return;
        }

        // stop discovery before the connection is established.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        showProgressDialog(getString(R.string.ConnectingDevice));

        // Initialize the gatt object and register callback methods.
        if (bluetoothGatt != null) {
            Log.d(TAG, "bleGatt is not null before BleDevice.connectGatt(), gc it.");
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        // On API 23 and up the LE transport is requested explicitly; autoConnect false asks for a
        // direct connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = bleDevice.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = bleDevice.connectGatt(this, false, gattCallback);
        }
    }

    /**
     * Implements callback methods for GATT events that the app cares about.  For example,
     * connection change and services discovered.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange: status = " + status + ", newState = " + newState);
            // These callbacks run on a binder thread, so each step is passed on to the handler
            // instead of touching views here.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.d(TAG, "onConnectionStateChange: STATE_CONNECTED, now discoverServices.");
                    // discover the services offered by the ble peripheral device
                    bluetoothGatt.discoverServices();
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.d(TAG, "onConnectionStateChange: STATE_DISCONNECTED.");
                    // A disconnect before the device confirmed the start is only logged.
                    if (isCollecting) {
                        sendDelayedMessage("ble connection lost", 0);
                    }
                    break;

                default:
                    Log.d(TAG, "onConnectionStateChange: newState = " + newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered() called: status = " + status);
            // Null if the peripheral lacks the service; handleBleGattService then shows an error
            // dialog.
            gattService = gatt.getService(BleConstants.service1900Uuid);
            sendDelayedMessage("ble service discovered", 0);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicRead: " + characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // This callback gets called when the ble peripheral device writes to a characteristic,
            // in our case: the peripheral device sends data to us.
            byte[] receivedData = characteristic.getValue();
            // The packet only goes into the queue here and is processed on the handle thread;
            // receivedQueue is created in startBleCollect.
            receivedQueue.offer(receivedData);//offer a data frame to current queue
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicWrite: " + characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite: status = " + status);
            // The characteristic shows which of the two descriptor writes has finished: the data
            // one leads to the command descriptor write, the other to readiness after 10 ms.
            if (descriptor.getCharacteristic() == dataCharacteristic) {
                sendDelayedMessage("data descriptor written", 0);
            } else {
                sendDelayedMessage("ble device is ready", 10);
            }
        }
    }; // end gattCallback

    /**
     * Enables notifications on the data characteristic by writing its descriptor and calling
     * setCharacteristicNotification; the command descriptor value is only prepared here and
     * written later from the handler. Missing services or characteristics end in an error dialog.
     */
    private void handleBleGattService() {
        Log.d(TAG, "handleBleGattService: ");
        if (gattService == null) {
            showTitledErrorDialog(getString(R.string.disconnected), getString(2131820808));
            return;
        }
        dataCharacteristic = gattService.getCharacteristic(BleConstants.characteristic1901Uuid);
        commandCharacteristic = gattService.getCharacteristic(BleConstants.characteristic190aUuid);

        if (dataCharacteristic == null || commandCharacteristic == null) {
            showTitledErrorDialog(getString(R.string.disconnected), getString(2131820807));
            return;
        }

        // enable notification
        BluetoothGattDescriptor descriptor = dataCharacteristic.getDescriptor(BleConstants.descriptorUuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        // write into descriptor, thus enabling notification.
        boolean dataWritten = bluetoothGatt.writeDescriptor(descriptor);
        Log.d(TAG, "handleBleGattService: ENABLE_NOTIFICATION_VALUE(data) returns: " + dataWritten);

        Log.d(TAG, "handleBleGattService: setCharacteristicNotification(data) returns: " +
                        bluetoothGatt.setCharacteristicNotification(dataCharacteristic, true));

        int properties = dataCharacteristic.getProperties();
        Log.d(TAG, "handleBleGattService Characteristic(data) property=" + properties);

        BluetoothGattDescriptor commandDescriptor = commandCharacteristic.getDescriptor(BleConstants.descriptorUuid);
        commandDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        // the descriptor is written once the data descriptor write completes.

        Log.d(TAG, "handleBleGattService: setCharacteristicNotification(cmd) returns: " +
                bluetoothGatt.setCharacteristicNotification(commandCharacteristic, true));

        properties = commandCharacteristic.getProperties();
        Log.d(TAG, "handleBleGattService Characteristic property(cmd)=" + properties);
        if (!dataWritten) {
            // no write callback will come, so the cmd descriptor is written now.
            sendDelayedMessage("data descriptor written", 0);
        }
    } // end handleBleGattService

    /**
     * Each message carries only a "Key" string; handleMessage matches it by exact text, except the
     * low-power key, which is compared ignoring case.
     */
    private void sendDelayedMessage(String msgKey, long delayMillis) {
        Message msg = new Message();
        Bundle valueSend = new Bundle();
        valueSend.putString("Key", msgKey);
        msg.setData(valueSend);
        handler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * All per-session state is created anew before anything starts, so a new session begins with
     * empty buffers, counters and record list; the threads start only if the start command was
     * accepted.
     */
    private void startBleCollect() {
        Log.d(TAG, "startBleCollect: ");//调用了fileSaveThread和dataHandleThread的两个线程

        gainPerSecond = new int[60];
        gainArray = new int[60];

        recordIds = new ArrayList<>();
        receivedQueue = new ConcurrentLinkedQueue<>();
        pcgSamples = new int[2048];
        ecgSamples = new int[2048];
        pendingSampleCount = 0;
        frameIndex = 0;
        filteredBuffer = new SampleBuffer(6400);
        rawBuffer = new SampleBuffer(6400);
        recordBuffer = new SampleBuffer(15360);
        // Up to 8192 bytes of encoded frames can wait here for the file thread.
        recordFifo = new RingBuffer(8192);
        recordFifo.clear();

        dataHandleThread = new DataHandleRunnable();
        fileSaveThread = new FileSaveRunnable();

        coreInterface = WxCoreInterface.getInstance();
        coreInterface.filterInit();

        if (sendStartCmd()) {// no error occurs, start threads.
            dataHandleThread.startThread();// polls receivedQueue
            fileSaveThread.start();// writes the fifo to the record file
        }
    }

    /**
     * Returns false and shows an error dialog when the write is refused, so no worker thread
     * starts.
     */
    private boolean sendStartCmd() {
        Log.d(TAG, "sendStartCmd() called");
        commandCharacteristic.setValue(BleFwCommand.buildStartCmd());
        if (!bluetoothGatt.writeCharacteristic(commandCharacteristic)) {
            AppLogger.errorTag(TAG, "sendStartCmd: writeCharacteristic returns false.");
            showTitledErrorDialog(getString(R.string.disconnected), getString(R.string.cmd_start_failed));
            return false;
        }
        Log.d(TAG, "sendStartCmd: sent the start command.");
        return true;
    }

    /**
     * The save task receives the current path before start() replaces recordFilePath, and
     * gainPerSecond is cleared for the next minute of the new file.
     */
    private void switchToNewRecordFile() {
        Log.d(TAG, "switchToNewRecordFile() called");
        SaveRecordTask saveRecordTask = new SaveRecordTask(recordFilePath, false);
        saveRecordTask.execute();

        for (int i = 0; i < 60; ++i) {
            gainPerSecond[i] = 0;
        }

        fileSaveThread.stopAndFlush();// wait for all packets in the fifo to be flushed to the
        // old file, then start saving into a new file
        fileSaveThread = null;
        fileSaveThread = new FileSaveRunnable();
        fileSaveThread.start();
    }

    /**
     * Posts without delay; the size lets the UI take the same number of samples from both buffers.
     */
    private void sendUiUpdate(int updateSampleSize) {
        Message msg = new Message();
        Bundle valueSend = new Bundle();
        valueSend.putString("Key", "ble data to update UI");
        valueSend.putInt("Update_Size", updateSampleSize);
        msg.setData(valueSend);
        handler.sendMessage(msg);
    }

    /**
     * The heart rate is computed on the IO scheduler and shown on the main thread; the
     * subscription is not kept, so each call runs on its own.
     */
    private void updateHeartRate(final float[] signal, final int offset, final int signalLength) {
        Single.fromCallable(() -> HeartRateCalculator.calcHeartRate(signal, offset, signalLength))
                .compose(RxSchedulers.ioToMainSingle())
                .subscribe(hr -> tvHeartRate.setText(String.valueOf(hr)));
    }

    /**
     * Clears the flag first so a following disconnect does not post "connection lost", then stops
     * the timer, sends the stop command, drains the queue, flushes the file and closes GATT; only
     * non-trial sessions save a record, with auto-analysis.
     */
    private void stopCollect() {
        isCollecting = false;

        showProgressDialog(getString(R.string.Stopping));

        timer.pause();
        sendStopCmd();

        dataHandleThread.stopThread();
        fileSaveThread.stopAndFlush();
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }

        if (isTrial) {
            showTitledErrorDialog(getString(R.string.dataCollected), getString(R.string.dataCollectPassed));
        } else {
            // set the last one in gainArray
            System.arraycopy(gainPerSecond, 0, gainArray, 0, 60);
            gainArray[0] = gainArray[1]; // set the first gain to approximate the second
            // start a new thread to add some data into local database
            new SaveRecordTask(recordFilePath, true).execute();
        }
    }

    /**
     * Sends the stop command on the command characteristic; a refused write is only logged.
     */
    private void sendStopCmd() {
        Log.d(TAG, "sendStopCmd: ");
        commandCharacteristic.setValue(BleFwCommand.buildStopCmd());
        if (!bluetoothGatt.writeCharacteristic(commandCharacteristic)) {
            Log.d(TAG, "sendStopCmd: writeCharacteristic false, cannot send stopFlag command.");
        }
    }

    /**
     * Sent every 200 packets by the handle thread through the handler; a refused write is only
     * logged.
     */
    private void sendAlivePacket() {
        Log.d(TAG, "sendAlivePacket: ");
        commandCharacteristic.setValue(BleFwCommand.buildAliveCmd());
        if (!bluetoothGatt.writeCharacteristic(commandCharacteristic)) {
            Log.d(TAG, "sendAlivePacket: writeCharacteristic false, cannot send alive packet.");
        }
    }

    /**
     * Sends the current gain; called after the start is confirmed and after the gain dialog's OK,
     * and a refused write is only logged.
     */
    private void sendGain() {
        Log.d(TAG, "sendGain: ");
        commandCharacteristic.setValue(BleFwCommand.buildSetGainCmd(gain));
        if (!bluetoothGatt.writeCharacteristic(commandCharacteristic)) {
            Log.d(TAG, "sendGain: writeCharacteristic false, cannot send set_gain packet.");
        }
    }
}
