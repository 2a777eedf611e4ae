/*
 * Replays one stored recording, looked up by the "record_id" intent extra, and shows its
 * heart-sound and ECG waveforms, a diagnosis summary and a list of results. The recording file is
 * read as 32-byte text frames, and a window of winSize frames starting at startFrame is decoded
 * and handed through uiHandler to the two wave views; seek bar, zoom clicks and playback progress
 * all move that shared window and redraw it. Results come from the stored feedback, falling back
 * to the record's local analysis JSON, and a local broadcast rebuilds them after a background
 * re-analysis. A matching .wav file is polled for every 10 seconds or fetched from the server, and
 * playback is driven by posting seek, play and pause events on EventBus.
 */
package com.evremex.health.main.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.evremex.health.R;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.core.CollectResult;
import com.evremex.health.core.CollectStatus;
import com.evremex.health.core.DiagnoseCategory;
import com.evremex.health.core.DiagnoseResult;
import com.evremex.health.core.LocalAnalysisResult;
import com.evremex.health.core.Range;
import com.evremex.health.core.ReportType;
import com.evremex.health.core.SyncStatus;
import com.evremex.health.core.WxCoreInterface;
import com.evremex.health.core.player.AudioPlayerHolder;
import com.evremex.health.data.bean.Feedback;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.event.PauseEvent;
import com.evremex.health.event.PlayEvent;
import com.evremex.health.event.PlayProgressEvent;
import com.evremex.health.event.SeekEvent;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.adapter.ResultAdapter;
import com.evremex.health.main.service.AutoAnalyzeService;
import com.evremex.health.main.view.WaveLineView;
import com.evremex.health.server.ErrorCode;
import com.evremex.health.server.HttpResponse;
import com.evremex.health.server.RetrofitClient;
import com.evremex.health.server.api.OssService;
import com.evremex.health.server.api.RecordService;
import com.evremex.health.server.entity.PcgPlayFilePathResponse;
import com.evremex.health.server.handler.ServerPushHandler;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.FrameEncoder;
import com.evremex.health.util.RxSchedulers;
import com.evremex.health.util.ToastHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.evremex.health.core.DiagnoseCategory.BLOOD_PRESSURE;
import static com.evremex.health.core.DiagnoseCategory.BLOOD_SUGAR_POST;
import static com.evremex.health.core.DiagnoseCategory.BLOOD_SUGAR_PRE;
import static com.evremex.health.core.DiagnoseCategory.GLYCOSYLATED_HEMOGLOBIN;
import static com.evremex.health.core.DiagnoseCategory.HEART_RATE;
import static com.evremex.health.core.DiagnoseCategory.HEART_RHYTHM;
import static com.evremex.health.core.DiagnoseCategory.PCG1;
import static com.evremex.health.core.DiagnoseResult.ABNORMAL;
import static com.evremex.health.core.DiagnoseResult.HIGH;
import static com.evremex.health.core.DiagnoseResult.INEFFECTIVENESS;
import static com.evremex.health.core.DiagnoseResult.LOW;
import static com.evremex.health.core.DiagnoseResult.NORMAL;
import static com.evremex.health.core.DiagnoseResult.UNKNOWN;
import static com.evremex.health.core.NotificationStatus.NOTIFICATION_READ;

/**
 * Positions are counted in frames: the time labels divide frames by 1000 to get seconds, and
 * startPcgSound uses winSize directly as milliseconds, so both treat 1000 frames as one second.
 */
public class ReplayActivity extends BaseActivity {

    private static final String TAG = "ReplayActivity";

    @BindView(R.id.text_sampling_rate)
    TextView tvWaveLineSize;
    @BindView(R.id.text_time_range)
    TextView tvTimeRange;
    @BindView(R.id.text_time_total)
    TextView tvTimeTotal;

    @BindView(R.id.seekbar_collect_result)
    SeekBar seekbarCollectResult;

    @BindView(R.id.view_wave_pcg)
    WaveLineView viewWaveLinePCG;
    @BindView(R.id.view_wave_ecg)
    WaveLineView viewWaveLineECG;

    @BindView(R.id.btnPlayPcg)
    ImageView btnPlayPcg;

    @BindView(R.id.text_hr)
    TextView tvHr;
    @BindView(R.id.text_feedback)
    TextView tvFeedback;
    @BindView(R.id.text_collect_time)
    TextView tvCollectTime;

    @BindView(R.id.rv_collect_result)
    RecyclerView rvCollectResult;

    private Handler uiHandler;

    /**
     * Holds only the delayed play and pause posts from startPcgSound, so clearing it never touches
     * uiHandler messages.
     */
    private final Handler playbackHandler = new Handler();

    private AudioPlayerHolder audioPlayer;
    private String recordId;
    private String userId;
    private String replayFileName;
    private String wavFilePath;

    private Record record;

    private CollectStatus collectStatus;

    private String arRange;
    private LocalAnalysisResult analysisResult;
    private Feedback feedback;
    private BroadcastReceiver broadcastReceiver;
    private User user;

    private ResultAdapter resultAdapter;

    /**
     * Window width in frames, 6400 until loadRecordData restores the record's last value; the zoom
     * clicks keep it between 2048 and totalFrames.
     */
    private volatile int winSize = 6400;
    /**
     * First frame of the visible window, restored from the record and persisted again by
     * updatePlayback.
     */
    private int startFrame = 0;
    /**
     * Recording length in frames, set only inside LoadDataTask.run as file length divided by 32;
     * it stays 0 if the recording file does not exist.
     */
    private int totalFrames = 0;

    /**
     * Suspect segments in absolute frame numbers from parseArRange; LoadDataTask shifts a copy of
     * them to window-relative positions on each redraw.
     */
    private List<Range> drawRanges = new ArrayList<>();
    /**
     * Backing list handed to ResultAdapter by reference, so clearing, appending and notifying the
     * adapter is enough to refresh the RecyclerView.
     */
    private List<CollectResult> collectResults = new ArrayList<>();

    private io.reactivex.disposables.Disposable audioCheckSubscription;
    /**
     * Set to true once a .wav file has been written or found and loaded into audioPlayer; until
     * then the play button only tries to fetch the file.
     */
    private volatile boolean audioReady = false;

