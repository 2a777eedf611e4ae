/*
 * Replays a stored recording as a waveform with a seek bar. initView takes record_id from the
 * intent, and loadRecord queries the Record and its User on a background thread. loadRecord
 * derives the sample count and duration from the file length, fills a fixed window of samples, and
 * shows the result on the main thread. Releasing the seek bar sets currentSampleOffset and reloads
 * the window from that offset. Both paths share loadSamplesFromFile, which is synchronized and
 * swaps in a new array only after a full read.
 */
package com.evremex.health.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;

import com.blankj.utilcode.util.FileUtils;
import com.evremex.health.R;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.view.WaveLineView;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.RxSchedulers;
import com.evremex.health.util.ToastHelper;

import io.reactivex.Single;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

public class ReplayLung8KActivity extends BaseActivity {
    /**
     * Record ID.
     */
    private String recordId;
    /**
     * Set on the background thread in loadRecord and read on the main thread only after the Single
     * succeeds.
     */
    private Record record;
    private User user;

    /**
     * 数据文件路径
     */
    private String recordPath;
    /**
     * 单次加载的 PCG 波形样本缓存
     */
    private volatile float[] waveSamples;

    /**
     * Starts at 4000 and is replaced by the record's rate before any duration or time label is
     * computed.
     */
    private int sampleRate = 4000;
    /**
     * 记录总时长 (ms)
     */
    private int durationMs = 0;

    /** 当前播放位置偏移. */
    private volatile int currentSampleOffset = 0;

    /**
     * Set in loadRecord from the file length at 32 bytes per entry; it stays 0 until that load
     * runs.
     */
    private int totalSampleCount = 0;

    @BindView(R.id.tvToolbar)
    TextView tvToolbar;

    @BindView(R.id.tvTitleCollectTime)
    TextView tvTitleCollectTime;
    @BindView(R.id.viewWaveLinePCG)
    WaveLineView viewPCG;

    @BindView(R.id.seekbarCollectResult)
    SeekBar seekbar;
    @BindView(R.id.tvTimeRange)
    TextView tvTimeRange;
    @BindView(R.id.tvTimeTotal)
    TextView tvTimeTotal;

    @Override
    protected int getLayoutId() {
        return 2131492915;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        Intent intent = getIntent();
        recordId = intent.getStringExtra("record_id");
        // Without a record_id nothing is loaded and only a toast appears, but the seek bar is
        // still set up.
        if (recordId != null) {
            loadRecord();
        } else {
            ToastHelper.showLong("record_id 无效");
        }
        // Runs right after loadRecord subscribes, not after the load finishes, so totalSampleCount
        // is normally still 0 here.
        setupSeekBar();
    }

    @Override
    protected boolean isDisplayHomeAsUp() {
        return true;
    }

    private void loadRecord() {
        Single.fromCallable(() -> {
            com.orm.query.Select recordQuery = com.orm.query.Select.from(Record.class);
            com.orm.query.Condition recordCondition = com.orm.query.Condition.prop("record_id");
            recordCondition.eq(recordId);
            recordQuery.where(recordCondition);
            // If several records share the id, the first one is used; with no match the Single
            // emits false and the success handler draws nothing.
            List<Record> records = recordQuery.list();
            if (records == null || records.size() == 0) {
                return false;
            }

            record = records.get(0);
            recordPath = record.getRecordPath();
            sampleRate = record.getSampleRatePcg();

            String userId = record.getUserId();
            com.orm.query.Select userQuery = com.orm.query.Select.from(User.class);
            com.orm.query.Condition userCondition = com.orm.query.Condition.prop("user_id");
            userCondition.eq(userId);
            userQuery.where(userCondition);
            List<User> users = userQuery.list();
            if (users != null && users.size() > 0) {
                user = users.get(0);
            }
            // 每个样本在文件中占 32 字节
            totalSampleCount = ((int) FileUtils.getLength(recordPath)) >>> 5;
            durationMs = totalSampleCount / (sampleRate / 1000);
            // The window holds 32 * 1600 = 51,200 samples; loadSamplesFromFile sizes every read by
            // this length.
            waveSamples = new float[32 * 1600];
            return loadSamplesFromFile();
        }).compose(RxSchedulers.ioToMainSingle())
                .doOnSubscribe(v -> {
                    // show progress dialog
                    showProgressDialog((getString(2131820854)));
                })
                .doFinally(() -> {
                    // dismiss progress dialog
                    dismissProgressDialog();
                })
                .subscribe((Boolean v) -> {
                    if (v) {
                        long collectTime = record.getCollectTime();
                        // The date goes on the first line, and the am/pm marker with 12-hour time
                        // goes on the second.
                        SimpleDateFormat data = new SimpleDateFormat("yyyy.MM.dd");
                        SimpleDateFormat time = new SimpleDateFormat("ah:mm");
                        String dataStr = data.format(collectTime);
                        String timeStr = time.format(collectTime);
                        String collectTimeStr = dataStr + "\n" + timeStr;
                        tvTitleCollectTime.setText(collectTimeStr);
                        if (user != null) {
                            tvToolbar.setText(user.getUserName().trim());
                        }
                        // Seconds at the current offset, e.g. 8000 / 4000 = 2 gives "00:02"; the
                        // 10,000 ms total gives "00:10".
                        tvTimeRange.setText(formatTime((int) (currentSampleOffset * 1.0f / sampleRate)));
                        tvTimeTotal.setText(formatTime((int) (durationMs * 1.0f / 1000.0f)));
                        viewPCG.setData(waveSamples, 0, waveSamples.length, null);
                    }
                }, throwable -> {
                    AppLogger.errorTag("ReplayActivity", Log.getStackTraceString(throwable));
                });
    }

