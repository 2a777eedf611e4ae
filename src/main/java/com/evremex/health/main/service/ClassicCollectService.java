/*
 * Connects over classic Bluetooth RFCOMM to the device whose name matches a stored setting, wraps
 * the socket in a FirmwareDataReceiver and, when a record file name is given, records through a
 * ring buffer shared with that receiver. Bound clients drive it through CollectBinder:
 * startCollect stores the file name, handler and gain, then queues ConnectFwTask; stopCollect
 * cancels it, queues DisconnectFwTask and stops recording; reConnectFW tears down, marks the gap
 * in the buffer and connects again. Connection progress goes out as local broadcasts. The fields
 * firmware, btSocket, dataBuffer and recorder are shared between the binder caller's thread,
 * AsyncTask background threads and the main thread.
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

import com.evremex.health.core.BleConstants;
import com.evremex.health.core.codec.FirmwareDataReceiver;
import com.evremex.health.core.codec.FirmwareDataRecorder;
import com.evremex.health.core.codec.RingBuffer;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.FrameEncoder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

/**
 * 经典蓝牙采集服务。
 */
public class ClassicCollectService extends Service {
    private static final String TAG = "ClassicCollectService";
    /**
     * Action of every status broadcast sent by sendStatus; listeners register for this string with
     * the local broadcast manager.
     */
    private static final String BC_ACTION =
            "com.evremex.wxhealth.ClassicCollectService.CollectStatus";
    /**
     * Extra key carrying the status text; it is absent when sendStatus gets null.
     */
    private static final String BC_DATA = "com.evremex.wxhealth.ClassicCollectService.CollectMSG";

    private CollectBinder binder;

    private LocalBroadcastManager localBroadcaster;

    /**
     * Gain handed to each new FirmwareDataReceiver; 150 applies until startCollect overrides it.
     */
    private int defaultGain = 150;
    /**
     * Null means collect without recording: startCollect then drops the ring buffer and no
     * recorder is created.
     */
    private String recordFileName;

    private FirmwareDataRecorder recorder = null;
    /**
     * Volatile because it is assigned on the main thread in onPostExecute and cleared from binder
     * and AsyncTask threads; readers copy it into a local before calling it.
     */
    private volatile FirmwareDataReceiver firmware = null;
    private ConnectFwTask connectTask = null;
    private Handler callbackHandler = null;

    /**
     * Not reset between connects, so a later ConnectFwTask keeps the previous device when no name
     * matches.
     */
    private BluetoothDevice fwDevice = null;
    /**
     * Closed and cleared by ConnectFwTask before reconnecting, by onCancelled, by DisconnectFwTask
     * and by onDestroy.
     */
    private BluetoothSocket btSocket = null;

    /**
     * Null while collecting without a record file; otherwise cleared and reused on each
     * startCollect.
     */
    private RingBuffer dataBuffer = new RingBuffer(32768);

    private void startRecord() {
        Log.d(TAG, "startRecord: ");
        // Called only after a successful connect when a file name is set and no recorder exists
        // yet.
        recorder = new FirmwareDataRecorder(dataBuffer, recordFileName);
    }

    private void stopRecord() {
        Log.d(TAG, "stopRecord: ");
        if (null != recorder) {
            recorder.stopRecording();
            // Spins until the recorder's thread has exited, so the next startRecord never runs
            // beside the old one.
            while (recorder.isThreadAlive()) {
            }
            recorder = null;
        }
    }

