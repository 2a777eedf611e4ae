/*
 * Runs a two-position heart recording for the current user through a bound
 * ClassicCollectCHDService. initView loads the user and gain, then binds the service once
 * Bluetooth is on. The service reports progress as ChdCollectEvent codes, and handleEvent turns
 * these into UI updates and state changes. A run goes through startCollect and a 30-second
 * first-position countdown, then a save-and-analyze pass and a channel switch. A second 30-second
 * countdown ends in stopCollect, and the newest record then opens in ReplayActivity. The fields
 * collecting, stoppedByUser, collectPosition, recordFilePath and gainValues carry that sequence
 * between callbacks.
 */
package com.evremex.health.main.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ServiceUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.ZipUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.evremex.health.R;
import com.evremex.health.app.CurrentUserLookup;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.BleConstants;
import com.evremex.health.core.CollectPositionCHD;
import com.evremex.health.core.CollectStatus;
import com.evremex.health.core.DiagnoseResult;
import com.evremex.health.core.ExerciseState;
import com.evremex.health.core.LocalAnalysisResult;
import com.evremex.health.core.MeasureCache;
import com.evremex.health.core.WxCoreInterface;
import com.evremex.health.core.algorithm.LabResultDiagnoser;
import com.evremex.health.core.codec.SignalFrame;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.event.ChdCollectEvent;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.service.ClassicCollectCHDService;
import com.evremex.health.main.view.WaveformView;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.DateFormatter;
import com.evremex.health.util.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.Single;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CollectCHDActivity extends BaseActivity {
    private static final String TAG = "CollectCHDActivity";
    /**
     * Process-wide analysis engine; analyzeRecord points it at a file, runs it and reads the
     * results back, so calls on it must stay in that order.
     */
    private static final WxCoreInterface wxCore = WxCoreInterface.getInstance();
    @BindView(R.id.tv_collect_chd_status)
    TextView tvCollectChdStatus;
    @BindView(R.id.tv_toolbar)
    TextView tvToolbar;
    @BindView(R.id.tv_duration)
    TextView tvDuration;
    @BindView(R.id.waveform_collect_chd)
    WaveformView waveformCollectChd;
    @BindView(R.id.tv_collect_chd_hr)
    TextView tvCollectChdHr;
    @BindView(R.id.btn_collect_chd)
    Button btnCollectChd;

    private User user;
    /**
     * Current gain: seeded from MeasureCache, passed to the service on start, replaced when the
     * gain dialog is confirmed and sampled once per countdown tick into gainValues.
     */
    private volatile int gainValue;
    /**
     * Slider value shown in the gain dialog, committed to gainValue only on the positive button.
     */
    private int pendingGainValue;
    /**
     * Countdown for the running position; disposed by stopCollect, by event 10108 and before event
     * 10110 starts a new one.
     */
    private Disposable src;
    /**
     * Pending save-and-analyze chain; stopCollect starts a new save only when this is null or
     * finished.
     */
    private Disposable saveDisposable;
    private ClassicCollectCHDService.LocalBinder binder;
    private String recordFilePath;
    /**
     * One gain entry per countdown second for the current record, cleared at each start and
     * position switch and saved as the record's gain array.
     */
    private List<Integer> gainValues;
    private CollectStatus collectStatus;
    private String firmwareVersion;
    private String serialNumber;
    private int batteryPower;
    /**
     * Position tag written into the saved record; it also tells saveRecordAndAnalyze whether a
     * second position follows.
     */
    private String collectPosition = CollectPositionCHD.CHD_1.getValue();
    /**
     * Time of the last back press that was swallowed with a hint; see onBackPressed.
     */
    private long lastBackpressTime = System.currentTimeMillis();
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        //实现ServiceConnection接口
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service must return its LocalBinder here; every later binder call depends on
            // this assignment.
            binder = (ClassicCollectCHDService.LocalBinder) service;//实现绑定
            //显示进度条
            showProgressDialog(getString(R.string.product_binding));

            // The progress dialog stays up until event 10107 dismisses it.
            binder.checkBoundDevice();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

    };


    /**
     * True from event 10110 until stopCollect; it gates the gain dialog, the stop button, onPause,
     * back handling and the position switch.
     */
    private boolean collecting = false;
    /**
     * Set when the user presses stop, so the finished save opens replay instead of switching to
     * the second position.
     */
    private boolean stoppedByUser = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_collect_chd;
    }

    /**
     * 初始化数据
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        // Keeps the display on for the whole recording; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The user lookup runs on an IO thread and fills the user field as a side effect; the
        // result lambda runs on the main thread with only a found/not-found flag.
        Single.fromCallable(() -> (user = CurrentUserLookup.findCurrentUser()) != null)
                .compose(RxSchedulers.ioToMainSingle())
                .subscribe((result) -> {
            if (result) {
                setTitleText(getString(R.string.collect_hdc) + "-" + user.getUserName());

                // collectStatus may be null; analyzeRecord and saveRecord both handle that case.
                collectStatus = MeasureCache.getCollectStatus(user.getUserId());

                //计算增益
                gainValue = MeasureCache.thresholdFor(user.getUserId(), user.getAge(), user.getGender());
                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Request code 1 is matched in onActivityResult, which binds the service once the
                // user accepts.
                if (!bluetoothAdapter.isEnabled()) {
                    //蓝牙没有打开，请求用户打开蓝牙
                    Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(mIntent, 1);
                } else {
                    bindCollectService();
                }
            } else {
                showUserAddDialog();
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void handleEvent(ChdCollectEvent event) {
        Log.d(TAG, "handleEvent() called with: event = [" + event.getCode() + "]");
        switch (event.getCode()) {
            // Code 10125 carries a SignalFrame that is appended to the waveform view; any other
            // data type under this code fails the cast.
            case 10125: {
                final SignalFrame signalFrame = (SignalFrame) event.getData();
                waveformCollectChd.appendSamples(signalFrame, 256);
                break;
            }
            case 10126: {
                // The data must be an Integer; unboxing a null here throws.
                final int hr = (int) event.getData();
                tvCollectChdHr.setText(String.valueOf(hr));
                break;
            }
            case 10105: {
                showTitledErrorDialog(getString(R.string.hint), getString(2131820820));
                break;
            }
            case 10106:
            case 10109: {
                showTitledErrorDialog(getString(R.string.hint), getString(2131820591));
                break;
            }
            // Starts the first position; startCollect does nothing if a collection is already
            // running.
            case 10104: {
                tvCollectChdStatus.setText(R.string.collect_procedure);
                collectPosition = CollectPositionCHD.CHD_1.getValue();
                startCollect();
                break;
            }
            case 10110: {
                collecting = true;
                // Disposing an earlier countdown first keeps a leftover timer from also completing
                // and starting another save.
                if (src != null) {
                    src.dispose();
                    src = null;
                }
                // Ticks every second from 0 and stops after 30 seconds; completion saves the first
                // position. Tick index 0 shows 30 seconds left, index 12 shows 18.
                src = Observable.interval(0L, 1L, TimeUnit.SECONDS)
                        .takeUntil(Observable.timer(30L, TimeUnit.SECONDS))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(() -> finishFirstPositionCollect())
                        .subscribe((index) -> {
                            gainValues.add(gainValue);
                            tvDuration.setText(String.format(getString(R.string.collect_duration), getString(R.string.first_position), 30L - index));
                        });
                break;
            }
            // Disposing stops the countdown without firing its completion, so this path neither
            // saves nor switches positions.
            case 10108: {
                tvCollectChdStatus.setText(R.string.collect_completed);
                if (src != null && !src.isDisposed()) {
                    src.dispose();
                    src = null;
                }
                break;
            }
            // Routes through stopCollect, which saves only if a collection is running.
            case 10127: {
                stopCollect();
                break;
            }
            // Ends the binding phase started in onServiceConnected and lets the user press the
            // collect button.
            case 10107: {
                dismissProgressDialog();
                tvCollectChdStatus.setText(R.string.collect_ready_hint);
                btnCollectChd.setEnabled(true);
                break;
            }
            // Second position: marks the record as CHD_2 and runs another 30-second countdown
            // whose completion calls stopCollect, which saves and then opens replay.
            case 10130: {
                collectPosition = CollectPositionCHD.CHD_2.getValue();
                src = Observable.interval(0L, 1L, TimeUnit.SECONDS)
                        .takeUntil(Observable.timer(30L, TimeUnit.SECONDS))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(() -> stopCollect())
                        .subscribe((index) -> {
                            gainValues.add(gainValue);
                            tvDuration.setText(String.format(getString(R.string.collect_duration), getString(R.string.second_position), 30L - index));
                        });
                break;
            }
            case 10118:
                // 返回的为字符串
                firmwareVersion = (String) event.getData();
                // Firmware version and serial number are kept in fields for saveRecord and also
                // persisted to DevicePrefs.
                DevicePrefs.getInstance().setFirmwareVersion(firmwareVersion);
                break;

            case 10119:
                serialNumber = (String) event.getData();
                DevicePrefs.getInstance().setFirmwareSerialNumber(serialNumber);
                break;

            case 10120:
                // Battery level is held only in memory and written into the next saved record.
                batteryPower = (int) event.getData();
                break;

            default:
                break;
        }
    }


    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @OnClick({2131296389, R.id.btn_collect_chd})
    public void onClick(View view) {
        // Both bound ids arrive here; the first opens the gain dialog and the collect button stops
        // the run, each only while collecting.
        switch (view.getId()) {
            case 2131296389: {
                if (collecting) {
                    showGainDialog();
                }
                break;
            }
            case R.id.btn_collect_chd: {
                if (collecting) {
                    stopCollect();
                    // Set after stopCollect returns; the save result is delivered later on the
                    // main thread, so it still sees this flag.
                    stoppedByUser = true;
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onPause() {

        Log.d(TAG, "onPause: ");
        super.onPause();

        // Leaving the screen mid-recording stops and saves what was captured so far.
        if (collecting) {
            stopCollect();
        }
    }

    @Override
    public void onBackPressed() {
        // While collecting, a back press is swallowed with a hint unless it comes within 1000 ms
        // of the stored time. Example: a swallowed press at t=5000 ms stores 5000; a press at 5600
        // ms gives 600 < 1000 and leaves the screen. When not collecting, back is never blocked.
        if (collecting && (System.currentTimeMillis() - lastBackpressTime >= 1000)) {
            lastBackpressTime = System.currentTimeMillis();
            ToastUtils.showLong(getString(R.string.collect_back_pressed_hint));
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume() called");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (ServiceUtils.isServiceRunning(ClassicCollectCHDService.class))
            ServiceUtils.unbindService(serviceConnection);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or a declined request only shows the Bluetooth-required toast and
        // leaves the service unbound.
        if (requestCode == 1 && Activity.RESULT_OK == resultCode) {
            //点击确定按钮
            bindCollectService();
        } else {
            ToastUtils.showLong(R.string.require_bluetooth);
        }
    }

    private void bindCollectService() {
        //绑定服务
        ServiceUtils.bindService(ClassicCollectCHDService.class, serviceConnection, BIND_AUTO_CREATE);
    }

    private void showGainDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.adjust_gain));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView tvValue = new TextView(this);
        tvValue.setText(String.valueOf(gainValue));
        tvValue.setPadding(10, 10, 10, 10);
        tvValue.setGravity(Gravity.CENTER_HORIZONTAL);
        final SeekBar gainSeekBar = new SeekBar(this);
        // The slider spans 0 to 250; a move to 0 snaps back to the last pending value, so 0 cannot
        // be chosen from the slider.
        gainSeekBar.setMax(250);
        gainSeekBar.setProgress(gainValue);
        pendingGainValue = gainValue;
        gainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Calling setProgress here re-enters this listener with the old value, which then
                // takes the else branch when that value is at least 1.
                if (progress < 1)
                    seekBar.setProgress(pendingGainValue);
                else
                    pendingGainValue = progress;
                tvValue.setText(String.valueOf(pendingGainValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        layout.addView(gainSeekBar);


        layout.addView(tvValue);
        builder.setView(layout);

        // Confirming applies the gain to the running service at once; later countdown ticks record
        // the new value.
        builder.setPositiveButton(R.string.acknowledge, (dialog, which) -> {
            gainValue = pendingGainValue;
            binder.setGain(gainValue);
            dialog.cancel();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.cancel();
        });
        builder.show();
    }

    private void analyzeRecord(Record currentRecord) {
        // The engine is loaded with the trimmed file path and analyzed before any of its arrays or
        // strings are read.
        wxCore.setDataFile(currentRecord.getRecordPath().trim(), false);
        wxCore.analyzeEx();

        final int[] rrArray = wxCore.getRRArray();
        final int[] ecgValidArray = wxCore.getEcgValidArray();


        final LocalAnalysisResult analysisResult = new LocalAnalysisResult();
        analysisResult.setAlgorithmVersion(wxCore.getCoreAlgorithmVersion());
        analysisResult.setMeanHeartRate(wxCore.getMeanHeartRate());
        analysisResult.setRrArray(Arrays.toString(rrArray));
        analysisResult.setEcgValidArray(Arrays.toString(ecgValidArray));

        // A trailing semicolon is removed, so "a;b;" becomes "a;b"; a value without one leaves
        // arRange unset.
        String arRange = wxCore.getStrArRange().trim();
        if (!StringUtils.isEmpty(arRange) && arRange.endsWith(";")) {
            analysisResult.setArRange(arRange.substring(0, arRange.length() - 1));
        }

        // Counts beats flagged 1 in the validity array; this total is the record's total period
        // and the ratio's denominator.
        int validRRCount = 0;
        for (int i = 0; i < ecgValidArray.length; i++) {
            if (ecgValidArray[i] == 1) {
                validRRCount++;
            }
        }

        int abnormalRRCount = 0;
        // Needs at least three intervals; for each adjacent pair with both flagged valid, a jump
        // over 120 counts as abnormal. Example: rr 800, 950, 820 all valid gives jumps 150 and
        // 130, so 2 abnormal of 3 valid. ecgValidArray must be at least as long as rrArray.
        if (rrArray.length > 2) {
            for (int i = 1; i < rrArray.length; i++) {
                if (ecgValidArray[i] == 1 && ecgValidArray[i - 1] == 1) {
                    if (Math.abs(rrArray[i] - rrArray[i - 1]) > 120) ++abnormalRRCount;
                }
            }
        }
        final DiagnoseResult hrDiagnose = LabResultDiagnoser.diagnoseUricAcid(analysisResult.getMeanHeartRate());
        analysisResult.setDiagnoseHR(hrDiagnose.getDiagnose());
        analysisResult.setNumArrhythmia(abnormalRRCount);
        analysisResult.setTotalPeriod(validRRCount);

        DiagnoseResult rrDiagnose;
        // Rhythm is unknown with ratio 0 when the heart-rate diagnosis is unknown or fewer than
        // two valid beats exist; this also avoids dividing by zero.
        if (analysisResult.getDiagnoseHR() == DiagnoseResult.UNKNOWN.getDiagnose() || validRRCount < 2) { // 心率分析结果未知，心律也为未知
            rrDiagnose = DiagnoseResult.UNKNOWN;
            analysisResult.setArrhythmiaRatio(0.0f);
        } else {
            analysisResult.setArrhythmiaRatio(abnormalRRCount * 1.0f / validRRCount);
            // With the example above, 2 / 3 = 0.67 > 0.1, yet the result is ABNORMAL only when the
            // body status is AFTER_REST; otherwise a high ratio still counts as NORMAL.
            if (analysisResult.getArrhythmiaRatio() > 0.1f) {
                if (collectStatus != null && collectStatus.getBodyStatus() == ExerciseState.AFTER_REST.getCode()) {
                    rrDiagnose = DiagnoseResult.ABNORMAL;
                } else {
                    rrDiagnose = DiagnoseResult.NORMAL;
                }
            } else {
                rrDiagnose = DiagnoseResult.NORMAL;
            }

        }

        analysisResult.setDiagnoseRR(rrDiagnose.getDiagnose());
        // Blood pressure is unknown without a status or when either reading is exactly 0;
        // otherwise it is judged with the user's age.
        final DiagnoseResult bpDiagnose = (collectStatus == null || collectStatus.getBpHigh() == 0.0f ||
                collectStatus.getBpLow() == 0.0f) ? DiagnoseResult.UNKNOWN : LabResultDiagnoser.diagnoseBloodPressure(user.getAge(),
                collectStatus.getBpHigh(), collectStatus.getBpLow());
        analysisResult.setDiagnoseBP(bpDiagnose.getDiagnose());
        // The three glucose-related diagnoses are set only when a status exists; otherwise they
        // keep LocalAnalysisResult's defaults.
        if (collectStatus != null) {
            final DiagnoseResult diagnoseBSPre = LabResultDiagnoser.diagnoseFastingGlucose(collectStatus.getGlucosePreMeal());
            analysisResult.setDiagnoseBSPre(diagnoseBSPre.getDiagnose());

            final DiagnoseResult diagnoseBSPost = LabResultDiagnoser.diagnosePostprandialGlucose(collectStatus.getGlucosePostMeal());
            analysisResult.setDiagnoseBSPost(diagnoseBSPost.getDiagnose());

            final DiagnoseResult diagnoseHemoglobin = LabResultDiagnoser.diagnoseRatio(collectStatus.getGlucoseGlycosylatedHemoglobin());
            analysisResult.setDiagnoseHemoglobin(diagnoseHemoglobin.getDiagnose());
        }
        // The whole result is stored on the record in its string form and saved; this runs on an
        // IO thread inside saveRecordAndAnalyze.
        currentRecord.setAnalysisResult(analysisResult.toString());

        currentRecord.save();
    }

    private void jumpToReplayPage() {
        Log.d("CollectCHDActivity", "jumpToReplayPage() called");
        Single.fromCallable(() -> {
            // Picks the user's single newest record by collect_time, skipping rows with a null
            // record_id or the literal id "fake".
            final List<Record> recordList = Select.from(Record.class)
                    .where(Condition.prop("record_id").isNotNull(),
                            Condition.prop("record_id").notEq("fake"),
                            Condition.prop("user_id").isNotNull(),
                            Condition.prop("user_id").eq(user.getUserId()))
                    .orderBy("collect_time DESC")
                    .limit("1").list();
            return (recordList != null && recordList.size() > 0) ? recordList.get(0).getRecordId() : "";
        }).compose(RxSchedulers.ioToMainSingle()).subscribe((recordId) -> {
            if (!StringUtils.isEmpty(recordId)) {
                final Intent intent = new Intent();
                intent.putExtra("record_id", recordId);
                intent.setClass(CollectCHDActivity.this, ReplayActivity.class);
                startActivity(intent);
            }
            // The screen closes whether or not replay opened; an error is only logged and leaves
            // the activity open.
            finish();
        }, throwable -> AppLogger.errorTag(TAG, Log.getStackTraceString(throwable)));
    }

    private Record saveRecord() {
        Log.d(TAG, "saveRecord() called with: recordFileName = [" + recordFilePath + "]");

        Record newRecord = new Record();
        String recordId;
        // The record id is built only when the path has an underscore before its last dot.
        // Example: for ".../u7_123456.txt" the part "123456" becomes "rcd" + the first 10
        // device-id characters + "123456". A device id shorter than 10 characters throws, which
        // reaches the error handler in saveRecordAndAnalyze.
        int underscoreIndex = recordFilePath.lastIndexOf("_");
        int dotIndex = recordFilePath.lastIndexOf(".");
        if (underscoreIndex != -1 && dotIndex != -1 && underscoreIndex < dotIndex) {
            recordId = "rcd" + DevicePrefs.getInstance().getDeviceId().substring(0, 10) + recordFilePath.substring(underscoreIndex + 1, dotIndex);
            newRecord.setRecordId(recordId);
            newRecord.save();
        }

        // Paths built by startCollect and switchToSecondPosition end in .txt, so the zip sits
        // beside the text file; a failed zip is only logged and the record still saves.
        final String zippedRecordPath = recordFilePath.replace(".txt", ".zip");
        zipRecordFile(recordFilePath, zippedRecordPath);

        newRecord.setRecordPath(recordFilePath);
        newRecord.setZippedRecordPath(zippedRecordPath);
        final long fileLength = FileUtils.getFileLength(recordFilePath);
        // One sync flag per 65536-byte block, rounded up. Example: 150000 bytes gives 2 full
        // blocks plus a remainder, so 3 blocks and a mask of "000".
        final int totalBlockNum = (int) fileLength / 65536 + (fileLength % 65536L == 0 ? 0 : 1);

        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < totalBlockNum; i++) {
            stringBuffer.append('0');
        }
        newRecord.setSyncMask(stringBuffer.toString());
        newRecord.setUserId(user.getUserId());

        // Status is stored as Gson JSON, or as an empty string when no status was loaded.
        String bodyStatusJsonStr = "";
        if (collectStatus != null) {
            Gson gson = new Gson();
            try {
                bodyStatusJsonStr = gson.toJson(collectStatus);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                Log.e(TAG, "JsonSyntaxException happens." + e.toString());
            }
        }

        newRecord.setBodyStatus(bodyStatusJsonStr);
        newRecord.setCollectPosition(collectPosition);
        // Stores the per-second gains for this position, e.g. "[60, 60, 75]" after a gain change
        // mid-recording.
        newRecord.setGainArray(Arrays.toString(gainValues.toArray()));
        newRecord.setEcgFiltered(false);
        newRecord.setBatteryPower(batteryPower);
        newRecord.setFwVersion(firmwareVersion);
        newRecord.setSerialNumber(serialNumber);
        newRecord.setPcg8kOnly(false);
        newRecord.save();
        final int recordNumber = user.getRecordNumber();
        user.setRecordNumber(recordNumber + 1);
        user.save();
        BleConstants.enabled = true;
        return newRecord;
    }

    private void finishFirstPositionCollect() {
        Log.d(TAG, "finishFirstPositionCollect() called");

        // Only data reception stops here; collecting stays true so the later position switch can
        // run.
        showProgressDialog("正在保存第一点采集数据。");
        binder.stopReceiveData();
        saveRecordAndAnalyze();
    }

    private void saveRecordAndAnalyze() {
        Log.d(TAG, "saveXiaoyiRecord() called");

        final long dataLength = FileUtils.getLength(recordFilePath);
        // Files under 3000 bytes are neither saved nor analyzed; the button is re-enabled and no
        // position switch or replay follows.
        if (dataLength < 3000) {
            dismissProgressDialog();
            btnCollectChd.setEnabled(true);
            return;
        }
        // saveRecord and then analyzeRecord run on IO threads, and the outcome is handled on the
        // main thread; the disposable lets stopCollect tell whether a save is still running.
        saveDisposable = Single.fromCallable(() -> saveRecord())
                .compose(RxSchedulers.ioToMainSingle())
                .doOnSubscribe((disposable) -> showProgressDialog("正在保存当前记录..."))
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap((record) -> Single.fromCallable(() -> {
                    analyzeRecord(record);
                    return record;
                }))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((disposable) -> showProgressDialog("正在分析当前记录..."))
                .subscribe((record) -> {
                    dismissProgressDialog();
                    // After the first position the flow switches channels unless the user stopped;
                    // after the second position or a user stop it opens replay.
                    if(!stoppedByUser && !collectPosition.equalsIgnoreCase(CollectPositionCHD.CHD_2.getValue()))
                    {
                        if(collectPosition.equalsIgnoreCase(CollectPositionCHD.CHD_1.getValue()))
                        {
                            switchToSecondPosition();
                        }
                    }
                    else
                    {
                        jumpToReplayPage();
                    }
                }, (throwable) -> {
                    AppLogger.errorTag(TAG, Log.getStackTraceString(throwable));
                    dismissProgressDialog();
                    btnCollectChd.setEnabled(true);
                });
    }

    private void switchToSecondPosition() {
        Log.d(TAG, "switchToSecondPosition() called");

        // Does nothing once collecting is false, e.g. when stopCollect ran during the first save.
        if (collecting) {
            gainValues.clear();
            // A new timestamped path gives the second position its own record file, which is
            // passed to the service.
            recordFilePath = user.getDataFolder() + user.getUserId() + "_" + DateFormatter.formatForFileName(new Date()) + ".txt";
            binder.switchChdChannel(recordFilePath);
        }
    }

    private void startCollect() {
        if (collecting) return;

        waveformCollectChd.reset();
        if (gainValues != null) {
            gainValues.clear();
        } else {
            gainValues = new ArrayList<>();
        }

        // The path is the user's data folder plus userId_timestamp.txt; saveRecord later derives
        // the record id from the part after the last underscore.
        recordFilePath = user.getDataFolder() + user.getUserId() + "_" + DateFormatter.formatForFileName(new Date()) + ".txt";
        binder.startCollect(gainValue, recordFilePath);
    }

    private void stopCollect() {
        // Only a running collection is stopped; a repeated call returns early because collecting
        // is cleared below.
        if (!collecting) return;
        showProgressDialog(getString(R.string.saving_data));

        // The button is re-enabled only by event 10107 or by the short-data and error paths of
        // saveRecordAndAnalyze.
        btnCollectChd.setEnabled(false);

        if (binder != null) {
            binder.stopCollect();
        }

        if (src != null && !src.isDisposed()) {
            src.dispose();
            src = null;
        }

        collecting = false;
        // A save already in flight, e.g. from the first position's completion, is not started a
        // second time.
        if (saveDisposable == null || saveDisposable.isDisposed()) {
            saveRecordAndAnalyze();
        }
    }

    /**
     * Zips one file to another path; a failure reported by ZipUtils or an IOException is only
     * logged.
     */
    private void zipRecordFile(final String recordFilePath, final String zipRecordFilePath) {
        try {
            if (ZipUtils.zipFile(recordFilePath, zipRecordFilePath)) {
                Log.d(TAG, "run: zip success for " + recordFilePath + " -> " + zipRecordFilePath);
            } else {
                AppLogger.errorTag(TAG, "zip failed for: " + recordFilePath);
            }
        } catch (IOException e) {
            AppLogger.errorTag(TAG, "zip failed for: " + recordFilePath);
            AppLogger.errorTag(TAG, Log.getStackTraceString(e));
        }
    }

}
