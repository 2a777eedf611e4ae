/*
 * A bound service that opens an RFCOMM link to a paired device whose name matches the firmware
 * Bluetooth name in DevicePrefs, then hands the socket to a FirmwareReceiver. Clients call
 * CollectBinder.startCollect, which stores the handler, gain, sample rate and optional record file
 * and runs ConnectFwTask off the main thread. When that task succeeds, its onPostExecute builds
 * the receiver and, if a file name is set, a FirmwareDataRecorder over the same ring buffer.
 * stopCollect and reconnect tear the receiver down, and sendStatus reports progress through local
 * broadcasts. The binder, both tasks and onDestroy all share the socket, receiver and buffer
 * fields.
 */
package com.evremex.health.main.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.BleConstants;
import com.evremex.health.core.codec.FirmwareDataRecorder;
import com.evremex.health.core.codec.RingBuffer;
import com.evremex.health.core.firmware.FirmwareReceiver;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.FrameEncoder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

public class ClassicCollect8kService extends Service {
    private static final String TAG = "ClassicCollect8KService";

    private CollectBinder mBinder;
    /**
     * Defaults used until startCollect supplies sample rate and gain.
     */
    private int mSampleRate = 8000;
    private int mDefaultGain = 150;

    public class CollectBinder extends Binder {
        /**
         * Start collecting signals.
         *
         * @param handler        handler to handle the message sent from the firmware connection
         * @param recordFileName the name of record file, or null if nothing is recorded.
         * @param defaultGain    the default gain of firmware.
         * @param sampleRate     the sample rate of firmware.
         */
        public void startCollect(Handler handler, String recordFileName, int defaultGain, int sampleRate) {
            Log.d(TAG, "startCollect() called with: handler = [" + handler + "], recordFileName = ["
                    + recordFileName + "], defaultGain = [" + defaultGain + "]");
            mRecordFileName = recordFileName;
            // A null file name means nothing is recorded, so the buffer is dropped and the
            // receiver built later gets null. Otherwise an existing buffer is reused and cleared,
            // so bytes from an earlier session are not recorded again.
            if (null == mRecordFileName) {
                mAudioBuffer = null;
            } else {
                if (null == mAudioBuffer) {
                    // 8192 * 4 gives a capacity argument of 32768.
                    mAudioBuffer = new RingBuffer(8192 * 4);
                }
                mAudioBuffer.clear();
            }
            mHandler = handler;
            mDefaultGain = defaultGain;
            mSampleRate = sampleRate;
            // A new task is made each time because an AsyncTask instance can execute only once.
            mConnectTask = new ConnectFwTask();
            mConnectTask.execute();
        }

        /**
         * A pending connect is cancelled with cancel(false), so its background work still finishes
         * and onCancelled, not onPostExecute, gets its result. The disconnect then stops the
         * receiver on a background thread, and the recorder is stopped last, on the calling
         * thread.
         */
        public void stopCollect() {
            if (mConnectTask != null) {
                mConnectTask.cancel(false);
            }
            new DisconnectFwTask().execute();
            if (null != mRecordFileName) {
                stopRecord();
            }
        }

        public void setGain(int gain) {
            // Until a connect succeeds there is no receiver, so the gain change is dropped;
            // mDefaultGain is not updated here.
            if (mFirmwareConnection!=null){
                mFirmwareConnection.setGain(gain);
            }
        }

        /**
         * Stops the current receiver and waits until it reports that it is not running. It then
         * pauses three seconds on the calling thread and starts a fresh ConnectFwTask with the
         * stored handler, gain and rate.
         */
        public void reconnect() {
            Log.d(TAG, "reConnectFW() called.");

            if (mFirmwareConnection != null) {
                mFirmwareConnection.stop();

                while (mFirmwareConnection.isRunning()) {

                }
                mFirmwareConnection = null;
            }

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // While recording, eight copies of one encoded frame are written into the buffer. Each
            // copy is written only if free space strictly exceeds its length, so a nearly full
            // buffer skips copies instead of taking them.
            if (mAudioBuffer != null) {
                byte[] sPY = FrameEncoder.encode((float) -1500, 0f, (float) -1500, 0f).getBytes();
                AppLogger.errorTag("ClassicCollectService", "reConnectFW, mark eight 0.01f: " + Arrays.toString(sPY));
                for (int i = 0; i < 8; i++) {
                    if (mAudioBuffer.free() > sPY.length) {
                        mAudioBuffer.write(sPY, sPY.length);
                    }
                }
            }

            mConnectTask = new ConnectFwTask();
            mConnectTask.execute();
        }
    }

    private FirmwareDataRecorder mRecorder = null;
    private FirmwareReceiver mFirmwareConnection = null;
    private ConnectFwTask mConnectTask = null;
    private Handler mHandler = null;
    private BluetoothDevice mFwDevice = null;
    private BluetoothSocket mBtSocket = null;
    private RingBuffer mAudioBuffer = new RingBuffer(8192 * 4);
    private String mRecordFileName;
    private LocalBroadcastManager mBroadcastManager;

    /**
     * The recorder takes mRecordFileName and mAudioBuffer as they stand, so startCollect must set
     * them before the connect task gets here.
     */
    private void startRecord() {
        Log.d(TAG, "startRecord: ");
        mRecorder = new FirmwareDataRecorder(mAudioBuffer, mRecordFileName);
    }

