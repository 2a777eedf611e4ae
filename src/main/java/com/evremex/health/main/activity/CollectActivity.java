/*
 * Runs one timed signal-collection session with a Bluetooth device through a bound collect
 * service, draws the incoming frames and, outside trial mode, saves the run as a database record.
 * initView reads the intent extras, picks a starting gain, prepares the timer, handler and
 * receiver, then binds the service, and the bind callback calls startCollect, which gives the
 * binder the handler, an output file path and the gain. The service reports connection state by
 * local broadcast and data by messages to the static handler. A "connected" broadcast starts the
 * timer, and the timer's finish, a tap on the timer button or onPause ends the run through
 * stopCollect. For a saved record, SaveRecordTask starts the analysis service, and its result
 * broadcast opens the replay screen and closes this one.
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

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.OnTouch;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SnackbarUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evremex.health.R;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.BleConstants;
import com.evremex.health.core.CollectPosition;
import com.evremex.health.core.CollectStatus;
import com.evremex.health.core.Gender;
import com.evremex.health.core.algorithm.ZipRunnable;
import com.evremex.health.core.codec.SignalFrame;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.service.AutoAnalyzeService;
import com.evremex.health.main.service.ClassicCollectService;
import com.evremex.health.main.view.TimerButton;
import com.evremex.health.main.view.WaveformView;
import com.evremex.health.main.widget.WxTimer;
import com.evremex.health.util.DateFormatter;
import com.evremex.health.util.ToastHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CollectActivity extends BaseActivity {
	/**
	 * Static so the service can be handed one shared handler; initHandler replaces it each time
	 * the activity is created, and CollectHandler holds the activity only weakly.
	 */
	private static Handler collectHandler;
	@BindView(R.id.btn_gain)
	Button btnGain;
	@BindView(R.id.timer_btn)
	TimerButton timerBtn;
	@BindView(R.id.tv_collect_headline)
	TextView tvCollectHeadline;
	@BindView(R.id.tv_collect_hr)
	TextView tvCollectHr;
	@BindView(R.id.view_waveform)
	WaveformView viewWaveform;
	private ProgressDialog progressDialog;
	private BroadcastReceiver statusReceiver;
	/**
	 * Created in initView and read by isFirmwareConnected and hasWxDevice to choose which failure
	 * dialog to show.
	 */
	private d.a.a.a.a bluetoothHelper;
	/**
	 * Set to the creation time, then updated on each back press that does not exit, so only a
	 * second press within one second leaves.
	 */
	private long lastBackPressTime = System.currentTimeMillis();
	/**
	 * Whether the collect activity is launched by trial operation or not.
	 */
	private boolean trialMode = false;
	/**
	 * Default: P.
	 */
	private String collectPosition = CollectPosition.P.getValue();
	/**
	 * Default collect time is 1 minute.
	 */
	private int totalSeconds = 60;
	/**
	 * Built by initTimer with a 60 s total and 500 ms ticks; started only when the service
	 * broadcasts that the firmware is connected.
	 */
	private WxTimer timer = null;
	/**
	 * True from the "connected" broadcast until stopCollect, a connect failure or a reconnect
	 * abort; back press, the gain button, the timer button and onPause all check it.
	 */
	private boolean collecting = false;
	/**
	 * Count of consecutive timeout or corrupted-data messages; any other message key resets it to
	 * zero in CollectHandler.
	 */
	private int reconnectCount = 0;
	/**
	 * One entry per timer tick holding the gain at that moment, so a gain change during a run
	 * shows up from the next tick; saved as the record's gain array.
	 */
	private List<Integer> gainList;
	/**
	 * Starting gain chosen in initView from age and gender, then replaced when the gain dialog is
	 * confirmed.
	 */
	private int gainTarget;
	/**
	 * Working value of the gain dialog's seek bar; only copied into gainTarget when the dialog is
	 * confirmed.
	 */
	private int pendingGain;
	private List<Float> temperatureList;
	/**
	 * Last value reported by the firmware voltage message; stored on the saved record.
	 */
	private int batteryPower;
	/**
	 * Ids of records saved by this activity; the whole list goes to the analysis service each time
	 * a record is saved.
	 */
	private volatile ArrayList<String> recordIds = new ArrayList<>();
	/**
	 * Starts empty, and in initView is replaced by the entry stored for this user id in
	 * BleConstants.collectStatusByDevice, if one exists; serialized to JSON when a record is
	 * saved.
	 */
	private CollectStatus collectStatus;
	private User user;
	/**
	 * Output file of the current run, set by startCollect and passed to SaveRecordTask.
	 */
	private String dataFilePath;

	private ClassicCollectService.CollectBinder collectBinder;

	/**
	 * Binding completes asynchronously on the main thread, so onServiceConnected runs after
	 * initView has returned and the gain and user it reads are already set.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("CollectActivity", "onServiceConnected() called.");
			collectBinder = (ClassicCollectService.CollectBinder) service;
			startCollect();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("CollectActivity", "onServiceDisconnected() called.");
		}
	};

	/**
	 * Returns false at once when the helper is null; otherwise both helper checks must pass.
	 */
	private boolean isFirmwareConnected() {
		return bluetoothHelper != null && bluetoothHelper.b() && bluetoothHelper.c();
	}

	/**
	 * True as soon as one device from the helper's list passes isWxFirmware; false for an empty
	 * list.
	 */
	private boolean hasWxDevice() {
		for (BluetoothDevice device : bluetoothHelper.a()) {
			if (isWxFirmware(device)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches by name only, case-insensitively: one fixed device name, or any name that starts
	 * with "wx". A null or empty name never matches.
	 */
	private boolean isWxFirmware(BluetoothDevice device) {
		Log.d("CollectActivity", "isWxFirmWare() called with: device = [" + device.getName() + "]");
		if (device == null) {
			return false;
		}
		String deviceName = device.getName();
		if (!TextUtils.isEmpty(deviceName) && (deviceName.toLowerCase().equals("amp'ed up!".toLowerCase()) || deviceName
			.toLowerCase().startsWith("wx"))) {
			return true;
		}
		return false;
	}

	/**
	 * Reloads the user because the current user may have changed; outside trial mode nothing
	 * starts without a user.
	 */
	private void startCollect() {
		Log.d("CollectActivity", "startCollect() called");
		loadUser();
		if (!trialMode && user == null) {
			showUserAddDialog();
			return;
		}

		// The date-and-time stamp keeps each run's file name distinct per user, e.g. a user id
		// plus the stamp plus ".txt".
		String today = DateFormatter.format(new Date());
		if (!trialMode) {
			// One file per user per run, named userId_<date and time>.txt in the user's data folder.
			dataFilePath = user.getDataFolder() + user.getUserId() + "_" + today + ".txt";
		} else {
			// Trial runs have no user, so their files go to a fixed folder on external storage
			// with a "trial_" prefix.
			dataFilePath = Environment.getExternalStorageDirectory().getPath() + "/WxHealth/data/" + "trial_" + today +
				".txt";
		}
		collectBinder.startCollect(collectHandler, dataFilePath, gainTarget);
	}

	/**
	 * Clears the collecting flag first so that later ticks, taps or handler messages do not stop
	 * the run twice; with success false, nothing else happens.
	 */
	private void stopCollect(boolean success) {
		Log.d("CollectActivity", "stopCollect: success = " + success);
		collecting = false;
		if (success) {
			// The progress dialog is only shown while the window can still display it, e.g. not
			// when this is called from onPause.
			if (isActivityForeground() && !isFinishing()) {
				showProgressDialog(getString(R.string.save_data_in_progress));
			}
			// Pausing the timer stops further onInterval ticks, and with them further gain
			// entries, before the service stops.
			timer.pause();
			collectBinder.stopCollect();
			if (trialMode) {
				showResultDialog(getString(R.string.trial_collect_finished), getString(R.string.you_are_done), false,
					false);
			} else {
				// Saving zips and queries files, so it runs off the main thread; trial runs skip
				// saving and only show the finished dialog.
				new SaveRecordTask(dataFilePath).execute();
			}
		}
	}

	/*
		Save a record and insert it into the database.
		 */
	private class SaveRecordTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Path of the raw text file; the zip path is derived from it by replacing ".txt" with
		 * ".zip".
		 */
		private String filePath = null;

		public SaveRecordTask(String filePath) {
			this.filePath = filePath;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Log.d("CollectActivity", "SaveRecordTask doInBackground:");
			if (FileUtils.getFileLength(filePath) <= 0) { // Nothing was collected, no need to save this record.
				return null;
			}
			Record record = new Record();
			String zippedFilePath = filePath.replace(".txt", ".zip");
			// Runs the zip synchronously on this background thread, so the zip is finished before
			// the record refers to it.
			new ZipRunnable(filePath, zippedFilePath).run();
			record.setRecordPath(filePath);
			record.setZippedRecordPath(zippedFilePath);

			long fileLength = FileUtils.getFileLength(filePath);
			int eachBlockLength = 65536;
			// 计算出有多少个block，然后生成初始的syncMask。
			int dataBlockCount = (int) fileLength / eachBlockLength + (((fileLength % eachBlockLength) == 0) ? 0 : 1);
			StringBuffer syncMaskBuffer = new StringBuffer();
			for (int i = 0; i < dataBlockCount; i++) {
				syncMaskBuffer.append('0');
			}

			record.setSyncMask(syncMaskBuffer.toString());
			record.setUserId(user.getUserId());
			// Stays empty when there is no collect status or serializing it throws.
			String bodyStatus = "";
			if (collectStatus != null) {
				try {
					Gson gson = new Gson();
					bodyStatus = gson.toJson(collectStatus);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					Log.e("CollectActivity", "doInBackground: JsonSyntaxException happens." + e.toString());
				}
			}
			record.setBodyStatus(bodyStatus);
			record.setCollectPosition(collectPosition);
			record.setGainArray(Arrays.toString(gainList.toArray()));
			record.setBatteryPower(batteryPower);
			// The temperature array is left unset when no temperatures were gathered.
			if (temperatureList.size() > 0) {
				record.setTemperatureArray(Arrays.toString(temperatureList.toArray()));
			}
			record.save();

			// The list keeps growing across saves, so the analysis service receives every id saved
			// by this activity, not only the newest.
			recordIds.add(record.getRecordId());
			Intent intent = new Intent();
			intent.putStringArrayListExtra("record_ids", recordIds);
			intent.setClass(CollectActivity.this, AutoAnalyzeService.class);
			startService(intent);
			int recordNumber = user.getRecordNumber();
			user.setRecordNumber(recordNumber + 1);
			user.save();
			BleConstants.enabled = true;
			return null;
		}
	}

	/**
	 * Drives the countdown display and per-tick bookkeeping; onFinish ends a run that reached full
	 * time as a successful one.
	 */
	private WxTimer.TimeListener timeListener = new WxTimer.TimeListener() {
		@Override
		public void onFinish() {
			Log.d("CollectActivity", "WxTimer.TimeListener onFinish: ");
			stopCollect(true);
		}

		@Override
		public void onInterval(long l) {
			// The value is treated as milliseconds left, e.g. 49750 shows as 49 seconds.
			timerBtn.setRemainedSeconds((int) l / 1000);
			gainList.add(gainTarget);

			// A 500 ms tolerance lets a tick near the 50 s and 35 s marks switch the headline even
			// when no tick lands exactly on them; e.g. l = 49750 gives |49750 - 50000| = 250, so
			// the headline changes.
			if (Math.abs(l - 50000) < 500) {
				tvCollectHeadline.setText(R.string.headline_cun_guan_chi);
			}

			if (Math.abs(l - 35000) < 500) {
				tvCollectHeadline.setText(R.string.headline_wave_contour);
			}
		}
	};

	/**
	 * Every path through the single button finishes the activity. The flags pick an extra
	 * destination first: (true, false) opens the system Bluetooth settings, (false, true) opens
	 * SettingsActivity, and any other pair only finishes.
	 */
	private void showResultDialog(String title, String message, boolean isNoFirmWare, boolean isNoPermission) {
		com.yarolegovich.lovelydialog.LovelyStandardDialog dialog = new com.yarolegovich.lovelydialog.LovelyStandardDialog(this);
		dialog.setCancelable(false);
		dialog.setTopColorRes(R.color.colorPrimaryDark);
		dialog.setButtonsColorRes(R.color.colorPrimary);
		dialog.setIcon(R.drawable.information48);
		dialog.setTitle(title);
		dialog.setTitleGravity(Gravity.CENTER_HORIZONTAL);
		dialog.setMessage(message);
		dialog.setMessageGravity(Gravity.CENTER);
		dialog.setPositiveButton(R.string.see_you_later, v -> {
			if (isNoFirmWare && !isNoPermission) {
				startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
			} else if (!isNoFirmWare && isNoPermission) {
				ActivityUtils.startActivity(SettingsActivity.class);
			}
			finish();
		});
		dialog.show();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_collect;
	}

	@Override
	protected boolean isLoginRequired() {
		return false;
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		// Reads the launch extras before anything that depends on trial mode or position.
		trialMode = getIntent().getBooleanExtra("is_trial", false);
		collectPosition = getIntent().getStringExtra("collect_pos");
		timerBtn.setTotalSeconds(totalSeconds);
		String title = trialMode ? getString(R.string.toolbar_collect_trial) :
			getString(R.string.toolbar_collect) + "-" + CurrentUserPrefs.getInstance().getCurrentUserName();
		setTitleText(title);
		bluetoothHelper = new d.a.a.a.a(CollectActivity.this);
		// Keeps the screen on for the run; onDestroy clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initTimer();
		initHandler();
		initStatusReceiver();
		// Binding is requested before the gain is computed below, which works because the
		// connection callback cannot run until this method returns.
		initService();

		// Default gain for trial mode or when no user is found.
		gainTarget = 150;
		gainList = new ArrayList<>();
		temperatureList = new ArrayList<>();
		collectStatus = new CollectStatus();
		if (!trialMode) {
			loadUser();

			if (user != null) {
				// Age and gender set the gain, e.g. a 45-year-old woman gets 200, a 25-year-old
				// man 100 and an 8-year-old 50.
				if (user.getAge() <= 10) {
					gainTarget = 50;
				} else if (user.getAge() > 10 && user.getAge() < 40) {
					gainTarget = (user.getGender() == Gender.MALE.getCode()) ? 100 : 150;
				} else {
					gainTarget = (user.getGender() == Gender.MALE.getCode()) ? 150 : 200;
				}
			}

			if (user != null) {
				String deviceId = user.getUserId();
				// The status map is looked up with the user id as its key.
				if (BleConstants.collectStatusByDevice.containsKey(deviceId)) {
					collectStatus = BleConstants.collectStatusByDevice.get(deviceId);
					Log.d("CollectActivity", "initView: collectStatus = " + collectStatus.toString());
				}
			}
		}
	}

	private void initTimer() {
		timer = new WxTimer();
		// Total time in milliseconds, e.g. 60 s gives 60000 ms, with a tick every 500 ms.
		timer.setTotalTime(totalSeconds * 1000);
		timer.setIntervalTime(500);
		timer.setTimerLiener(timeListener);
	}

	private void initHandler() {
		Log.d("CollectActivity", "initHandler.");
		collectHandler = new CollectHandler(this);
	}

	private void initStatusReceiver() {
		Log.d("CollectActivity", "initBroadcastReceiver() called");
		// Handles two broadcast actions: collect status from the service, which drives the
		// progress dialog, the collecting flag and the timer; and the analysis result, which opens
		// the replay screen and finishes.
		statusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("CollectActivity", "onReceive() called with: intent = [" + intent + "]");
				if (intent.getAction().equals("com.evremex.wxhealth.ClassicCollectService.CollectStatus")) {
					String msg = intent.getStringExtra("com.evremex.wxhealth.ClassicCollectService.CollectMSG");

					// The message is matched by exact text, so any other text is ignored.
					switch (msg) {
						case "Connect the firmware failed.":
							Log.d("CollectActivity", "onReceive: MSG_FW_CONNECT_FAILED, stop collecting process.");
							// A connect failure cancels the timer and stops the service before the
							// dialog explains the cause.
							timer.cancel();
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							collecting = false;
							collectBinder.stopCollect();
							// The dialog is chosen in this order: helper not connected leads to
							// Bluetooth settings; no matching device by name leads to the app
							// settings outside trial mode; anything else only explains.
							if (!isFirmwareConnected()) {
								showResultDialog(getString(R.string.connection_failed), getString(R.string
									.connection_failed_detail2), true, false);
							} else if (!hasWxDevice()) {
								showResultDialog(getString(R.string.connection_failed), getString(R.string
										.connection_failed_detail4), false,
									!trialMode);
							} else {
								showResultDialog(getString(R.string.connection_failed), getString(R.string
									.connection_failed_detail1), false, false);
							}
							break;
						case "Connected to the firmware.":
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							collecting = true;
							// Time starts counting only after the firmware is connected, so time
							// spent connecting is not part of the collection time.
							timer.start();
							break;
						case "Connecting to the firmware.":
							Log.d("CollectActivity", "onReceive: connecting, show progressDialog.");
							if (progressDialog == null) { // 两种情况，第一次连接时，需要显示progress dialog; 第二次连接时，需要重新显示dialog，
								progressDialog = ProgressDialog
									.show(CollectActivity.this, getString(R.string.connecting),
										getString(R.string.please_wait));
							} else if (!progressDialog.isShowing()) {
								progressDialog.show();
							}
							break;
						default:
							break;
					}
				} else if (intent.getAction().equals("com.evremex.health.AutoAnalysisService.Result")) {
					Log.d("CollectActivity", "onReceive: AUTO_ANALYZE_RESULT.");
					ArrayList<String> recordIds = intent.getStringArrayListExtra(
						"Auto Analyze Finished for Record Id List");
					// The last id in the list is the newest record, and that one is replayed; the
					// activity finishes even when the list is empty.
					if (recordIds != null && recordIds.size() > 0) { // 进入分析结果详情页。
						Intent replayIntent = new Intent();
						replayIntent.putExtra("record_id", recordIds.get(recordIds.size() - 1));
						replayIntent.setClass(CollectActivity.this, ReplayActivity.class);
						startActivity(replayIntent);
					}
					finish();
				}
			}
		};
	}

	private void initService() {
		Log.d("CollectActivity", "initService() called");
		// BIND_AUTO_CREATE creates the service if needed; onDestroy unbinds it.
		bindService(new Intent(this, ClassicCollectService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onBackPressed() {
		// While not collecting, back presses are ignored by this override.
		if (collecting) {
			// 判断连续按下两次，则 super.onBackPressed()，
			// 一次若未采集完成，toast提示不要取消采集。
			if (System.currentTimeMillis() - lastBackPressTime < 1000) {
				super.onBackPressed();
			} else {
				lastBackPressTime = System.currentTimeMillis();
				ToastHelper.showLong(getString(R.string.record_quit_tip));
			}
		}
	}

	@OnClick(R.id.btn_gain)
	public void onClick(View view) {
		Log.d("CollectActivity", "onClick: btn_gain");
		// Gain can only be changed while a run is live, because the dialog sends the new value
		// straight to the binder.
		if (collecting) {
			showGainDialog();
		}
	}

	@Override
	protected void onDestroy() {
		Log.d("CollectActivity", "onDestroy() called");
		unbindService(serviceConnection);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		Log.d("CollectActivity", "onPause: ");
		super.onPause();
		if (collecting) {
			// Leaving the screen mid-run ends the run as a success, so the partial file is still
			// saved.
			stopCollect(true);
		}
	}

	@Override
	public void onResume() {
		Log.d("CollectActivity", "onResume() called");
		super.onResume();
	}

	@Override
	public void onStart() {
		Log.d("CollectActivity", "onStart() called");
		super.onStart();

		// Filter the actions.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evremex.wxhealth.ClassicCollectService.CollectStatus");
		filter.addAction("com.evremex.health.AutoAnalysisService.Result");
		// Registered here and unregistered in onStop, so broadcasts only arrive while the activity
		// is started.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
	}

	@Override
	public void onStop() {
		Log.d("CollectActivity", "onStop() called");
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
		super.onStop();
		// Stopping the activity also ends it, so each session starts from a fresh launch.
		if (!isFinishing()) {
			finish();
		}
	}

	/**
	 * Set on ACTION_DOWN; ACTION_UP only counts as a click after it.
	 */
	boolean timerPressed = false;

	@OnTouch(R.id.timer_btn)
	public boolean onTimerButtonTouched(MotionEvent motionEvent) {
		int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
			case MotionEvent.ACTION_POINTER_UP:
				Log.d("CollectActivity", "onTimerButtonTouched: timer_btn ACTION_POINTER_UP");
				break;
			case MotionEvent.ACTION_UP:
				Log.d("CollectActivity", "onTimerButtonTouched: timer_btn ACTION_UP");
				if (timerPressed) {
					Log.d("CollectActivity", "onTimerButtonTouched: timer_btn performClick");
					timerBtn.performClick();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				Log.d("CollectActivity", "onTimerButtonTouched: timer_btn ACTION_MOVE");
				break;
			case MotionEvent.ACTION_DOWN:
				Log.d("CollectActivity", "onTimerButtonTouched: timer_btn ACTION_DOWN");
				timerPressed = true;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				Log.d("CollectActivity", "onTimerButtonTouched: timer_btn ACTION_POINTER_DOWN");
				break;
			default:
				break;
		}
		return true;
	}

	@OnClick(R.id.timer_btn)
	public void onViewClicked() {
		Log.d("CollectActivity", "onViewClicked: timer_btn");
		if (collecting) {
			stopCollect(true);
		}
	}

	@OnLongClick(R.id.timer_btn)
	public boolean onViewLongClicked() {
		Log.d("CollectActivity", "onViewLongClicked: timer_btn");

		// Returning false leaves the long press unhandled.
		return false;
	}

	/**
	 * Receives service messages on the main thread. Each message's bundle must hold a "Key"
	 * string, plus a serializable SignalFrame under "Data" for frame updates or a string under
	 * "Data" for anything else.
	 */
	private static class CollectHandler extends Handler {
		private final WeakReference<CollectActivity> activityRef;

		public CollectHandler(CollectActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The weak reference is empty once the activity has been collected, and messages after
			// that are dropped.
			if (activityRef.get() == null) {
				Log.d("CollectActivity", "handleMessage: activity not exist");
				return;
			}
			Bundle bundle = msg.getData();
			String key = bundle.getString("Key");
			// Only timeout and corrupted-data keys extend the failure streak; any other key, frame
			// updates included, resets it.
			if (key.equals("FW_TIMEOUT_RECONNECT") || key.equals("FW_RECEIVE_CORRUPTED_DATA")) {
				activityRef.get().reconnectCount++;
			} else {
				activityRef.get().reconnectCount = 0;
			}
			if (key.equals("FW_DATA_UPDATE")) {
				SignalFrame signalFrame = (SignalFrame) bundle.getSerializable("Data");
				// Each frame is appended to the waveform view with a count of 256.
				activityRef.get().viewWaveform.appendSamples(signalFrame, 256);
			} else {
				String data = bundle.getString("Data");
				Log.d("CollectActivity", "handleMessage: key = " + key + ", data = " + data);
				int type = -1;
				// Maps each key to a numeric type; unknown keys stay -1, and -1, 0, 2 and 3 do
				// nothing below.
				switch (key) {
					case "HEART_RATE_UPDATE":
						type = 1;
						break;
					case "FW_SEQNUMBER_MISMATCH":
						type = 2;
						break;
					case "FW_REPORT_ERROR":
						type = 3;
						break;
					case "FW_REPORT_VOLTAGE":
						type = 4;
						break;
					case "FW_REPORT_VERSION":
						type = 5;
						break;
					case "FW_REPORT_SN":
						type = 6;
						break;
					case "FW_RECEIVE_CORRUPTED_DATA":
						type = 7;
						break;
					case "FW_TIMEOUT_RECONNECT":
						type = 8;
						break;
					case "FW_CANNOT_START":
						type = 9;
						break;
					case "UPDATE_PACKET_NUMBER":
						type = 0;
						break;
					default:
						break;
				}

				switch (type) {
					case -1:
						break;
					case 0:
						break;
					case 1:
						activityRef.get().tvCollectHr.setText(data.trim());
						break;
					case 2:
						break;
					case 3:
						break;
					case 4:
						// The voltage data must be a decimal integer string, or Integer.valueOf
						// throws.
						activityRef.get().batteryPower = Integer.valueOf(data);
						// At 15 or below, a low-battery snackbar is shown with an extra view added
						// to it.
						if (activityRef.get().batteryPower <= 15) {
							ViewGroup.LayoutParams visibility = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
							SnackbarUtils.with(activityRef.get().findViewById(android.R.id.content))
								.setMessage(activityRef.get().getString(R.string.device_battery_low_prompt))
								.setMessageColor(Color.WHITE)
								.setBgResource(R.drawable.rounded_menu)
								.setDuration(Snackbar.LENGTH_LONG)
								.show();
							SnackbarUtils.addView(R.layout.snackbar_progress, visibility);
						}
						break;
					case 5:
						DevicePrefs.getInstance().setFirmwareVersion(data.trim());
						break;
					case 6:
						DevicePrefs.getInstance().setFirmwareSerialNumber(data.trim());
						break;
					case 7:
					case 8:
						// Three failures in a row abort the run: e.g. timeout, timeout, then a
						// corrupted frame gives counts 1, 2, 3, so the first two reconnect and the
						// third stops.
						if (activityRef.get().reconnectCount >= 3) {
							activityRef.get().reconnectCount = 0;
							activityRef.get().collecting = false;
							Log.d("CollectActivity", "handleMessage: re-connect times = " + activityRef.get().reconnectCount);
							if (activityRef.get().progressDialog != null) {
								activityRef.get().progressDialog.dismiss();
							}
							activityRef.get().timer.pause();
							activityRef.get().collectBinder.stopCollect();
							if (!activityRef.get().isFirmwareConnected()) {
								activityRef.get().showResultDialog(
									activityRef.get().getString(R.string.connection_failed),
									activityRef.get().getString(R.string.connection_failed_detail2), true, false);
							} else {
								activityRef.get().showResultDialog(
									activityRef.get().getString(R.string.connection_failed),
									activityRef.get().getString(R.string.connection_failed_detail1), false, false);
							}
						} else if (activityRef.get().collecting) { // 已经在采集状态，自动重连。
							Log.d("CollectActivity", "handleMessage: re-connect the firmware.");
							activityRef.get().collectBinder.reConnectFW();
						}
						break;
					case 9:
						Log.d("CollectActivity", "handleMessage: cannot start the firmware to send data.");
						// This stops the service without changing the collecting flag; the dialog
						// then depends on whether the helper reports a connection.
						activityRef.get().collectBinder.stopCollect();
						if (!activityRef.get().isFirmwareConnected()) {
							activityRef.get().showResultDialog(
								activityRef.get().getString(R.string.connection_failed),
								activityRef.get().getString(R.string.connection_failed_detail2), true, false);
						} else {
							activityRef.get().showResultDialog(
								activityRef.get().getString(R.string.collect_timeout),
								activityRef.get().getString(R.string.collect_timeout_detail), false, false);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	// Set Gain value
	private void showGainDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setCancelable(true);
		b.setTitle(getString(R.string.alter_sensitivity));
		LinearLayout linear = new LinearLayout(this);
		linear.setOrientation(LinearLayout.VERTICAL);
		final TextView tv = new TextView(this);
		tv.setText(String.valueOf(gainTarget));
		tv.setPadding(10, 10, 10, 10);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);

		SeekBar seekbar = new SeekBar(this);
		// Range 0–250, but 0 snaps back to the last value, so the chosen gain stays between 1 and
		// 250.
		seekbar.setMax(250);
		seekbar.setProgress(gainTarget);
		pendingGain = gainTarget;
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progress < 1) {
					seekBar.setProgress(pendingGain);
				} else {
					pendingGain = progress;
				}
				tv.setText(String.valueOf(pendingGain));
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		linear.addView(seekbar);
		linear.addView(tv);

		b.setView(linear);

		b.setPositiveButton(R.string.set_sensitivity, (dialog, which) -> {
				gainTarget = pendingGain;
				collectBinder.setGain(gainTarget);
				dialog.cancel();
			}
		);

		b.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
		b.show();
	}

	private void loadUser() {
		// Looks up the user matching both the signed-in account id and the current user id; takes
		// the first match or leaves the user null when nothing matches.
		String accountId = AccountPrefs.getInstance().getAccountId();
		String userId = CurrentUserPrefs.getInstance().getCurrentUserId();
		com.orm.query.Select userb = com.orm.query.Select.from(User.class);
		com.orm.query.Condition accountCondition = com.orm.query.Condition.prop("account_id");
		accountCondition.eq(accountId);
		com.orm.query.Condition userCondition = com.orm.query.Condition.prop("user_id");
		userCondition.eq(userId);
		userb.where(new com.orm.query.Condition[]{accountCondition, userCondition});
		List<User> userList = userb.list();
		if (userList != null && userList.size() > 0) {
			user = userList.get(0);
		} else {
			user = null;
		}
	}
}