    /**
     * Plays exactly the visible window: it seeks the player to startFrame, starts it 100 ms later
     * and pauses it winSize + 100 ms later, resetting the button to its idle icon.
     */
    private void startPcgSound() {
        EventBus.getDefault().post(new SeekEvent(startFrame));

        // Drops the play and pause still pending from an earlier press, so an old pause cannot cut
        // a new playback short.
        playbackHandler.removeCallbacksAndMessages(null);
        playbackHandler.postDelayed(() -> EventBus.getDefault().post(new PlayEvent()), 100);

        Log.d(TAG, "startPlaySound: currentWaveForWinSize = " + winSize);
        // With winSize 6400 the pause fires 6500 ms after the call, which is 6400 ms after the
        // play post.
        playbackHandler.postDelayed(() -> {
            EventBus.getDefault().post(new PauseEvent());

            btnPlayPcg.setTag("play");
            btnPlayPcg.setImageDrawable(ContextCompat.getDrawable(ReplayActivity.this, R.drawable.icon_volume_off));
        }, winSize + 100);
    }

    private void stopPcgSound() {
        EventBus.getDefault().post(new PauseEvent());
    }

    /**
     * Streams the HTTP body in 4 KB chunks into a .wav file next to the recording, returning false
     * on any I/O error; the caller deletes the partial file in that case.
     */
    private boolean saveAudioFile(ResponseBody body) {
        try {
            // The .wav path is the recording path with ".txt" replaced, so "/data/rec.txt" becomes
            // "/data/rec.wav"; wavFilePath is also read by the caller after this returns.
            wavFilePath = replayFileName.replace(".txt", ".wav");
            File wavFile = new File(wavFilePath);

            InputStream is = null;

            byte[] buf = new byte[4096];
            int len;
            OutputStream os = null;
            // OkHttp reports -1 when the length is unknown; the value is only used in the progress
            // log.
            long filesize = body.contentLength();
            long read = 0;

            try {
                is = body.byteStream();
                os = new FileOutputStream(wavFile);

                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                    read += len;
                    Log.d(TAG, "file download: " + read + " of " + filesize);
                }

                os.flush();

                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (is != null) {
                    is.close();
                }

                if (os != null) {
                    os.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Appends a blood-pressure row only when the body status parsed, the analysis result exists,
     * its BP diagnosis is not the invalid code, and both readings are positive.
     */
    private void addBloodPressureResult() {
        if (null == collectStatus) {
            return;
        }

        if (null == analysisResult
                || analysisResult.getDiagnoseBP() == INEFFECTIVENESS.getDiagnose()) {
            return;
        }

        // Readings 120 and 80 produce the text "120/80".
        if (collectStatus.getBpHigh() > 0 && collectStatus.getBpLow() > 0) {
            CollectResult result = new CollectResult(BLOOD_PRESSURE,
                    collectStatus.getBpHigh() + "/" + collectStatus.getBpLow(),
                    DiagnoseResult.Companion.find(analysisResult.getDiagnoseBP()));

            collectResults.add(result);
        }
    }

    /**
     * Appends a glycosylated-hemoglobin row under the same guards as blood pressure, showing the
     * stored fraction as a percentage.
     */
    private void addHemoglobinResult() {
        if (null == collectStatus) {
            return;
        }

        if (null == analysisResult
                || analysisResult.getDiagnoseHemoglobin() == INEFFECTIVENESS.getDiagnose()) {
            return;
        }

        if (collectStatus.getGlucoseGlycosylatedHemoglobin() > 0) {
            // The pattern ".00" keeps two decimals and no forced leading zero: 0.065 becomes
            // "6.50%", while 0.005 becomes ".50%".
            DecimalFormat df = new DecimalFormat(".00");
            String text = df.format(collectStatus.getGlucoseGlycosylatedHemoglobin() * 100) + "%";

            CollectResult result = new CollectResult(GLYCOSYLATED_HEMOGLOBIN, text,
                    DiagnoseResult.Companion.find(analysisResult.getDiagnoseHemoglobin()));

            collectResults.add(result);
        }
    }

    /**
     * Appends the post-meal glucose row with the raw value as text, guarded like the other
     * body-status rows.
     */
    private void addPostMealSugarResult() {
        if (null == collectStatus) {
            return;
        }

        if (null == analysisResult
                || analysisResult.getDiagnoseBSPost() == INEFFECTIVENESS.getDiagnose()) {
            return;
        }

        if (collectStatus.getGlucosePostMeal() > 0) {
            String text = String.valueOf(collectStatus.getGlucosePostMeal());

            CollectResult result = new CollectResult(BLOOD_SUGAR_POST, text,
                    DiagnoseResult.Companion.find(analysisResult.getDiagnoseBSPost()));

            collectResults.add(result);
        }
    }

    /**
     * Same as the post-meal row, using the pre-meal reading and the pre-meal diagnosis code.
     */
    private void addPreMealSugarResult() {
        if (null == collectStatus) {
            return;
        }

        if (null == analysisResult
                || analysisResult.getDiagnoseBSPre() == INEFFECTIVENESS.getDiagnose()) {
            return;
        }

        if (collectStatus.getGlucosePreMeal() > 0) {
            String text = String.valueOf(collectStatus.getGlucosePreMeal());

            CollectResult result = new CollectResult(BLOOD_SUGAR_PRE, text,
                    DiagnoseResult.Companion.find(analysisResult.getDiagnoseBSPre()));

            collectResults.add(result);
        }
    }

    /**
     * Always appends exactly one heart-rate row: feedback wins when present, otherwise the
     * analysis result when its HR diagnosis is known, otherwise invalid-data text with UNKNOWN.
     */
    private void addHeartRateResult() {
        String heartRateText = getString(R.string.msg_data_invalid);
        DiagnoseResult diagnoseResult = UNKNOWN;

        if (null != feedback) {
            if (!feedback.isEcgValid()) {
                diagnoseResult = INEFFECTIVENESS;
                heartRateText = getString(R.string.msg_data_invalid);
            } else {
                diagnoseResult = DiagnoseResult.Companion.find(feedback.getDiagnoseHR());

                heartRateText = feedback.getHeartRate() + " " + getString(R.string.heart_rate_unit);
            }
        } else if (null != analysisResult
                && analysisResult.getDiagnoseHR() != UNKNOWN.getDiagnose()) {
            diagnoseResult = DiagnoseResult.Companion.find(analysisResult.getDiagnoseHR());

            // The mean heart rate is truncated, so 72.9 is shown as "72" followed by the unit.
            heartRateText = ((int) analysisResult.getMeanHeartRate())
                    + " " + getString(R.string.heart_rate_unit);
        }

        CollectResult result = new CollectResult(HEART_RATE, heartRateText, diagnoseResult);

        collectResults.add(result);
    }

    /**
     * Always appends one rhythm row with the same precedence as heart rate; the text is arrhythmic
     * periods over analysed periods, such as "3/40".
     */
    private void addHeartRhythmResult() {
        String heartRhythmText = getString(R.string.msg_data_invalid);
        DiagnoseResult diagnoseResult = UNKNOWN;

        if (null != feedback) {
            if (!feedback.isEcgValid()) {
                diagnoseResult = INEFFECTIVENESS;
                heartRhythmText = getString(R.string.msg_data_invalid);
            } else {
                heartRhythmText = feedback.getNumArrhythmia()
                        + "/" + feedback.getTotalPeriodsAnalyzed();

                diagnoseResult = DiagnoseResult.Companion.find(feedback.getDiagnoseRR());
            }
        } else if (null != analysisResult
                && analysisResult.getDiagnoseRR() != UNKNOWN.getDiagnose()) {
            heartRhythmText = analysisResult.getNumArrhythmia() + "/" + analysisResult.getTotalPeriod();
            diagnoseResult = DiagnoseResult.Companion.find(analysisResult.getDiagnoseRR());
        }

        CollectResult result = new CollectResult(HEART_RHYTHM, heartRhythmText, diagnoseResult);

        collectResults.add(result);
    }

    /**
     * Always appends a first-heart-sound row whose value text is the invalid-data string; only the
     * diagnosis varies, and any feedback record wins over the analysis result even when its code
     * is unknown.
     */
    private void addPcg1Result() {
        DiagnoseResult diagnoseResult = UNKNOWN;

        if (null != feedback) {
            diagnoseResult = DiagnoseResult.Companion.find(feedback.getDiagnoseS1());
        } else if (null != analysisResult) {
            diagnoseResult = DiagnoseResult.Companion.find(analysisResult.getDiagnoseSound1());
        }

        CollectResult result = new CollectResult(PCG1, getString(R.string.msg_data_invalid), diagnoseResult);

        collectResults.add(result);
    }

    /**
     * Same as addPcg1Result, reading the second-sound diagnosis codes.
     */
    private void addPcg2Result() {
        DiagnoseResult diagnoseResult = UNKNOWN;

        if (null != feedback) {
            diagnoseResult = DiagnoseResult.Companion.find(feedback.getDiagnoseS2());
        } else if (null != analysisResult) {
            diagnoseResult = DiagnoseResult.Companion.find(analysisResult.getDiagnoseSound2());
        }

        CollectResult result = new CollectResult(DiagnoseCategory.PCG2, getString(R.string.msg_data_invalid), diagnoseResult);

        collectResults.add(result);
    }

    /**
     * Adds vertical space above every row except the first, so gaps appear only between rows.
     */
    private static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildAdapterPosition(view) != 0) {
                outRect.top = spacing;
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_replay;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        initBroadcastReceiver();

        Intent intent = getIntent();
        recordId = intent.getStringExtra("record_id");

        loadRecordData();

        // The label shows whole thousands of frames, so a window of 6400 displays as 6.
        String waveLineSizeText = String.format(getString(R.string.msg_sampling_rate), winSize / 1000);
        tvWaveLineSize.setText(waveLineSizeText);

        Log.d(TAG, "initView: user = " + user);
        // When no user row matches the record, the name falls back to the current user stored in
        // preferences.
        String userName = null == user
                ? CurrentUserPrefs.getInstance().getCurrentUserName()
                : user.getUserName();
        setTitleText(userName.trim());

        if (null != record) {
            long recordTime = record.getCollectTime();

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
            // "a" puts the AM/PM marker before the 1–12 hour.
            SimpleDateFormat timeFormat = new SimpleDateFormat("ah:mm");

            String timeText = dateFormat.format(recordTime) + "\n" + timeFormat.format(recordTime);
            tvCollectTime.setText(timeText);
        } else {
            tvCollectTime.setText(getString(R.string.msg_data_invalid));
        }

        Log.d(TAG, "initView: replayFileName = " + replayFileName);
        Log.d(TAG, "initView: FileUtils.isFileExists(replayFileName) = " + FileUtils.isFileExists(replayFileName));

        // run() is called directly, so the file read happens on this thread; it also sets
        // totalFrames, which the percentage below divides by.
        if (FileUtils.isFileExists(replayFileName)) {
            LoadDataTask mLoadDataAndHandlePacketRunnable = new LoadDataTask(startFrame);
            mLoadDataAndHandlePacketRunnable.run();
        }

        // startFrame 25000 of 100000 frames gives progress 25.
        int percentage = (int) (startFrame * 100.0f / totalFrames);
        seekbarCollectResult.setProgress(percentage);

        // Begins the 10-second poll for a playable .wav file.
        startCheckAudioFile();

        initFeedback();

        // Runs after initFeedback so that server-written diagnosis text can replace the canned
        // summary.
        initResultList();

        seekbarCollectResult.setOnSeekBarChangeListener(seekBarListener);
    }

    @Override
    protected boolean isDisplayHomeAsUp() {
        return true;
    }

    /**
     * Releases the audio player and stops the .wav poll so no more ticks run against a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != audioPlayer) {
            audioPlayer.release();
        }

        if (null != audioCheckSubscription
                && !audioCheckSubscription.isDisposed()) {
            audioCheckSubscription.dispose();
            audioCheckSubscription = null;
        }
    }

    /**
     * Handles the re-analysis result broadcast by reloading the record, reparsing its analysis
     * JSON and rebuilding the result list in the same order as initResultList.
     */
    private void initBroadcastReceiver() {
        Log.d(TAG, "initBroadcastReceiver() called");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context localContext, Intent intent) {
                if (intent.getAction().equals("com.evremex.health.AutoAnalysisService.Result")) {
                    Select<Record> recordSelect = Select.from(Record.class);
                    Condition recordCondition = Condition.prop("record_id");
                    recordCondition.eq(recordId);
                    recordSelect.where(recordCondition);
                    List<Record> recordList = recordSelect.list();

                    if (null != recordList && recordList.size() > 0) {
                        record = recordList.get(0);

                        if (null != record && null != record.getAnalysisResult()) {
                            try {
                                analysisResult = new Gson().fromJson(record.getAnalysisResult(), LocalAnalysisResult.class);
                            } catch (JsonSyntaxException e) {
                                AppLogger.errorTag(TAG, "JsonSyntaxException happens: " + e.toString());
                            }

                            // Every add method appends, so the list must be cleared first or each
                            // broadcast would duplicate all rows.
                            collectResults.clear();

                            addHeartRateResult();
                            addHeartRhythmResult();
                            addPcg1Result();
                            addPcg2Result();
                            addBloodPressureResult();
                            addPreMealSugarResult();
                            addPostMealSugarResult();
                            addHemoglobinResult();

                            resultAdapter.notifyDataSetChanged();
                            rvCollectResult.invalidate();
                        }
                    }

                    // Closes the re-analysis progress dialog from initResultList on every matching
                    // broadcast, even when no record was found.
                    dismissProgressDialog();
                }
            }
        };
    }