    public class CollectBinder extends Binder {
        /**
         * Runs on the caller's thread and blocks it for the receiver wait plus three seconds
         * before queueing a new connect.
         */
        public void reConnectFW() {
            Log.d(TAG, "reConnectFW() called.");
            FirmwareDataReceiver receiver = firmware;
            if (receiver != null) {
                receiver.stop();
                // Busy-wait until the old receiver reports it has stopped, then drop it so setGain
                // and DisconnectFwTask no longer reach it.
                while (receiver.isRunning()) {
                }
                firmware = null;
            }

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Write eight marker frames into the buffer to flag the reconnection point
            if (dataBuffer != null) {
                // One encoded frame; its bytes are written eight times below.
                byte[] out = FrameEncoder.encode(-1500.0f, 0f, -1500f, 0f).getBytes();
                AppLogger.errorTag(TAG, "reConnectFW, mark eight 0.01f: " + Arrays.toString(out));
                for (int i = 0; i < 8; i++) {
                    // A frame is skipped, not split, when no more than its length is free, so
                    // fewer than eight may land.
                    if (dataBuffer.free() > out.length) {
                        dataBuffer.write(out, out.length);
                    }
                }
            }

            // The new connect reuses the handler, buffer and gain stored by the last startCollect.
            connectTask = new ConnectFwTask();
            connectTask.execute();
        }

        public void setGain(int gain) {
            FirmwareDataReceiver receiver = firmware;
            if (null != receiver) {
                // Ignored when no receiver exists; the value is not stored, so each new receiver
                // starts at defaultGain.
                receiver.setGain(gain);
            }
        }

        public void startCollect(Handler handler, String recordFileName, int defaultGain) {
            Log.d(TAG, "startCollect() called with: handler = [" + handler + "], recordFileName = [" + recordFileName + "], defaultGain = [" + defaultGain + "]");
            ClassicCollectService.this.recordFileName = recordFileName;

            if (ClassicCollectService.this.recordFileName == null) { //没有文件名，即不记录数据
                // With no buffer the receiver is built with null and reConnectFW writes no
                // markers.
                dataBuffer = null;
            } else if (dataBuffer == null) {
                dataBuffer = new RingBuffer(32768);
            } else {
                // A reused buffer is emptied so the new record does not begin with data from the
                // previous session.
                dataBuffer.clear();
            }

            callbackHandler = handler;
            ClassicCollectService.this.defaultGain = defaultGain;

            connectTask = new ConnectFwTask();
            connectTask.execute();
        }

        public void stopCollect() {
            if (connectTask != null) {
                // cancel(false) lets a running connect finish; its result then goes to
                // onCancelled, which closes a connected socket, instead of onPostExecute.
                connectTask.cancel(false);
            }
            // execute() queues on AsyncTask's default serial executor, so this disconnect runs
            // after any connect task still queued.
            new DisconnectFwTask().execute();

            // A recorder can only exist when a file name was given.
            if (ClassicCollectService.this.recordFileName != null) {
                ClassicCollectService.this.stopRecord();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind() called with: intent = [" + intent + "]");
        return binder;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate() called.");
        super.onCreate();
        // Created once per service instance; every bind returns this same binder.
        binder = new CollectBinder();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() called.");
        // Unlike stopCollect, this teardown does not wait for the receiver or recorder threads to
        // end.
        if (connectTask != null) {
            connectTask.cancel(false);
        }
        FirmwareDataReceiver receiver = firmware;
        if (receiver != null) {
            receiver.stop();
            firmware = null;
        }
        if (recorder != null) {
            recorder.stopRecording();
            recorder = null;
        }
        // btSocket stays set: a DisconnectFwTask still running closes it too.
        BluetoothSocket socket = btSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind() called with: intent = [" + intent + "]");
        return super.onUnbind(intent);
    }

    /**
     * Called from onPreExecute and onPostExecute on the main thread; a null status sends the
     * action with no extra.
     */
    public void sendStatus(String status) {
        Intent i = new Intent(BC_ACTION);
        if (status != null) {
            i.putExtra(BC_DATA, status);
        }

        localBroadcaster.sendBroadcast(i);
    }

    private class ConnectFwTask extends android.os.AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... ignore) {
            Log.d(TAG, "ConnectFwTask doInBackground() called.");