    private void setupSeekBar() {
        // Float division: while totalSampleCount is still 0 this is 0/0 = NaN, which the int cast
        // turns into 0.
        int progress = (int) (100f * currentSampleOffset / totalSampleCount);
        seekbar.setProgress(progress);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Maps progress onto samples, e.g. 50 of max 100 over 40,000 samples gives offset
                // 20,000.
                currentSampleOffset = (int) (1.0f * seekBar.getProgress() / seekBar.getMax() * totalSampleCount);
                tvTimeRange.setText(formatTime((int) (currentSampleOffset * 1.0f / sampleRate)));
                // The label is set at once from the new offset and set again after the load,
                // because the load may clamp the offset.
                Single.fromCallable(() -> {
                    return loadSamplesFromFile();
                }).compose(RxSchedulers.ioToMainSingle())
                        .doOnSubscribe(v -> {
                            ToastHelper.showShort((getString(2131820854)));
                        }).subscribe((Boolean v) ->{
                            if (v) {
                                tvTimeRange.setText(formatTime((int) (currentSampleOffset * 1.0f / sampleRate)));
                                viewPCG.setData(waveSamples, 0, waveSamples.length, null);
                            }
                        }, throwable -> {
                            AppLogger.errorTag("ReplayActivity", Log.getStackTraceString(throwable));
                        });
            }
        });
    }

    /**
     * 从文件中加载指定范围内的数据 .
     */
    private synchronized boolean loadSamplesFromFile() {
        // Being synchronized, a seek-triggered load waits for any load still in progress, so the
        // offset clamping and the array swap happen one load at a time.
        Log.d("ReplayActivity", "loadDataFromRecord() called");
        float[] samples = new float[waveSamples.length];
        int length = samples.length;
        for (int i = 0; i < length; i++) {
            samples[i] = 0;
        }

        // An offset at or past the end is pulled back 32 * 400 = 12,800 samples and floored at 0;
        // e.g. 40,000 of 40,000 becomes 27,200.
        if (currentSampleOffset >= totalSampleCount) {
            currentSampleOffset = totalSampleCount - 32 * 400;
            currentSampleOffset = currentSampleOffset < 0 ? 0 : currentSampleOffset;
        }

        // Near the end only the remaining samples are read, and the rest of the window stays 0;
        // e.g. offset 0 with 40,000 samples fills 40,000 of the 51,200 slots.
        if (currentSampleOffset + waveSamples.length > totalSampleCount) {
            length = totalSampleCount - currentSampleOffset;
        }
        try (
                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(recordPath))) {

            /* 1. skip file */
            long skipPos = currentSampleOffset << 5;
            // Each entry is 32 bytes, so the byte position is offset << 5; e.g. offset 20,000
            // skips 640,000 bytes.
            inputStream.skip(skipPos);

            /* 2. read 32-byte entries; the first 8 bytes hold the float bits as hex */
            for (int i = 0; i < length; i++) {
                byte[] buffer = new byte[32];
                inputStream.read(buffer, 0, buffer.length);

                byte[] filledBuffer = new byte[8];
                System.arraycopy(buffer, 0, filledBuffer, 0, 8);
                String str = new String(filledBuffer, "UTF-8");
                // Parsed as a long because 8 hex digits can exceed Integer.MAX_VALUE; the int cast
                // keeps the 32-bit pattern, so "3F800000" becomes 1.0f through
                // Float.intBitsToFloat.
                long val = Long.parseLong(str, 16) & 0x00000000FFFFFFFFL;
                samples[i] = Float.intBitsToFloat((int)val);
            }
        } catch (IOException | NumberFormatException ex) {
            // An I/O error or a non-hex entry makes the load return false and leaves waveSamples
            // as it was, so the view keeps showing the previous window.
            AppLogger.errorTag("ReplayActivity", Log.getStackTraceString(ex));
            return false;
        }
        // The new array is swapped in only after the whole read; because waveSamples is volatile,
        // the main thread sees the new array when it redraws.
        waveSamples = samples;
        return true;
    }

    /**
     * E.g. 125 seconds gives "02:05".
     */
    private String formatTime(int second) {
        int minute = second / 60;
        second %= 60;
        return String.format("%02d:%02d", minute, second);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