    /**
     * Loads the record, its body status, analysis result, suspect ranges, feedback and user from
     * the local database, and restores the last viewed window onto both wave views.
     */
    private void loadRecordData() {
        // The handler must exist before any LoadDataTask runs, since it posts the decoded waves
        // through uiHandler.
        initHandler();

        // The record is queried only while none is held; later calls reuse it and skip the parsing
        // below.
        if (null == record) {
            Select<Record> recordSelect = Select.from(Record.class);
            Condition recordCondition = Condition.prop("record_id");
            recordCondition.eq(recordId);
            recordSelect.where(recordCondition);
            List<Record> recordList = recordSelect.list();

            if (null != recordList && recordList.size() > 0) {
                record = recordList.get(0);

                replayFileName = record.getRecordPath();
                // Restores the window saved by updatePlayback, so the replay reopens where it was
                // last left.
                startFrame = record.getStartFrameLastView();
                winSize = record.getWinSizeLastView();

                viewWaveLinePCG.setWinSize(winSize);
                viewWaveLineECG.setWinSize(winSize);

                // For a filtered ECG recording the ECG view is switched to its fixed range before
                // any data is drawn.
                if (record.isEcgFiltered()) {
                    viewWaveLineECG.enableFixedRange();
                }

                // startFrame 65000 is shown as 65 seconds.
                tvTimeRange.setText(FrameEncoder.formatSeconds((int) (1.0f
                        * startFrame / 1000.0f)));

                // 物理检查数据
                String bodyStatusJson = record.getBodyStatus();
                try {
                    Gson gson = new Gson();
                    // If the JSON is malformed collectStatus stays null, and every body-status row
                    // is then skipped.
                    collectStatus = gson.fromJson(bodyStatusJson, CollectStatus.class);
                } catch (JsonSyntaxException e) {
                    AppLogger.errorTag(TAG, "JsonSyntaxException happens: " + e.toString());
                }

                String analysisResultJson = record.getAnalysisResult();
                try {
                    Gson gson = new GsonBuilder().create();
                    analysisResult = gson.fromJson(analysisResultJson, LocalAnalysisResult.class);
                } catch (JsonSyntaxException e) {
                    AppLogger.error("JsonSyntaxException happens: " + e.toString());
                }

                // Suspect ranges come only from the local analysis result; with none, no ranges
                // are drawn.
                if (null != analysisResult) {
                    arRange = analysisResult.getArRange();

                    parseArRange(arRange);
                }

                Select<Feedback> feedbackSelect = Select.from(Feedback.class);
                Condition feedbackCondition = Condition.prop("record_id");
                feedbackCondition.eq(recordId);
                feedbackSelect.where(feedbackCondition);
                List<Feedback> feedbackList = feedbackSelect.list();

                if (null != feedbackList && feedbackList.size() > 0) {
                    feedback = feedbackList.get(0);
                }

                if (null != feedback) {
                    if (feedback.getDiagnoseHR() == UNKNOWN.getDiagnose()
                            || feedback.getDiagnoseRR() == UNKNOWN.getDiagnose()) {
                        // 心率或者心律有一项无法诊断时采集报告中不显示可疑段
                        drawRanges.clear();
                    }
                }

                if (null != analysisResult) {
                    if (analysisResult.getDiagnoseHR() == UNKNOWN.getDiagnose()
                            || analysisResult.getDiagnoseRR() == UNKNOWN.getDiagnose()) {
                        // 心率或者心律有一项无法诊断时采集报告中不显示可疑段
                        drawRanges.clear();
                    }
                }
            }
        }

        // A feedback record is marked read once: the flag is saved locally and the server is told,
        // so reopening the replay does not acknowledge it again.
        if (null != feedback && !feedback.hasBeenRead()) {
            feedback.setHasBeenRead(true);
            feedback.save();

            // 告知服务器该反馈数据已阅读
            ServerPushHandler.ackToServer(recordId, "",
                    ReportType.FEEDBACK.getValue(), NOTIFICATION_READ.getCode());
        }

        // Looks up the user who owns the record by the record's user id, for the title.
        if (null == user) {
            userId = record.getUserId();

            Select<User> userSelect = Select.from(User.class);
            Condition userCondition = Condition.prop("user_id");
            userCondition.eq(userId);
            userSelect.where(userCondition);
            List<User> userList = userSelect.list();

            if (null != userList && userList.size() > 0) {
                user = userList.get(0);
            }
        }
    }