            Set<BluetoothDevice> pairedDevices = new d.a.a.a.a(getApplicationContext()).a();

            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // Picks the first device whose non-null name equals the stored firmware
                    // Bluetooth name.
                    if (device.getName() != null && device.getName().equals(DevicePrefs.getInstance().getFirmwareBluetoothName())) {
                        fwDevice = device;
                        break;
                    }
                }
            }

            if (fwDevice != null) {
                try {
                    // A socket left from an earlier connect is closed before a new one is created.
                    if (btSocket != null) {
                        btSocket.close();
                        btSocket = null;
                    }

                    // Insecure RFCOMM socket to the SPP service UUID, opened without requiring an
                    // authenticated link key.
                    btSocket = fwDevice.createInsecureRfcommSocketToServiceRecord(BleConstants.sppUuid);
                    AppLogger.debugTag(TAG, "ConnectFwTask doInBackground: mBtSocket = " + btSocket);
                    if (btSocket == null) {
                        AppLogger.errorTag(TAG, "doInBackground: mBtSocket = null.");
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                try {
                    // connect() blocks this background thread until the link is up or fails.
                    btSocket.connect();
                    AppLogger.debugTag(TAG, "Bluetooth socket connected");
                } catch (IOException e) {
                    AppLogger.errorTag(TAG, "doInBackground: " + e.toString());
                    try {
                        // The fallback is one retry on a fresh socket of the same kind; if it
                        // fails too, the socket is closed, cleared and false returned.
                        AppLogger.errorTag(TAG, "trying fallback...");
                        if (btSocket != null) {
                            btSocket.close();
                            btSocket = null;
                        }
                        btSocket = fwDevice.createInsecureRfcommSocketToServiceRecord(BleConstants.sppUuid);
                        btSocket.connect();
                        AppLogger.debugTag(TAG, "Bluetooth socket connected");
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        if (btSocket != null) {
                            try {
                                btSocket.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                            btSocket = null;
                        }
                        AppLogger.errorTag(TAG, "Couldn't establish Bluetooth connection!");
                        return false;
                    }
                }
            } else {
                AppLogger.errorTag(TAG, "doInBackground: blueToothUtils.getFwDevice() returns null.");
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "onPostExecute() called with: result = [" + result + "]");
            super.onPostExecute(result);
            if (result) {
                sendStatus("Connected to the firmware.");

                // Runs on the main thread; the receiver gets the connected socket, handler, buffer
                // (null when not recording) and gain.
                firmware = new FirmwareDataReceiver(btSocket, callbackHandler, dataBuffer, defaultGain);

                AppLogger.debugTag(TAG, "onPostExecute: mRecordFileName = " + recordFileName);

                // The recorder == null check keeps a reconnect from starting a second recorder
                // while the first still runs.
                if (recordFileName != null && recorder == null) {
                    startRecord();
                }
            } else {
                sendStatus("Connect the firmware failed.");
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            Log.d(TAG, "onCancelled() called with: result = [" + result + "]");
            // result is non-null only if doInBackground finished; true means an open socket that
            // onPostExecute will never hand to a receiver, so it is closed here.
            if (result != null && result && btSocket != null) {
                try {
                    btSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                btSocket = null;
            }
        }

        @Override
        protected void onPreExecute() {
            sendStatus("Connecting to the firmware.");
        }
    }

    private class DisconnectFwTask extends android.os.AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... ignore) {
            Log.d(TAG, "DisconnectFwTask doInBackground:");

            // Nothing is closed unless a receiver exists.
            FirmwareDataReceiver receiver = firmware;
            if (null != receiver) {
                receiver.stop();

                // Ensure the firmware thread is no longer running
                while (receiver.isRunning()) {
                }

                firmware = null;
                try {
                    Log.d(TAG, "DisconnectFwTask doInBackground: close the Bluetooth Socket.");
                    // The socket is closed only after the receiver reports it is no longer
                    // running.
                    btSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                btSocket = null;
            }

            return null;
        }
    }
}
