/*
 * Runs one timed lung recording session on a single screen, from connecting to the collection
 * service through saving the finished record. initView builds the timer, the message handler and
 * the status receiver, then binds the service. Once bound, startCollect hands the service a file
 * path, the gain and the sample rate. A "connected" status broadcast sets isCollecting and starts
 * the timer, while handler messages draw the waveform, log body temperatures, track battery level
 * and drive reconnects. Timer finish, a tap on the timer button or onPause calls stopCollect,
 * which either shows a trial dialog or runs SaveRecordTask to zip the file, store a Record and
 * open the replay screen. The fields gain, gainList, bodyTemperatures, batteryPower,
 * reconnectCount and isCollecting are shared across these callbacks, all of which run on the main
 * thread except the save task.
 */
package com.evremex.health.main.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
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

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SnackbarUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.evremex.health.R;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.BleConstants;
import com.evremex.health.core.CollectPositionLung;
import com.evremex.health.core.CollectStatus;
import com.evremex.health.core.algorithm.ZipRunnable;
import com.evremex.health.core.codec.SignalFrame;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.service.ClassicCollect8kService;
import com.evremex.health.main.view.TimerButton;
import com.evremex.health.main.view.WaveLineView;
import com.evremex.health.main.widget.WxTimer;
import com.evremex.health.util.DateFormatter;
import com.evremex.health.util.ToastHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Holds one recording session per instance; onStop finishes the activity, so a session cannot be
 * resumed after the screen is left.
 */
public class CollectLungActivity extends BaseActivity {

  private static final String TAG = "CollectLungActivity";

  @BindView(R.id.tv_toolbar)
  TextView tvToolbar;
  @BindView(R.id.tv_collect_headline)
  TextView tvCollectHeadline;
  @BindView(R.id.btn_gain)
  Button btnGain;
  @BindView(R.id.wave_line_view)
  WaveLineView waveLineView;
  @BindView(R.id.timer_btn)
  TimerButton timerBtn;
  /**
   * Shows the most recent body temperature delivered by the handler.
   */
  @BindView(R.id.tv_collect_lung_body_temp)
  TextView tvCollectLungBodyTemp;

  /**
   * In trial mode no user is required, the file goes to a fixed trial folder, and stopping shows a
   * dialog instead of saving a record.
   */
  private boolean isTrial = false;
  /**
   * Starts at creation time, so while collecting, a back press within one second of creation exits
   * at once instead of only showing the toast.
   */
  private long lastBackPressTime = System.currentTimeMillis();
  /**
   * Created on the first "connecting" status and reused for later ones.
   */
  private ProgressDialog connectingDialog;

  //用户
  private User user;

  //录音时长
  private int totalSeconds = 60;                   //recording duration for the timer, the user may stop the recording midway.
  /**
   * Built in initTimer with a 60 000 ms total and a 500 ms tick; it starts only when the service
   * reports a connection.
   */
  private WxTimer collectTimer = null;

  /**
   * Only its a(), b() and c() methods are used, in isBluetoothReady and hasWxDevice.
   */
  private d.a.a.a.a bluetoothHelper;

  /**
   * Becomes true only on the "connected" status broadcast. It gates back presses, the gain dialog,
   * timer-button taps, the stop in onPause and handler reconnects.
   */
  private boolean isCollecting = false;

  /**
   * Set in startCollect and passed to the service; SaveRecordTask later reads and zips this same
   * file.
   */
  private String recordPath;
  /**
   * Counts consecutive timeout or corrupted-data messages; any other handler key resets it to 0.
   */
  private int reconnectCount = 0;