    /**
     * Only releasing the thumb moves the window; intermediate progress changes are just logged.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d(TAG, "onProgressChanged: progress = " + progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.d(TAG, "onStopTrackingTouch: progress = " + seekBar.getProgress() + ", total = " + seekBar.getMax());

            // With progress 25 and max 100, percent is 0.25, and 100000 total frames give
            // startFrame 25000.
            float percent = 1.0f * seekBar.getProgress() / seekBar.getMax();
            startFrame = (int) (percent * totalFrames);

            updatePlayback();
        }
    };

    /**
     * Decodes one window of frames from the recording file and posts it for drawing; it keeps its
     * own startFrame copy, taken when it is constructed.
     */
    private class LoadDataTask implements Runnable {

        private final int startFrame;

        private final float[] waveValues;
        private final float[] ecgValues;

        private final WxCoreInterface core;

        LoadDataTask(int startFrame) {
            this.startFrame = startFrame;

            // Both arrays are winSize long and zero-filled, so positions past the end of the
            // recording draw as a flat line.
            waveValues = new float[winSize];
            ecgValues = new float[winSize];
            for (int i = 0; i < winSize; i++) {
                waveValues[i] = 0.0f;
                ecgValues[i] = 0.0f;
            }

            core = WxCoreInterface.getInstance();
        }