    /**
     * Blocks until the recorder thread ends, then drops the recorder so the mRecorder == null
     * check in onPostExecute lets a later session create a new one.
     */
    private void stopRecord() {
        Log.d(TAG, "stopRecord: ");
        if (null != mRecorder) {
            mRecorder.stopRecording();
            while (mRecorder.isThreadAlive()) {
            }
            mRecorder = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind() called with: intent = [" + intent + "]");
        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate() called.");
        super.onCreate();
        mBinder = new CollectBinder();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() called.");
        // Besides stopping the receiver, the socket is closed here directly, which also covers a
        // socket that is connected but not yet handed to a receiver.
        if (mConnectTask != null) {
            mConnectTask.cancel(false);
        }
        // The fields stay set: a DisconnectFwTask still running reads them.
        FirmwareReceiver receiver = mFirmwareConnection;
        if (receiver != null) {
            receiver.stop();
        }
        BluetoothSocket socket = mBtSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopRecord();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind() called with: intent = [" + intent + "]");
        return super.onUnbind(intent);

    }

    public void sendStatus(String msg) {
        // With a null msg the broadcast still goes out, only without the message extra.
        Intent intent = new Intent("com.evremex.wxhealth.ClassicCollectService.CollectStatus");
        if (null != msg) {
            intent.putExtra("com.evremex.wxhealth.ClassicCollectService.CollectMSG", msg);
        }
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * doInBackground returns whether a connected socket is left in mBtSocket. onPostExecute and
     * onCancelled then run on the main thread and decide whether that socket is used or closed.
     */
    private class ConnectFwTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            sendStatus("Connecting to the firmware.");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d(TAG, "ConnectFwTask doInBackground() called.");
            d.a.a.a.a bluetoothHelper = new d.a.a.a.a(
                    getApplicationContext());
            // The devices in this set are matched against the stored firmware name, and the first
            // one with an equal non-null name is kept.
            Set<BluetoothDevice> s = bluetoothHelper.a();

            if (s.size() > 0) {
                for (BluetoothDevice bt : s) {
                    if (bt.getName() != null && bt.getName().equals(
                            DevicePrefs.getInstance().getFirmwareBluetoothName())) {
                        mFwDevice = bt;
                        break;
                    }
                }
            }
            // mFwDevice is not cleared before the search, so a device found in an earlier run is
            // still used when none matches now.
            if (mFwDevice == null) {
                AppLogger
                        .errorTag(TAG,
                                "doInBackground: blueToothUtils.getFwDevice() returns null.");
                return false;
            }

            try {
                // Any earlier socket is closed before it is replaced, so only one socket is held.
                if (mBtSocket != null) {
                    mBtSocket.close();
                    mBtSocket = null;
                }
                mBtSocket = mFwDevice
                        .createInsecureRfcommSocketToServiceRecord(BleConstants.sppUuid);
                AppLogger.debugTag(TAG, "ConnectFwTask doInBackground: mBtSocket = " + mBtSocket);
                if (mBtSocket == null) {
                    AppLogger.errorTag(TAG, "doInBackground: mBtSocket = null.");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // Establish the connection. This will block until it connects.
            try {
                mBtSocket.connect();
                AppLogger.debugTag(TAG, "Bluetooth socket connected");
            } catch (IOException e) {
                AppLogger.errorTag(TAG, "doInBackground: " + e.toString());
                // One retry is made with a newly created socket of the same kind. If that connect
                // also fails, the socket is closed and set to null, so other methods do not get a
                // socket that never connected.
                try {
                    AppLogger.errorTag(TAG, "trying fallback...");

                    if (mBtSocket != null) {
                        mBtSocket.close();
                        mBtSocket = null;
                    }
                    mBtSocket = mFwDevice
                            .createInsecureRfcommSocketToServiceRecord(BleConstants.sppUuid);

                    mBtSocket.connect();
                    AppLogger.debugTag(TAG, "Bluetooth socket connected");
                } catch (IOException e1) {
                    e1.printStackTrace();
                    if (mBtSocket != null) {
                        try {
                            mBtSocket.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                        mBtSocket = null;
                    }
                    AppLogger.errorTag(TAG,
                            "Couldn't establish Bluetooth connection!");
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "onPostExecute() called with: result = [" + result + "]");
            super.onPostExecute(result);
            if (result) {
                sendStatus("Connected to the firmware.");

                // The receiver gets the socket, the handler, the buffer, and the gain and rate
                // from startCollect. The recorder is created after it, at most once per session,
                // and uses the same buffer.
                mFirmwareConnection = new FirmwareReceiver(mBtSocket, mHandler,
                        mAudioBuffer, mDefaultGain, mSampleRate);

                AppLogger.debugTag(TAG, "onPostExecute: mRecordFileName = " + mRecordFileName);
                if (null != mRecordFileName && mRecorder == null) {
                    startRecord();
                }
            } else {
                sendStatus("Connect the firmware failed.");
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            Log.d(TAG, "onCancelled() called with: result = [" + result + "]");
            // This runs instead of onPostExecute when the task was cancelled. result is true only
            // when a connected socket exists, and that socket is closed because no receiver will
            // take it.
            if (result != null && result && mBtSocket != null) {
                try {
                    mBtSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mBtSocket = null;
            }
        }
    }

    private class DisconnectFwTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "DisconnectFwTask doInBackground:");
            // When no receiver exists, as after a failed or cancelled connect, nothing is closed
            // here.
            if (mFirmwareConnection != null) {
                mFirmwareConnection.stop();

                while (mFirmwareConnection.isRunning()) {
                }
                mFirmwareConnection = null;

                try {
                    Log.d(TAG, "DisconnectFwTask doInBackground: close the Bluetooth Socket.");
                    mBtSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mBtSocket = null;
            }
            return null;
        }
    }
}