  /**
   * Registered in onStart and unregistered in onStop, so status is received only while the
   * activity is visible.
   */
  private BroadcastReceiver statusReceiver;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_collect_lung;
  }

  @Override
  protected void initView(Bundle savedInstanceState) {

    // The sample rate falls back to 8000 when the caller supplies no extra.
    isTrial = getIntent().getBooleanExtra("is_trial", false);
    collectPosition = getIntent().getStringExtra("collect_pos");
    sampleRate = getIntent().getIntExtra("lung_sample_rate", 8000);

    // Kept equal to the WxTimer total so the button's countdown and the timer's ticks agree.
    timerBtn.setTotalSeconds(totalSeconds);
    String title = isTrial ? getString(R.string.trial_log) : getString(R.string.lung_20k) + "-" + CurrentUserPrefs.getInstance().getCurrentUserName();
    setTitleText(title);

    // The timer, handler and receiver are built before binding, because the bound callback passes
    // the handler to the service and the connected status starts the timer.
    bluetoothHelper = new d.a.a.a.a(this);
    //在听诊过程中保持屏幕常亮
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    //timer and timer listener
    initTimer();
    //handler
    initHandler();
    //状态码接收器
    initStatusReceiver();
    //Service
    initService();

    // The initial gain of 50 is what startCollect sends to the service, and it is the first value
    // in gainList.
    gain = 50;
    // Gets one entry per timer tick and is saved as the record's gain array.
    gainList = new ArrayList<>();

    // This default is kept for trial sessions and for users with no stored status; otherwise the
    // user's entry from the shared map replaces it.
    collectStatus = new CollectStatus();

    //体温记录
    bodyTemperatures = new ArrayList<>();
    if (!isTrial) {
      loadCurrentUser();
      if (user != null) {
        String userId = user.getUserId();
        Log.d(TAG, "initView: curUserId = " + userId);
        // The shared map is keyed by user id; a missing key leaves the default empty status in
        // place.
        if (BleConstants.collectStatusByDevice.containsKey(userId)) {
          collectStatus = BleConstants.collectStatusByDevice.get(userId);
          Log.d(TAG, "initView: collectStatus = " + collectStatus.toString());
        }
      }
    }
  }

  @Override
  protected boolean isLoginRequired() {
    return false;
  }

  /**
   * When not collecting, the press is ignored entirely and the screen stays. Example: a press at 0
   * ms shows the toast and stamps the time, a second press at 700 ms exits, and one at 1500 ms
   * shows the toast again and restamps.
   */
  @Override
  public void onBackPressed() {
    //只在听诊中响应：1秒内再次按返回键才退出，否则忽略
    if (isCollecting) {
      if (System.currentTimeMillis() - lastBackPressTime < 1000) {
        super.onBackPressed();
      } else {
        lastBackPressTime = System.currentTimeMillis();
        ToastHelper.showLong(getString(R.string.message_sth_catch));
      }
    }
  }

  /**
   * Leaving the screen mid-recording stops and saves what was captured so far; stopCollect clears
   * isCollecting, so a later call does not repeat the save.
   */
  @Override
  public void onPause() {
    Log.d(TAG, "onPause: ");
    super.onPause();
    if (isCollecting) {
      stopCollect(true);
    }
  }

  @Override
  public void onResume() {
    Log.d(TAG, "onResume() called");
    super.onResume();
  }

  /**
   * The action string must match both the service's broadcasts and the check in
   * initStatusReceiver.
   */
  @Override
  public void onStart() {
    Log.d(TAG, "onStart() called");
    super.onStart();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.evremex.wxhealth.ClassicCollectService.CollectStatus");
    LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, intentFilter);
  }

  /**
   * The receiver is removed before super.onStop. The activity then finishes itself if nothing else
   * is finishing it, which ends any session as soon as the screen is hidden.
   */
  @Override
  public void onStop() {
    Log.d(TAG, "onStop() called");
    LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    super.onStop();
    if (!this.isFinishing()) {
      this.finish();
    }
  }

  /**
   * Unbinding pairs with the bindService call made in initView.
   */
  @Override
  protected void onDestroy() {
    Log.d(TAG, "onDestroy() called");
    //取消与服务的绑定
    unbindService(serviceConnection);
    //取消屏幕常亮
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    super.onDestroy();
  }

  /**
   * Receives a tick every 500 ms and the finish callback after 60 s; the finish stops and saves
   * like a tap on the timer button.
   */
  private WxTimer.TimeListener timeListener = new WxTimer.TimeListener() {
    @Override
    public void onFinish() {      //听诊计时结束
      Log.d(TAG, "WxTimer.TimeListener onFinish: ");
      stopCollect(true);
    }

    @Override
    public void onInterval(long remainedProgress) {
      // The cast applies before the division. Example: 59 500 ms remaining shows 59 and gives
      // elapsed 60 - 59 - 1 = 0; 500 ms gives 0 shown and elapsed 59; a first tick at 60 000 ms
      // gives -1, which is clamped to 0. The elapsed value is used only in the log.
      timerBtn.setRemainedSeconds((int) remainedProgress / 1000);
      int elapsedSeconds = totalSeconds - (int) remainedProgress / 1000 - 1;  //elapsedSeconds will be an integer between 0 and 59.
      if (elapsedSeconds < 0) {                     //set the elapsedSeconds to 0, when it was minus on the initial time.
        elapsedSeconds = 0;
      }
      Log.d(TAG, "onInterval: elapseSeconds = " + elapsedSeconds + ", gain = " + gain);
      // At two ticks a second, a full 60 s session adds about 120 entries, so each gain change is
      // reflected from the next tick on.
      gainList.add(gain);                //store the current gain at every timer tick
    }
  };

  /**
   * The gain dialog opens only while collecting, since it sends the new value straight to the
   * service.
   */
  @OnClick(R.id.btn_gain)
  public void onClick(View view) {
    Log.d(TAG, "onClick: btn_gain");
    if (isCollecting) {
      showGainDialog();
    }
  }

  /**
   * Current microphone gain. It starts at 50, stays between 1 and 250 through the dialog, and is
   * sent to the service on start and on each confirmed change.
   */
  private int gain;
  /**
   * Last level from a voltage report, stored in the saved record.
   */
  private int batteryPower;
  /**
   * Pending value while the gain dialog is open; it is committed to gain only on OK.
   */
  private int tempGain;

  private List<Integer> gainList;
  private int sampleRate;
  private String collectPosition = CollectPositionLung.FRONT_THROAT.getValue();

  private CollectStatus collectStatus;

  private List<Float> bodyTemperatures;

  /**
   * Builds a dialog with a seek bar from 0 to 250 and a label showing its value. Cancel leaves
   * gain unchanged; OK copies the pending value to gain and pushes it to the service immediately.
   */
  private void showGainDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(true);
    builder.setTitle(getString(R.string.set_mic_gain));  //set the dialog title

    //a linear layout holding the seek bar and a TextView showing the gain
    LinearLayout linearLayout = new LinearLayout(this);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    final TextView txtValue = new TextView(this);          //the value of the gain
    txtValue.setText(String.valueOf(gain));
    txtValue.setPadding(10, 10, 10, 10);
    txtValue.setGravity(android.view.Gravity.CENTER_HORIZONTAL);

    SeekBar seekBar = new SeekBar(this);
    seekBar.setMax(250);
    seekBar.setProgress(gain);
    // Reset on every opening so a value from an earlier, cancelled dialog is not carried over.
    tempGain = gain;
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  //add onSeekBarChangeListener to the seek bar
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Zero is not allowed. Example: dragging from 80 down to 0 sets the bar back to 80, which
        // re-enters this listener with 80 and leaves the label at 80.
        if (progress < 1) {
          seekBar.setProgress(tempGain);
        } else {
          tempGain = progress; //store the new value to tempGain
        }
        txtValue.setText(String.valueOf(tempGain)); //update the progress value
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    linearLayout.addView(seekBar);
    linearLayout.addView(txtValue);

    builder.setView(linearLayout);
    builder.setPositiveButton(R.string.ok, (dialog, which) -> {
      gain = tempGain;                            //stored the new gain value to class member variable
      collectService.setGain(gain);   //call the method of collect service to set the mic gain
      dialog.cancel();
    });
    builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
    builder.show();
  }

  /**
   * Takes the first stored user whose account id and user id both match the saved preferences, or
   * null when none match. It runs both in initView and again at the start of each collection.
   */
  private void loadCurrentUser() {
    String accountId = AccountPrefs.getInstance().getAccountId();
    String userId = CurrentUserPrefs.getInstance().getCurrentUserId();

    Select<User> queryBuilder = Select.from(User.class);
    queryBuilder.where(Condition.prop("account_id").eq(accountId), Condition.prop("user_id").eq(userId));
    List<User> userList = queryBuilder.list();

    if (userList != null && userList.size() > 0) {
      user = userList.get(0);
    } else {
      user = null;
    }
  }

  /**
   * Null until onServiceConnected assigns it; every call on it below relies on the binding having
   * completed.
   */
  private ClassicCollect8kService.CollectBinder collectService;

  /**
   * BIND_AUTO_CREATE creates the service if it is not already running; the result arrives through
   * serviceConnection.
   */
  private void initService() {
    Log.d(TAG, "initService() called");
    Intent serviceIntent = new Intent(this, ClassicCollect8kService.class);
    bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
  }

  /**
   * Collection starts as soon as the service is bound, with no user action. A disconnect is only
   * logged, and the old binder stays in collectService.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      Log.d(TAG, "onServiceConnected() called.");
      collectService = (ClassicCollect8kService.CollectBinder) service;
      startCollect();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.d(TAG, "onServiceDisconnected() called.");
    }
  };

  /**
   * A non-trial session with no matching user shows the add-user dialog and never reaches the
   * service. Otherwise the file is named user id, underscore, timestamp and ".txt" inside the
   * user's data folder, or "trial_" plus timestamp under the trial folder.
   */
  private void startCollect() {
    Log.d(TAG, "startCollect() called");
    loadCurrentUser();
    if (!isTrial && user == null) {
      showUserAddDialog();
      return;
    }

    String pcgFileName = DateFormatter.format(new Date());
    if (!isTrial) {
      recordPath = user.getDataFolder() + user.getUserId() + "_" + pcgFileName + ".txt";
    } else {
      recordPath = Environment.getExternalStorageDirectory().getPath() + "/WxHealth/data/" + "trial" + "_" + pcgFileName + ".txt";
    }

    // The service reports back through this handler and through the status broadcasts.
    collectService.startCollect(handler, recordPath, gain, sampleRate);
  }

  private void initHandler() {
    Log.d(TAG, "initHandler.");
    handler = new MessageHandler(this);
  }

  /**
   * Static, so it is shared by all instances; each new activity replaces it in initHandler.
   */
  private static Handler handler;

  /**
   * Holds the activity only weakly, so pending messages do not keep a finished activity alive;
   * messages that arrive after it is gone are dropped.
   */
  private static class MessageHandler extends Handler {

    //WeakReference to the activity
    private final WeakReference<CollectLungActivity> activityRef;

    public MessageHandler(CollectLungActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      if (activityRef.get() == null) {
        Log.d(TAG, "handleMessage: activity not exist");
        return;
      }

      Bundle bundle = msg.getData();
      String key = bundle.getString("Key");

      // Example: timeout, corrupted, timeout gives counts 1, 2 and 3. The first two trigger a
      // reconnect, and the third stops the session. A data update between them resets the count to
      // 0.
      if (key.equals("FW_TIMEOUT_RECONNECT")
          || key.equals("FW_RECEIVE_CORRUPTED_DATA")) {
        activityRef.get().reconnectCount++;
      } else {
        activityRef.get().reconnectCount = 0;
      }

      if (key.equals("FW_DATA_UPDATE")) {
        SignalFrame signalFrameToPlay = (SignalFrame) bundle.getSerializable("Data");
        // The frame's filtered signal is appended to the waveform with 2048 as the second
        // argument.
        activityRef.get().waveLineView.appendData(signalFrameToPlay.filteredPcg, 2048);
      } else if (key.equalsIgnoreCase("MELEXIS_TEMPERATURE_UPDATE")) {
        float bodyTemperature = bundle.getFloat("Body_TEMP");
        activityRef.get().bodyTemperatures.add(bodyTemperature);
        activityRef.get().tvCollectLungBodyTemp.setText(String.valueOf(bodyTemperature));
      } else {

        String data = bundle.getString("Data");
        Log.d(TAG, "handleMessage: key = " + key + ", data = " + data);

        // Keys not listed keep -1 and match no case below; codes 0 to 2 are only logged.
        int resultCode = -1;
        switch (key) {
          case "UPDATE_PACKET_NUMBER":
            resultCode = 0;
            break;
          case "FW_SEQNUMBER_MISMATCH":
            resultCode = 1;
            break;
          case "FW_REPORT_ERROR":
            resultCode = 2;
            break;
          case "FW_REPORT_VOLTAGE":
            resultCode = 3;
            break;
          case "FW_REPORT_VERSION":
            resultCode = 4;
            break;
          case "FW_REPORT_SN":
            resultCode = 5;
            break;
          case "FW_RECEIVE_CORRUPTED_DATA":
            resultCode = 6;
            break;
          case "FW_TIMEOUT_RECONNECT":
            resultCode = 7;
            break;
          case "FW_CANNOT_START":
            resultCode = 8;
            break;
          case "MSG_FW_CANNOT_ADPCM_ENABLE":
            resultCode = 9;
            break;
        }

        switch (resultCode) {
          case 0:
            break;
          case 1:
            break;
          case 2:
            break;
          case 3:
            //设置电池电量
            activityRef.get().batteryPower = Integer.valueOf(data);
            if (activityRef.get().batteryPower <= 15) {
              ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.MATCH_PARENT);
              SnackbarUtils snackbar = SnackbarUtils.with(
                  activityRef.get().findViewById(android.R.id.content));
              snackbar.setMessage(activityRef.get().getString(R.string.lower_power_charging));
              snackbar.setMessageColor(Color.WHITE);
              snackbar.setBgResource(R.drawable.snack_bar_green_bg_shape);
              snackbar.setDuration(0);
              snackbar.show();
              SnackbarUtils.addView(R.layout.libsnackbar_layout_basic, lp);
            }
            break;
          case 4:
            // 设置产品信息
            DevicePrefs.getInstance().setFirmwareVersion(data.trim());
            break;
          case 5:
            // 设置产品信息
            DevicePrefs.getInstance().setFirmwareSerialNumber(data.trim());
            break;
          case 6:
          case 7:
            // Reconnects happen only while collecting, so a timeout before the connected status
            // just raises the count.
            if (activityRef.get().reconnectCount < 3) {
              if (activityRef.get().isCollecting) {
                Log.d(TAG, "handleMessage: re-connect the firmware.");
                activityRef.get().collectService.reconnect();   //do it again.
              }
            } else {
              //reconnect failed 3 times, just stop the whole process.
              activityRef.get().reconnectCount = 0;
              activityRef.get().isCollecting = false;
              Log.d(TAG, "handleMessage: re-connect times = " + activityRef.get().reconnectCount);
              if (activityRef.get().connectingDialog != null) {
                activityRef.get().connectingDialog.dismiss();
              }
              // The timer is paused rather than cancelled, and no record is saved on this path.
              activityRef.get().collectTimer.pause();
              activityRef.get().collectService.stopCollect();
              // With Bluetooth not ready, the confirm button opens the system Bluetooth settings;
              // otherwise it only closes the screen.
              if (!activityRef.get().isBluetoothReady()) {
                activityRef.get().showResultDialog(activityRef.get().getString(R.string.title_cannot_record),
                    activityRef.get().getString(R.string.open_bluetooth_err),
                    true, false);
              } else {
                activityRef.get().showResultDialog(activityRef.get().getString(R.string.title_cannot_record),
                    activityRef.get().getString(R.string.is_connecting),
                    false, false);
              }
            }
            break;
          case 8:
            // The service is stopped and a failure dialog shown; every result dialog finishes the
            // activity on confirm.
            Log.d(TAG, "handleMessage: cannot start the firmware to send data.");
            activityRef.get().collectService.stopCollect();
            if (!activityRef.get().isBluetoothReady()) {
              activityRef.get().showResultDialog(activityRef.get().getString(R.string.title_cannot_record),
                  activityRef.get().getString(R.string.open_bluetooth_err),
                  true, false);
            } else {
              activityRef.get().showResultDialog(activityRef.get().getString(R.string.title_measure_failed),
                  activityRef.get().getString(R.string.message_measure_failed),
                  false, false);
            }
            break;
          case 9:
            Log.d(TAG, "handleMessage: cannot send adpcm enable command");
            activityRef.get().collectService.stopCollect();
            if (!activityRef.get().isBluetoothReady()) {
              activityRef.get().showResultDialog(activityRef.get().getString(R.string.title_cannot_record),
                  activityRef.get().getString(R.string.open_bluetooth_err),
                  true, false);
            } else {
              activityRef.get().showResultDialog(activityRef.get().getString(R.string.title_measure_failed),
                  activityRef.get().getString(R.string.message_measure_failed),
                  false, false);
            }
            break;
        }
      }
    }
  }

  /**
   * Set on the first ACTION_DOWN; a later ACTION_UP then turns the touch into a click.
   */
  boolean timerTouched = false;

  /**
   * Returning true consumes every event, so the view's own click and long-press handling never
   * runs. Clicks come only from performClick on ACTION_UP, which reaches onViewClicked.
   */
  @OnTouch(R.id.timer_btn)
  public boolean onTimerButtonTouched(MotionEvent event) {
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        Log.d(TAG, "onTimerButtonTouched: timer_btn ACTION_DOWN");
        timerTouched = true;
        break;
      case MotionEvent.ACTION_UP:
        Log.d(TAG, "onTimerButtonTouched: timer_btn ACTION_UP"); //UP relates to the end of pressing the button.
        if (timerTouched) {
          Log.d(TAG, "onTimerButtonTouched: timer_btn performClick");
          timerBtn.performClick();
        }
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        Log.d(TAG, "onTimerButtonTouched: timer_btn ACTION_POINTER_DOWN");  //multi-points touching.
        break;
      case MotionEvent.ACTION_POINTER_UP:
        Log.d(TAG, "onTimerButtonTouched: timer_btn ACTION_POINTER_UP");
        break;
      case MotionEvent.ACTION_MOVE:
        Log.d(TAG, "onTimerButtonTouched: timer_btn ACTION_MOVE");
        break;
    }
    return true;
  }

  /**
   * Returns false, so no long-press handling is claimed.
   */
  @OnLongClick(R.id.timer_btn)
  public boolean onViewLongClicked() {
    Log.d(TAG, "onViewLongClicked: timer_btn");
    //长按无CallBack设置
    return false;
  }

  /**
   * A tap does nothing before the connected status arrives, since isCollecting is still false.
   */
  @OnClick(R.id.timer_btn)
  public void onViewClicked() {
    Log.d(TAG, "onViewClicked: timer_btn");
    if (isCollecting) {
      stopCollect(true);
    }
  }

  /**
   * All shown callers pass true; false would only clear the flag and leave the timer and service
   * running.
   */
  private void stopCollect(boolean isSave) {
    Log.d(TAG, "stopCollect: success = " + isSave);
    isCollecting = false;

    if (isSave) {
      collectTimer.pause();                              //pause timer
      collectService.stopCollect();                      //stop collect data
      if (isTrial) {                             //trial version
        showResultDialog(getString(R.string.trail_finished),
            getString(R.string.you_can_register),
            false, false);
      } else {
        // Saving runs off the main thread because it zips the file and writes to the database.
        new SaveRecordTask(recordPath).execute();  //new a task and execute it to zip the record file and save it as a record object
      }
    }
  }

  /**
   * Inner class that reads the activity's user, gainList, bodyTemperatures, collectStatus,
   * batteryPower and collectPosition from the background thread.
   */
  private class SaveRecordTask extends AsyncTask<Void, Void, String> {

    private String filePath = null;

    public SaveRecordTask(String filePath) {
      this.filePath = filePath;
    }

    @Override
    protected String doInBackground(Void... params) {
      Log.d(TAG, "SaveRecordTask doInBackground:");
      // An empty or unreadable file yields a null id; onPostExecute still opens the replay screen
      // with it.
      if (FileUtils.getFileLength(filePath) <= 0) {
        return null;
      }

      Record record = new Record();
      // Example: ".../u1_20240101.txt" becomes ".../u1_20240101.zip", next to the text file.
      String zipFilePath = filePath.replace(".txt", ".zip");
      //压缩成zip文件
      ZipRunnable zipRunnable = new ZipRunnable(filePath, zipFilePath);
      // run() is called directly, so zipping finishes on this thread before the record is built.
      zipRunnable.run();
      //file path
      record.setRecordPath(filePath);
      record.setZippedRecordPath(zipFilePath);

      //Sync Mask
      long length = FileUtils.getFileLength(filePath);
      // Ceiling division by 65536-byte blocks. Example: 150 000 bytes gives 2 + 1 = 3 blocks and
      // mask "000"; 131 072 bytes gives exactly 2 and mask "00".
      int nbOfBlocks = (int) length / 65536          //数据块字节长度 65536
          + ((length % 65536 == 0) ? 0 : 1);     //数据总字节最小数据块计数
      StringBuffer mask = new StringBuffer(); //每个数据块一位的同步状态字符串
      for (int i = 0; i < nbOfBlocks; i++) {
        mask.append('0'); //初始均为"0"
      }
      record.setSyncMask(mask.toString());
      //user id
      record.setUserId(user.getUserId());

      //CollectStatus
      String collectStatusJsonString = "";
      if (collectStatus != null) {
        try {
          // Stays an empty string when the status is null.
          collectStatusJsonString = new Gson().toJson(collectStatus);
        } catch (JsonSyntaxException jse) {
          jse.printStackTrace();
          Log.e(TAG, "doInBackground: JsonSyntaxException happens." + jse.toString());
        }
      }
      record.setBodyStatus(collectStatusJsonString);              //set the collectStatus json string

      //采集部位
      record.setCollectPosition(collectPosition);
      //MicGain数组
      record.setGainArray(Arrays.toString(gainList.toArray()));
      //当前电池电量
      record.setBatteryPower(batteryPower);

      //pcg8kOnly to be true for PCG FW.
      record.setPcg8kOnly(true);
      //sample rate of the PCG
      record.setSampleRatePcg(sampleRate);
      //body temperature Json String
      if (bodyTemperatures.size() > 0) {
        record.setTemperatureArray(Arrays.toString(bodyTemperatures.toArray()));
      }
      //output to the database
      record.save();

      //修改本地数据库统计量
      int recordNumber = user.getRecordNumber();
      user.setRecordNumber(recordNumber + 1);
      user.save();

      BleConstants.enabled = true;

      //返回当前记录ID
      return record.getRecordId();
    }

    @Override
    protected void onPostExecute(String recordId) {
      super.onPostExecute(recordId);

      Intent intent = new Intent();
      intent.putExtra("record_id", recordId);
      intent.setClass(CollectLungActivity.this, ReplayLung8KActivity.class);
      startActivity(intent);
      finish();
    }
  }

  /**
   * 60 s at a 500 ms interval gives about 120 onInterval calls before onFinish.
   */
  private void initTimer() {
    collectTimer = new WxTimer();
    collectTimer.setTotalTime(totalSeconds * 1000);           //total time in millisec
    collectTimer.setIntervalTime(500);                        //set interval time
    collectTimer.setTimerLiener(timeListener);          //register the timing listener
  }

  /**
   * Maps the service's status text to a code; the strings must match exactly, and unknown text is
   * ignored.
   */
  private void initStatusReceiver() {
    Log.d(TAG, "initBroadcastReceiver() called");
    statusReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive() called with: intent = [" + intent + "]");
        String action = intent.getAction();
        if (action.equals("com.evremex.wxhealth.ClassicCollectService.CollectStatus")) {
          String msg = intent.getStringExtra("com.evremex.wxhealth.ClassicCollectService.CollectMSG");
          int resultCode = -1;
          switch (msg) {
            case "Connecting to the firmware.":
              resultCode = 0;  //FW_CONNECTING
              break;
            case "Connected to the firmware.":
              resultCode = 1;  //FW_CONNECTED
              break;
            case "Connect the firmware failed.":
              resultCode = 2;
              break;
          }
          switch (resultCode) {
            case 0:
              Log.d(TAG, "onReceive: connecting, show progressDialog.");
              //固件开始连接时显示进度对话框
              if (connectingDialog == null) {
                connectingDialog = ProgressDialog.show(CollectLungActivity.this, getString(R.string.info), getString(R.string.bluetooth_connecting));
              } else {
                if (!connectingDialog.isShowing()) {
                  connectingDialog.show();
                }
              }
              break;
            // The 60 s count starts only after connection, so connect time is not part of the
            // recording.
            case 1:
              if (connectingDialog != null && connectingDialog.isShowing()) {
                connectingDialog.dismiss();
              }
              isCollecting = true;
              collectTimer.start();  //start the counting after getting the CONNECTED message
              break;
            // Cancels the timer and stops the service, then picks a dialog. With Bluetooth not
            // ready, confirm opens Bluetooth settings. When no device matches isWxFirmware,
            // confirm opens SettingsActivity, but only for non-trial sessions. Otherwise confirm
            // only closes the screen.
            case 2:
              Log.d(TAG, "onReceive: MSG_FW_CONNECT_FAILED, stop collecting process.");
              collectTimer.cancel();
              if (connectingDialog != null && connectingDialog.isShowing()) {
                connectingDialog.dismiss();
              }
              isCollecting = false;
              collectService.stopCollect();
              if (!isBluetoothReady()) {
                showResultDialog(getString(R.string.title_cannot_record),
                    getString(R.string.open_bluetooth_err),
                    true, false);
              } else if (!hasWxDevice()) {
                showResultDialog(getString(R.string.title_cannot_record),
                    getString(R.string.lung_not_paired),
                    false, !isTrial);
              } else {
                showResultDialog(getString(R.string.title_cannot_record),
                    getString(R.string.is_connecting),
                    false, false);
              }
              break;
          }
        }
      }
    };
  }

  /**
   * True only when the helper exists and both b() and c() return true.
   */
  private boolean isBluetoothReady() {
    return bluetoothHelper != null && bluetoothHelper.b() && bluetoothHelper.c();
  }

  /**
   * Returns true at the first device in the set from a() that isWxFirmware accepts, and false for
   * an empty set.
   */
  private boolean hasWxDevice() {
    Set<BluetoothDevice> deviceSet = bluetoothHelper.a();
    for (BluetoothDevice device : deviceSet) {
      if (isWxFirmware(device)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Matching ignores case: the name must equal a fixed name or start with "wx". Example: "WX-1234"
   * becomes "wx-1234" and matches; a null or empty name does not.
   */
  private boolean isWxFirmware(BluetoothDevice device) {
    Log.d(TAG, "isWxFirmWare() called with: device = [" + device.getName() + "]");
    if (device == null) {
      return false;
    } else {
      String deviceName = device.getName();
      if (TextUtils.isEmpty(deviceName)) {
        return false;
      } else {
        if (deviceName.toLowerCase().equals("amp'ed up!".toLowerCase()) || deviceName.toLowerCase().startsWith("wx")) {
          return true;
        } else {
          return false;
        }
      }
    }
  }

  /**
   * The dialog cannot be dismissed, so confirm is the only way out, and it always finishes the
   * activity. Flags (true, false) open Bluetooth settings first, (false, true) open
   * SettingsActivity, and other combinations only finish.
   */
  private void showResultDialog(String title, String message, boolean isBluetoothOff, boolean isNoBond) {
    com.yarolegovich.lovelydialog.LovelyStandardDialog dialog = new com.yarolegovich.lovelydialog.LovelyStandardDialog(this);
    dialog.setCancelable(false)
        .setTopColorRes(R.color.colorPrimary)
        .setButtonsColorRes(R.color.colorPrimaryDark)
        .setIcon(R.drawable.ic_microphone)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.confirm, v -> {
          if (isBluetoothOff && !isNoBond) {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
          } else if (!isBluetoothOff && isNoBond) {
            ActivityUtils.startActivity(SettingsActivity.class);
          }
          CollectLungActivity.this.finish();
        })
        .show();
  }
}