        @Override
        public void run() {
            File recordFile = new File(replayFileName);
            long totalFileLength = recordFile.length();
            // Each frame is 32 bytes, so a 3,200,000-byte file holds 100,000 frames.
            totalFrames = (int) (totalFileLength >>> 5);

            // A start at or past the end is pulled back a quarter window: start 100000 with 100000
            // frames and winSize 6400 becomes 98400.
            int newStart = startFrame;
            if (newStart >= totalFrames) {
                newStart = totalFrames - winSize / 4;
                if (newStart < 0) {
                    newStart = 0;
                }
            }

            int newSamplesPerScreen = winSize;
            // The read count is trimmed to the frames left: from 98400 only 1600 of the 6400 are
            // read.
            if (newStart + winSize > totalFrames) {
                newSamplesPerScreen = totalFrames - newStart;
            }

            Log.d("LoadDataRunnable", "run() called: start = " + newStart
                    + ", num = " + newSamplesPerScreen + ", totalFrames = " + totalFrames);

            BufferedInputStream bis = null;

            try {
                bis = new BufferedInputStream(new FileInputStream(recordFile));
                // Moves to the first wanted frame by byte offset, 98400 × 32 = 3,148,800 bytes.
                bis.skip(newStart << 5);
            } catch (IOException e) {
                e.printStackTrace();
            }

            for (int i = 0; i < newSamplesPerScreen; i++) {
                byte[] buf = new byte[32];
                byte[] ecg_string = new byte[8];
                byte[] heart_rate_string = new byte[8];
                try {
                    bis.read(buf, 0, 32);

                    // 每帧 32 字节：偏移 8 为心电，偏移 16 为心音，均为 8 位十六进制文本
                    System.arraycopy(buf, 16, heart_rate_string, 0, 8);
                    String heart_rate_text = new String(heart_rate_string, "UTF-8");

                    System.arraycopy(buf, 8, ecg_string, 0, 8);
                    String ecg_raw = new String(ecg_string, "UTF-8");
                    // Each 8-character field is parsed as hexadecimal and its low 32 bits are
                    // reinterpreted as IEEE float bits.
                    float point = Float.intBitsToFloat(
                            (int) (Long.parseLong(ecg_raw, 16) & 0xFFFFFFFF));

                    float heart = Float.intBitsToFloat(
                            (int) (Long.parseLong(heart_rate_text, 16) & 0xFFFFFFFF));

                    waveValues[i] = heart;
                    ecgValues[i] = point;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    Log.d("LoadDataRunnable", "LoadDataRunnable: " + Arrays.toString(buf));
                    e.printStackTrace();
                }
            }

            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Ranges are shifted to window-relative positions: with start 800, the range 900–1200
            // becomes 100–400.
            List<Range> drawRangeList = new ArrayList<>();
            for (Range range : drawRanges) {
                drawRangeList.add(new Range(range.getBegin() - newStart, range.getEnd() - newStart));
            }

            Log.d("LoadDataRunnable", "run: start = " + newStart + ", drawRangeList = " + drawRangeList);

            // Filtered recordings are passed through the core ECG filter over the frames actually
            // read before drawing and heart-rate calculation.
            if (record.isEcgFiltered()) {
                float[] filteredECGData = core.filterECG(ecgValues, 0, newSamplesPerScreen);

                // 滤波后的心电数据
                sendWaveDataMessage(waveValues, filteredECGData, winSize, drawRangeList);

                // Heart rate is recalculated only for a full window and only when neither the
                // feedback nor the analysis marks heart rate as unknown.
                if (newSamplesPerScreen >= winSize
                        && (null == feedback
                                || feedback.getDiagnoseHR() != UNKNOWN.getDiagnose())
                        && (null == analysisResult
                                || analysisResult.getDiagnoseHR() != UNKNOWN.getDiagnose())) {
                    // 启动心率计算线程
                    new HeartRateCalcTask(filteredECGData, 0, newSamplesPerScreen);
                }
            } else {
                // 未滤波的心电数据
                sendWaveDataMessage(waveValues, ecgValues, winSize, drawRangeList);

                if (newSamplesPerScreen >= winSize
                        && (null == feedback
                                || feedback.getDiagnoseHR() != UNKNOWN.getDiagnose())
                        && (null == analysisResult
                                || analysisResult.getDiagnoseHR() != UNKNOWN.getDiagnose())) {
                    new HeartRateCalcTask(ecgValues, 0, newSamplesPerScreen);
                }
            }
        }
    }

    /**
     * Used from the heart-rate worker thread; uiHandler delivers the text to tvHr on the thread
     * that created it.
     */
    private void sendHeartRateMessage(String heartRate) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Key", "Update_Heart_Rate");
        bundle.putString("heart_rate", heartRate);
        msg.setData(bundle);
        uiHandler.sendMessage(msg);
    }

    /**
     * The caller passes winSize as the size, so the views always draw a full window, including any
     * zero tail.
     */
    private void sendWaveDataMessage(float[] waveLinePCG, float[] waveLineECG,
                                     int waveLineDataSize, List<Range> drawRangeList) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Key", "Update_Data");
        bundle.putFloatArray("waveline_pcg", waveLinePCG);
        bundle.putFloatArray("waveline_ecg", waveLineECG);
        bundle.putInt("waveline_data_size", waveLineDataSize);
        bundle.putSerializable("arList", (Serializable) drawRangeList);
        msg.setData(bundle);
        uiHandler.sendMessage(msg);
    }

    // arRange包含后台算法处理后得到的疑似段落，里面记录着每段疑似的开始帧号和结束帧号
    private void parseArRange(String strArRange) {
        if (StringUtils.isEmpty(strArRange)) {
            return;
        }

        Log.d(TAG, "parseArRange: strArRange = " + strArRange);
        String[] arRangeArray = strArRange.split(";");

        for (String part : arRangeArray) {
            Log.d(TAG, "parseArRange: part = " + part);

            int leftIndex = part.indexOf('[');
            int commaIndex = part.indexOf(',');
            int rightIndex = part.indexOf(')');

            String strBegin = part.substring(leftIndex + 1, commaIndex).trim();
            String strEnd = part.substring(commaIndex + 1, rightIndex).trim();

            Log.d(TAG, "parseArRange: strBegin = " + strBegin + ", strEnd = " + strEnd);

            int begin = Integer.valueOf(strBegin);
            int end = Integer.valueOf(strEnd);

            drawRanges.add(new Range(begin, end));
        }
    }

    /**
     * layoutShare widens the window by 1024 frames, layoutDelete narrows it by 1024, and
     * btnPlayPcg toggles heart-sound playback; both resize branches redraw through updatePlayback.
     */
    @OnClick({R.id.layoutShare, R.id.layoutDelete, R.id.btnPlayPcg})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.layoutShare: {
                // The window is capped at the whole recording: 6400 + 1024 = 7424, unless that
                // reaches totalFrames.
                winSize += 1024;
                if (winSize >= totalFrames) {
                    winSize = totalFrames;
                    ToastHelper.showShort(getString(R.string.msg_collect_size_reach_end));
                }

                tvWaveLineSize.setText(String.format(getString(R.string.msg_sampling_rate), winSize / 1000));

                int percentage = (int) (startFrame * 100.0f / totalFrames);
                seekbarCollectResult.setProgress(percentage);

                viewWaveLineECG.setWinSize(winSize);
                viewWaveLinePCG.setWinSize(winSize);

                updatePlayback();
                break;
            }
            case R.id.layoutDelete: {
                // The window never drops below 2048 frames: 2560 − 1024 = 1536 is raised to 2048.
                winSize -= 1024;
                if (winSize < 2048) {
                    winSize = 2048;
                    ToastHelper.showShort(getString(R.string.msg_collect_size_reach_start));
                }

                tvWaveLineSize.setText(String.format(getString(R.string.msg_sampling_rate), winSize / 1000));

                int percentage = (int) (startFrame * 100.0f / totalFrames);
                seekbarCollectResult.setProgress(percentage);

                viewWaveLineECG.setWinSize(winSize);
                viewWaveLinePCG.setWinSize(winSize);

                updatePlayback();
                break;
            }
            case R.id.btnPlayPcg: {
                // Before audio is ready a press only shows a notice, and it starts a download when
                // the record is already synced to the server.
                if (!audioReady) {
                    ToastHelper.showLong(getString(R.string.msg_handing_audio_file));

                    if (record.getSyncStatus() == SyncStatus.SYNCED.getValue()) {
                        startDownloadAudioFile();
                    }

                    return;
                }

                // The tag records the button state: "play" means idle with the off icon, "pause"
                // means sound is playing with the on icon.
                String status = btnPlayPcg.getTag().toString();
                if (status.trim().equalsIgnoreCase("play")) {
                    btnPlayPcg.setTag("pause");
                    btnPlayPcg.setImageDrawable(
                            ContextCompat.getDrawable(
                                    this,
                                    R.drawable.icon_volume_on
                            )
                    );

                    startPcgSound();
                } else if (status.trim().equalsIgnoreCase("pause")) {
                    btnPlayPcg.setTag("play");
                    btnPlayPcg.setImageDrawable(
                            ContextCompat.getDrawable(
                                    this,
                                    R.drawable.icon_volume_off
                            )
                    );

                    stopPcgSound();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clamps the window into the recording, saves it on the record, redraws, seeks the audio to
     * the new start and stops any playback in progress.
     */
    private void updatePlayback() {
        // startFrame 98000 with winSize 6400 and 100000 frames becomes 93600, so the window ends
        // at the last frame.
        if (startFrame + winSize >= totalFrames) {
            startFrame = totalFrames - winSize;
            // 采集的数据不足一屏时 startFrame 会小于 0，此时从头开始显示
            if (startFrame < 0) {
                startFrame = 0;
            }
        }

        // Persisting here is what lets loadRecordData restore the same view next time.
        record.setStartFrameLastView(startFrame);
        record.setWinSizeLastView(winSize);
        record.save();

        tvTimeRange.setText(FrameEncoder.formatSeconds((int) (1.0f * startFrame / 1000.0f)));

        LoadDataTask loadDataTask = new LoadDataTask(startFrame);
        loadDataTask.run();

        // If sound was playing it is paused and the button reset, so a new press plays the new
        // window from its start.
        EventBus.getDefault().post(new SeekEvent(startFrame));
        if (btnPlayPcg.getTag().toString().trim().equals("pause")) {
            EventBus.getDefault().post(new PauseEvent());

            btnPlayPcg.setTag("play");
            btnPlayPcg.setImageDrawable(
                    ContextCompat.getDrawable(
                            this,
                            R.drawable.icon_volume_off
                    )
            );
        }
    }

    /**
     * Downloads the .wav asynchronously from the given storage path and, on success, loads it into
     * a new player, marks audio ready and stops the poll.
     */
    private void downloadPcgAudio(String ossPath) {
        Log.d(TAG, "downloadPcgAudioFile() called with: ossPath = [" + ossPath + "]");

        OssService.retrofit.create(OssService.class)
                .downloadPcgAudioFile(ossPath)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            // A failed save deletes the partial file, so the poll does not later
                            // find and load a truncated .wav.
                            if (!saveAudioFile(response.body())) {
                                new File(wavFilePath).delete();
                                Log.d(TAG, "心音播放文件下载失败: " + recordId);
                                return;
                            }

                            audioPlayer = new AudioPlayerHolder(wavFilePath);
                            audioReady = true;

                            audioPlayer.loadWavFile();

                            // The poll is no longer needed once a player is loaded.
                            if (null != audioCheckSubscription
                                    && !audioCheckSubscription.isDisposed()) {
                                audioCheckSubscription.dispose();
                            }

                            Log.d(TAG, "心音播放文件下载成功: " + recordId);
                            ToastHelper.showShort(getString(R.string.pcg_audio_download_success));
                        } else {
                            Log.d(TAG, "心音播放文件下载失败: " + recordId);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        AppLogger.errorTag(TAG, "下载心音播放文件失败: " + recordId);
                        // Only the network-failure path closes the progress dialog; HTTP errors
                        // and save failures are just logged.
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Picks a canned summary from the heart-rate and rhythm diagnoses and makes the text
     * scrollable.
     */
    private void initFeedback() {
        Log.d(TAG, "initFeedback() called");

        tvFeedback.setMovementMethod(new ScrollingMovementMethod());

        DiagnoseResult diagnoseHR = UNKNOWN;
        DiagnoseResult diagnoseRR = UNKNOWN;

        // Feedback diagnoses take precedence; where feedback says unknown, the local analysis
        // value, if any, is used instead.
        if (null != feedback) {
            diagnoseHR = DiagnoseResult.Companion.find(
                    (feedback.getDiagnoseHR() != UNKNOWN.getDiagnose() || null == analysisResult) ? feedback.getDiagnoseHR()
                            : analysisResult.getDiagnoseHR());

            diagnoseRR = DiagnoseResult.Companion.find(
                    (feedback.getDiagnoseRR() != UNKNOWN.getDiagnose() || null == analysisResult) ? feedback.getDiagnoseRR()
                            : analysisResult.getDiagnoseRR());
        } else if (null != analysisResult) {
            diagnoseHR = DiagnoseResult.Companion.find(analysisResult.getDiagnoseHR());
            diagnoseRR = DiagnoseResult.Companion.find(analysisResult.getDiagnoseRR());
        }

        Log.d(TAG, "initFeedback: diagnoseHr = " + diagnoseHR);
        Log.d(TAG, "initFeedback: diagnoseRR = " + diagnoseRR);

        // Pairs not listed, such as HIGH rate with UNKNOWN rhythm, leave the feedback text
        // unchanged.
        if (diagnoseHR == NORMAL && diagnoseRR == NORMAL) {
            tvFeedback.setText(getString(R.string.msg_info_diagnose_hr_rr_nn));
        } else if (diagnoseHR == HIGH && diagnoseRR == NORMAL) {
            tvFeedback.setText(getString(R.string.msg_info_diagnose_hr_rr_hr_n));
        } else if (diagnoseHR == LOW && diagnoseRR == NORMAL) {
            tvFeedback.setText(getString(R.string.msg_info_diagnose_hr_rr_lr_n));
        } else if (diagnoseHR == NORMAL && diagnoseRR == ABNORMAL) {
            tvFeedback.setText(getString(R.string.msg_info_diagnose_hr_rr_nr));
        } else if (diagnoseHR == HIGH && diagnoseRR == ABNORMAL) {
            tvFeedback.setText(getString(R.string.msg_info_diagnose_hr_rr_hr_r));
        } else if (diagnoseHR == LOW && diagnoseRR == ABNORMAL) {
            tvFeedback.setText(getString(R.string.msg_info_diagnose_hr_rr_lr_r));
        } else if (diagnoseHR == UNKNOWN) {
            tvFeedback.setText(getString(R.string.msg_info_diagnose_hr_rr_invalid));
        }
    }

    /**
     * Builds the UI handler on the current thread's looper; messages are dispatched by their "Key"
     * string to a wave redraw, a heart-rate label update or a button reset.
     */
    private void initHandler() {
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                String key = bundle.getString("Key");
                switch (key) {
                    case "Update_Data": {
                        float[] waveLine_pcg = bundle.getFloatArray("waveline_pcg");
                        float[] waveLine_ecg = bundle.getFloatArray("waveline_ecg");
                        int dataSize = bundle.getInt("waveline_data_size");

                        // The list arrives as the Serializable put by sendWaveDataMessage, so the
                        // unchecked cast matches what was sent.
                        List<Range> drawRangeList = (List<Range>) bundle.getSerializable("arList");

                        viewWaveLinePCG.setData(waveLine_pcg, 0, dataSize, drawRangeList);

                        viewWaveLineECG.setData(waveLine_ecg, 0, dataSize, drawRangeList);

                        // Total duration, from totalFrames at the 1000-frames-per-second scale.
                        tvTimeTotal.setText(FrameEncoder.formatSeconds(
                                (int) (1.0f * totalFrames / 1000.0f)));
                        break;
                    }
                    case "Update_Heart_Rate": {
                        String heartRate = bundle.getString("heart_rate");
                        tvHr.setText(heartRate + " " + getString(R.string.heart_rate_unit));
                        break;
                    }
                    // Resets the button to idle only if it still shows the playing state.
                    case "play_sound_finished": {
                        if (btnPlayPcg.getTag().toString().trim().equals("pause")) {
                            btnPlayPcg.setTag("play");
                            btnPlayPcg.setImageDrawable(
                                    ContextCompat.getDrawable(
                                            ReplayActivity.this,
                                            R.drawable.icon_volume_off
                                    )
                            );
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Builds the result rows, attaches them to the RecyclerView and, when a non-8k-only record has
     * no analysis result, starts AutoAnalyzeService so the broadcast receiver can rebuild the rows
     * later.
     */
    private void initResultList() {
        if (null == record) {
            return;
        }

        if (null == record.getAnalysisResult() && !record.isPcg8kOnly()) {
            AppLogger.info("oops! analysis result is empty, need to re-analyze here.");

            showProgressDialog(getString(R.string.msg_try_to_reanalysis));

            ArrayList<String> recordIds = new ArrayList<>();
            recordIds.add(record.getRecordId());

            Intent intent = new Intent();
            intent.putStringArrayListExtra("record_ids", recordIds);
            intent.setClass(this, AutoAnalyzeService.class);
            startService(intent);
        }

        // The rows are built now in any case, so heart rate and rhythm show invalid-data text
        // until re-analysis arrives.
        addHeartRateResult();
        addHeartRhythmResult();
        addPcg1Result();
        addPcg2Result();
        addBloodPressureResult();
        addPreMealSugarResult();
        addPostMealSugarResult();
        addHemoglobinResult();

        resultAdapter = new ResultAdapter(collectResults);

        // 下面这句以提高RecyclerView的显示效率
        rvCollectResult.setHasFixedSize(true);

        rvCollectResult.setLayoutManager(new LinearLayoutManager(this,
                RecyclerView.VERTICAL, false));

        // Items are separated by 20 pixels.
        rvCollectResult.addItemDecoration(new SpacingDecoration(20));

        rvCollectResult.setAdapter(resultAdapter);

        // Server-written diagnosis text takes precedence over the canned message from
        // initFeedback.
        if (null != feedback
                && !StringUtils.isEmpty(feedback.getDiagnoseContent())) {
            tvFeedback.setText(feedback.getDiagnoseContent());
        }
    }

    /**
     * The receiver is registered only between onStart and onStop, so a re-analysis result
     * finishing while the activity is stopped is not applied.
     */
    @Override
    public void onStart() {
        Log.d(TAG, "onStart() called");
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evremex.health.AutoAnalysisService.Result");

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop() called");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        super.onStop();
    }

    /**
     * Scrolls the window along with playback progress, delivered on the main thread in posting
     * order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(PlayProgressEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");

        if (null != event) {
            int playProgress = event.progress;
            // Redraws only once playback is at least 200 frames ahead: progress 5150 from start
            // 5000 is ignored, and any progress behind startFrame also returns here.
            if (playProgress - startFrame < 200) { // 缓慢一点的滚动
                return;
            }

            startFrame = playProgress;
            int percentage = (int) (startFrame * 100.0f / totalFrames);
            seekbarCollectResult.setProgress(percentage);

            tvTimeRange.setText(FrameEncoder.formatSeconds((int) (1.0f * startFrame / 1000.0f)));
            LoadDataTask loadDataTask = new LoadDataTask(startFrame);
            loadDataTask.run();

            // A progress of 0 is taken as the end of playback, so the button returns to idle.
            if (startFrame == 0) {
                btnPlayPcg.setTag("play");
                btnPlayPcg.setImageDrawable(
                        ContextCompat.getDrawable(
                                ReplayActivity.this,
                                R.drawable.icon_volume_off
                        )
                );
            }
        }
    }

    /**
     * Copies an ECG slice and starts its own worker thread from the constructor; creating the
     * object is enough to run it.
     */
    private class HeartRateCalcTask implements Runnable {

        private float[] calcData = null;

        private WxCoreInterface core;

        HeartRateCalcTask(float[] ecgData, int dataStart, int offset) {
            calcData = new float[offset];

            // The copy keeps the worker from reading arrays that a later redraw may replace.
            for (int i = dataStart; i < dataStart + offset; i++) {
                calcData[i - dataStart] = ecgData[i];
            }

            core = WxCoreInterface.getInstance();

            // 启动心率计算线程
            new Thread(this, "calculate heart rate thread.").start();
        }

        @Override
        public void run() {
            int avgHeartRate;
            // The core is a shared singleton holding state between calls, so setting data,
            // analysing and reading the rate must happen as one locked sequence.
            synchronized (core) {
                core.setEcgData(calcData, 0, calcData.length);
                core.analyzeEx();
                avgHeartRate = core.getMeanHeartRate();
            }

            Log.d("HRCalcRunnable", "run: heartRate = " + avgHeartRate);

            // Rates outside 31–299 are shown as "--".
            String needShowText = avgHeartRate > 30 && avgHeartRate < 300
                    ? String.valueOf(avgHeartRate)
                    : "--";

            sendHeartRateMessage(needShowText);
        }
    }

    /**
     * Polls every 10 seconds, starting at once, on the main thread; each tick reloads the record
     * and loads an existing .wav file once the record is synced, otherwise asks the server for
     * one.
     */
    private void startCheckAudioFile() {
        Log.d(TAG, "startCheckAudioFile: ");

        audioCheckSubscription = io.reactivex.Observable.interval(0L, 10L, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    // Recomputed each tick from the recording path, since downloadPcgAudio reads
                    // the same field.
                    wavFilePath = replayFileName.replace(".txt", ".wav");

                    // 重新加载Record确保得到的是同步到服务器的
                    Select<Record> recordSelect = Select.from(Record.class);
                    Condition recordCondition = Condition.prop("record_id");
                    recordCondition.eq(recordId);
                    recordSelect.where(recordCondition);
                    List<Record> recordList = recordSelect.list();

                    if (null != recordList && recordList.size() > 0) {
                        record = recordList.get(0);
                    }

                    // Nothing is done until the record is synced, because the server copy of the
                    // audio does not exist before then.
                    if (record.getSyncStatus() != SyncStatus.SYNCED.getValue()) {
                        return;
                    }

                    // Once the file loads, the poll disposes itself, so the notice appears only
                    // once.
                    if (FileUtils.isFileExists(wavFilePath)) {
                        audioPlayer = new AudioPlayerHolder(wavFilePath);
                        audioReady = true;

                        audioPlayer.loadWavFile();

                        ToastHelper.showLong(getString(R.string.pcg_play_file_is_ready));

                        audioCheckSubscription.dispose();
                    } else {
                        Log.d(TAG, "startCheckAudioFile: pcg wave file does not exist, checking server ...");
                        // A download is requested on every tick until the file exists or
                        // downloadPcgAudio stops the poll.
                        startDownloadAudioFile();
                    }
                });
    }

    /**
     * Asks the server for the audio file's storage path and hands it to downloadPcgAudio; no
     * network, a non-success code or an unparsable body all end without a download.
     */
    private void startDownloadAudioFile() {
        Log.d(TAG, "startDownloadAudioFile: ");

        if (!NetworkUtils.isConnected()) {
            ToastHelper.showLong(getString(R.string.msg_network_error));
            return;
        }

        RecordService recordService = RetrofitClient.getInstance().create(RecordService.class);
        recordService.getPcgAudioFilePath(recordId)
                .compose(RxSchedulers.ioToMainSingle())
                .subscribe((HttpResponse<JsonObject> response) -> {
                    Log.i(TAG, "getPcgAudioFilePath response: " + response.toString());

                    // Only a success code is parsed; the JSON data must map to
                    // PcgPlayFilePathResponse, and a parse failure leaves it null.
                    if (ErrorCode.ERROR_SUCCESS == response.getResultCode()) {
                        PcgPlayFilePathResponse pcgPlayFilePathResponse = null;
                        try {
                            Gson gson = new Gson();
                            pcgPlayFilePathResponse = gson.fromJson(response.getData(), PcgPlayFilePathResponse.class);
                        } catch (Exception e) {
                            AppLogger.errorTag(TAG, "onNext: " + Log.getStackTraceString(e));
                        }

                        if (null != pcgPlayFilePathResponse) {
                            downloadPcgAudio(pcgPlayFilePathResponse.getAudioFilePath());
                        }
                    } else {
                        AppLogger.debug("暂时无法从服务器获取心音播放文件链接: " + recordId);
                    }
                }, throwable -> AppLogger.errorTag(TAG, "get pcg play file path: " + Log.getStackTraceString(throwable)));
    }
}
