/*
 * Runs a bound Android service that collects two-channel samples from a paired Classic Bluetooth
 * device over an RFCOMM socket, posts them on EventBus and records them to a file. A client calls
 * LocalBinder.checkBoundDevice to pick a bonded device, then startCollect, which rebuilds the
 * buffers, initializes the filters and connects. After the handshake write succeeds, the
 * collecting flag unlocks the other binder calls and a one-second keep-alive. A receive thread
 * moves socket bytes into rawFifo, parses 0x55-framed messages, groups samples into 256-sample
 * frames, filters and posts them, feeds an ECG history for heart-rate estimates, and encodes each
 * sample into recordFifo. A second thread drains recordFifo into the record file in 32-byte
 * blocks.
 */
package com.evremex.health.main.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.evremex.health.core.BleConstants;
import com.evremex.health.core.WxCoreInterface;
import com.evremex.health.core.algorithm.HeartRateCalculator;
import com.evremex.health.core.codec.FrameDecoder;
import com.evremex.health.core.codec.FwCommands;
import com.evremex.health.core.codec.RingBuffer;
import com.evremex.health.core.codec.SampleBuffer;
import com.evremex.health.core.codec.SignalFrame;
import com.evremex.health.core.firmware.AdpcmDecoder;
import com.evremex.health.event.ChdCollectEvent;
import com.evremex.health.event.TextHolder;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.FrameEncoder;
import com.evremex.health.util.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds one connection at a time. The inner worker classes read the socket, stream and FIFO fields
 * directly on each access, so replacing a field while a worker runs changes what that worker sees;
 * resetBuffers therefore stops both workers before it replaces anything.
 */
public class ClassicCollectCHDService extends Service {

    /**
     * Shared filter state: filterInit must run before any frame reaches filterPCG, which is why
     * startCollect calls it before connecting.
     */
    private WxCoreInterface coreInterface = WxCoreInterface.getInstance();

    private BluetoothDevice bluetoothDevice;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothSocket bluetoothSocket;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Read from the keep-alive timer thread and binder threads as well as the connecting thread,
     * hence volatile; only stopCollect clears it.
     */
    private volatile boolean collecting = false;

    //data receive thread and buffer
    private ReceiveRunnable receiveRunnable;
    /**
     * Raw socket bytes waiting to be parsed, 8 KiB; both the writes and the parsing reads happen
     * on the receive thread.
     */
    private RingBuffer rawFifo;
    /**
     * Counts sequence gaps, not missing frames: if the last sequence was 5 and the next frame
     * carries 9, the count rises by one.
     */
    private volatile int lostFrameCount;

    /**
     * ECG history for heart-rate estimates, sized for 60 frames of 256 samples, which is 15360
     * samples.
     */
    private SampleBuffer sampleBuffer;
    //two list buffers to cache received data
    private LinkedList<Integer> channel1Values;
    /**
     * Filled by parseFrames; emitFrames takes exactly 256 from each, so whichever channel runs
     * ahead keeps its surplus for the next frame.
     */
    private LinkedList<Integer> channel0Values;

    /**
     * Not reset by resetBuffers, so frame numbers keep rising across channel switches and restarts
     * for the life of the service.
     */
    private volatile int frameIndex = 0;

    /**
     * Read once, when the save thread starts running, so it has to be set before
     * fileSaveRunnable.start.
     */
    private String recordFileName;
    /**
     * Encoded sample text, produced by the receive thread and consumed by the save thread.
     */
    private RingBuffer recordFifo;
    private FileSaveRunnable fileSaveRunnable;

    private CompositeDisposable disposables;

    private int gain = 150; //used to save incoming gain for later usage.

    public ClassicCollectCHDService() {
    }

    /**
     * Posts on every ACL change the system broadcasts; the intent's device is not compared with
     * bluetoothDevice.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                postEvent(10107); // device connected
            } else if (action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                postEvent(10108); // device disconnected
            }
        }
    };

    /**
     * call an asynchronous task to calculate
     * heart rate.
     *
     * @param buffer data array to compute.
     * @param offset data offset
     * @param len    data length
     */
    private void computeSpectrumAsync(float[] buffer, int offset, int len) {
        // Wraps the estimate in a Single so the calculation runs off the receive thread, on
        // whatever schedulers RxSchedulers.ioToMainSingle applies; the result is posted as event
        // 10126.
        Single.fromCallable(() -> HeartRateCalculator.calcHeartRate(buffer, offset, len)).compose(RxSchedulers.ioToMainSingle())
                .subscribe(rate -> EventBus.getDefault().post(new ChdCollectEvent<>(10126, rate)));
    }

    private void connectDevice() {
        Log.d("CollectCHDService", "connectXiaoYi() called");

        if (bluetoothDevice == null)
            return;

        try {
            // Opens an RFCOMM socket to the SPP service record without requiring an authenticated
            // link key.
            bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(BleConstants.sppUuid);
        } catch (IOException e) {
            postEvent(10106); // connect failed
            return;
        }

        if (bluetoothSocket != null) {
            try {
                // connect blocks the calling thread until the link is up or fails; each failure
                // from here on closes the socket and posts 10106, so the client gets one outcome
                // event.
                bluetoothSocket.connect();
            } catch (IOException e) {
                closeSocket();
                postEvent(10106);
                return;
            }
        }

        //获取输入输出流
        if (bluetoothSocket != null) {
            try {
                inputStream = bluetoothSocket.getInputStream();
                outputStream = bluetoothSocket.getOutputStream();
            } catch (IOException e) {
                closeSocket();
                postEvent(10106);
                return;
            }
        }

        // Both workers start before any command is sent; a Thread can be started only once, so
        // these are the fresh runnables built by resetBuffers in startCollect.
        receiveRunnable.startThread();
        fileSaveRunnable.start();

        // collecting becomes true only if the handshake write succeeds. All Binder calls except
        // startCollect and checkBoundDevice return early until then.
        if (notifyFwToStart()) {
            collecting = true; //set when send command to firmware successfully.
            // These follow-up writes are not checked; only the handshake result decides success.
            notifyFwToReportVersion();
            notifyFwToReportSN();
            notifyFwGain(gain);
            // Keep-alive every second, held in disposables so onDestroy disposes it. The
            // collecting check stops sends after stopCollect without disposing the timer.
            disposables.add(Observable.interval(1, TimeUnit.SECONDS).subscribe(tick -> {
                if (collecting) notifyFwAlive();
            }));
        } else {
            // Undoes the start in order: stop the reader, let the writer drain and finish, then
            // close the socket. collecting stays false, so a later stopCollect returns at once.
            receiveRunnable.stopThread();
            fileSaveRunnable.stopAfterDrain();
            closeSocket();
            postEvent(10111); // firmware start failed
        }
    }

    private void closeSocket() {
        if (bluetoothSocket == null) return;
        try {
            bluetoothSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void notifyFwAlive() {
        Log.d("CollectCHDService", "notifyFwAlive() called with.");

        byte[] aliveCmd = FwCommands.resetCmd();
        sendBytesToFw(aliveCmd);
    }

    private void notifyFwGain(int gain) {
        Log.d("CollectCHDService", "notifyFwGain() called with: gain = [" + gain + "]");

        byte[] setFilterCmd = FwCommands.setGainCmd(gain);
        sendBytesToFw(setFilterCmd);
    }

    private void notifyFwToReportSN() {
        Log.d("CollectCHDService", "notifyFwToReportSN() called.");

        byte[] getSNCmd = FwCommands.getStatusCmd();
        sendBytesToFw(getSNCmd);
    }

    private void notifyFwToReportVersion() {
        Log.d("CollectCHDService", "notifyFwToReportVersion() called.");

        byte[] getVersionCmd = FwCommands.startRecordCmd();
        sendBytesToFw(getVersionCmd);
    }

    /**
     * The one command whose write result the service acts on.
     */
    private boolean notifyFwToStart() {
        Log.d("CollectCHDService", "notifyFwToStart() called");

        byte[] cmd = FwCommands.handshakeCmd();
        return sendBytesToFw(cmd);
    }

    /**
     * Sent first by stopCollect, while the output stream is still open.
     */
    private void notifyFwToStop() {
        Log.d("CollectCHDService", "notifyFwToStop() called.");

        byte[] cmd = FwCommands.queryStatusCmd();
        sendBytesToFw(cmd);
    }

    private void notifyFwToSwitchChannel() {
        Log.d("CollectCHDService", "notifyFwToSwitchChannel() called");

        byte[] setModeCmd = FwCommands.setModeCmd();
        sendBytesToFw(setModeCmd);
    }

    /**
     * Stops the old workers first because they read the fields replaced below. New runnables are
     * built but not started; callers start them, since each wraps a Thread that can start only
     * once.
     */
    private void resetBuffers() {
        if (receiveRunnable != null) {
            receiveRunnable.stopThread();
            receiveRunnable = null;
        }
        if (fileSaveRunnable != null) {
            fileSaveRunnable.stopAfterDrain();
            fileSaveRunnable = null;
        }

        //reset FIFO & buffers used by
        // ReceiveRunnable thread.
        rawFifo = new RingBuffer(8 * 1024);
        rawFifo.clear();

        channel1Values = new LinkedList<>();
        channel0Values = new LinkedList<>();

        // 256 samples per frame times 60 frames.
        sampleBuffer = new SampleBuffer(256 * 60);
        lostFrameCount = 0;

        //reset FIFO & runnable thread
        // used by FileSaveRunnable.
        recordFifo = new RingBuffer(8 * 1024);
        recordFifo.clear();

        receiveRunnable = new ReceiveRunnable();
        fileSaveRunnable = new FileSaveRunnable();
    }

    /**
     * Returns false without writing when no stream exists yet, and on any IOException from write
     * or flush; flush pushes each command out at once instead of leaving it buffered.
     */
    private boolean sendBytesToFw(byte[] buf) {
        boolean success;
        if (outputStream == null) return false;

        try {
            outputStream.write(buf);
            outputStream.flush();
            success = true;
        } catch (IOException e) {
            LogUtils.eTag("CollectCHDService", "sendBytesToFw failed: " + Log.getStackTraceString(e));
            success = false;
        }
        return success;
    }

    private void postEvent(int eventType) {
        EventBus.getDefault().post(new ChdCollectEvent<>(eventType));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(TextHolder event) {
        Log.d("CollectCHDService", "handleEvent() called with: event = [" + event.toString() + "]");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder acts on this single service's fields.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        Log.d("CollectCHDService", "onCreate: ");
        super.onCreate();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        disposables = new CompositeDisposable();

        AdpcmDecoder adpcmDecoder = new AdpcmDecoder();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered here and unregistered in onDestroy, so the pair spans the service's lifetime.
        registerReceiver(receiver, filter);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        Log.d("CollectCHDService", "onDestroy: ");
        // Runs the stop path before teardown; it does nothing unless collecting is true.
        new LocalBinder().stopCollect();
        super.onDestroy();

        unregisterReceiver(receiver);
        // Ends the keep-alive interval started by connectDevice.
        disposables.dispose();

        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter = null;

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {

        /**
         * Picks the first bonded device, in the set's iteration order, whose name is non-empty and
         * passes isValidDeviceName, then posts 10104; with no match it posts 10105 and leaves any
         * previously chosen device in place.
         */
        public void checkBoundDevice() {
            Log.d("CollectCHDService", "checkBoundDevice() called");

            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : bondedDevices) {
                String name = device.getName();
                if (!StringUtils.isEmpty(name) && FwCommands.isValidDeviceName(name)) {
                    bluetoothDevice = device;
                    postEvent(10104); // device found
                    return;
                }
            }
            postEvent(10105); // no matching bonded device
        }

        /**
         * Does nothing until checkBoundDevice has chosen a device. gain is stored so
         * connectDevice can send it right after the handshake.
         */
        public void startCollect(int gain, String recordFileName) {
            Log.d("CollectCHDService", "startCollect() called with: gainValue = [" + gain + "], recordFileName = [" + recordFileName + "]");

            if (bluetoothDevice == null)
                return;

            ClassicCollectCHDService.this.recordFileName = recordFileName;
            resetBuffers();

            //prepare filters for signal processing.
            coreInterface.filterInit();

            //everything is okay now, let's connect to bluetooth device.
            ClassicCollectCHDService.this.gain = gain;
            connectDevice();
        }

        /**
         * Keeps the socket and the collecting flag but discards queued samples and partial frames,
         * rebuilds both workers, and points the save thread at the new file before it starts; the
         * mode command goes out only after the new reader is running.
         */
        public void switchChdChannel(String savedFileName) {
            Log.d("CollectCHDService", "switchChdChannel() called with: recordFileName = [" + savedFileName + "]");

            if (!collecting)
                return;

            recordFileName = savedFileName; //set into file saving thread.
            resetBuffers();

            receiveRunnable.startThread();
            fileSaveRunnable.start();
            //send command to FW.
            notifyFwToSwitchChannel();
        }

        /**
         * Stops both workers but keeps the socket, the collecting flag and the keep-alive;
         * switchChdChannel and stopCollect can still follow, because both cope with null workers.
         */
        public void stopReceiveData() {
            Log.d("CollectCHDService", "stopReceiveData() called");

            if (!collecting)
                return;

            //stop receiving bytes data from firmware.
            receiveRunnable.stopThread();
            receiveRunnable = null;

            //stop writing received bytes into file.
            fileSaveRunnable.stopAfterDrain();
            fileSaveRunnable = null;
        }

        /**
         * Returns early unless collecting, so a second call, or a call after a failed handshake,
         * does nothing.
         */
        public void stopCollect() {
            Log.d("CollectCHDService", "stopCollect() called");

            if (!collecting)
                return;

            //1. tell firmware to stop collecting data;
            notifyFwToStop();

            //2. stop receiving data from firmware.
            if (receiveRunnable != null)
                receiveRunnable.stopThread();

            //3. stop writing received bytes into file.
            if (fileSaveRunnable != null)
                fileSaveRunnable.stopAfterDrain();

            //4. close data input stream, output stream, and bluetooth socket.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bluetoothSocket != null) {
                try {
                    bluetoothSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Cleared last, after the streams and socket are closed; this also silences the
            // keep-alive tick.
            collecting = false;
        }

        /**
         * Sends at once but leaves the stored gain unchanged, so a later startCollect sends its
         * own argument instead.
         */
        public void setGain(int gain) {
            Log.d("CollectCHDService", "setGain() called with: gainValue = [" + gain + "]");
            if (collecting)
                notifyFwGain(gain);
        }

    }

    /**
     * Runnable used to receive
     * data via bluetooth SPP.
     */
    private class ReceiveRunnable implements Runnable {
        /**
         * Wraps this runnable in its own Thread, so each ReceiveRunnable can run only once.
         */
        private Thread receiveThread;
        /**
         * Samples emitted by this runnable; a new runnable starts again at zero, which restarts
         * the heart-rate schedule.
         */
        private volatile int sampleCount = 0;
        private volatile boolean stopRequested = false;

        /**
         * Starts at -1 as a byte, so the first data frame is expected to carry sequence 0.
         */
        private volatile byte lastSequence = (byte) 0xFF;

        public ReceiveRunnable() {
            receiveThread = new Thread(this, "thread to handle received data from classic device");
        }

        /**
         * Frames are laid out as 0x55, type, sequence, two-byte big-endian payload length, then
         * payload. The header is inspected without being removed; a frame that is not complete yet
         * returns without consuming anything and is tried again after more bytes arrive.
         */
        private void parseFrames(int available) {
            byte[] header = new byte[5];
            rawFifo.read(header, 5); //peek header, keep data in buffer.
            // Dropping just one byte lets the caller's loop retry at the next byte until it finds
            // a 0x55 again.
            if (header[0] != (byte) 0x55) {
                postEvent(10128); // corrupt data
                rawFifo.readDirect(header, 1); // drop the stray byte
                return;
            }

            // Masks stop sign extension: bytes 0x01 and 0xF0 give 0x0100 | 0xF0 = 496, not a
            // negative value.
            int payloadLen = ((header[3] << 8) & 0x0000FF00) |
                    (header[4] & 0x000000FF);

            // For these three types only the 5-byte header is consumed; payloadLen is ignored.
            switch (header[1]) {
                case (byte) 0xB9:
                    postEvent(10130);
                    rawFifo.readDirect(header, 5);
                    break;
                case 1:
                    postEvent(10110);
                    rawFifo.readDirect(header, 5);
                    break;
                case 3:
                    postEvent(10123);
                    rawFifo.readDirect(header, 5);
                    break;
                case 8: //status report
                    int len = 5 + payloadLen;
                    // Returns without consuming when fewer than len bytes are buffered; the caller
                    // sees no progress and waits for more input.
                    if (available < len) return;

                    byte[] msg = new byte[len];
                    rawFifo.readDirect(msg, len);

                    // First two payload bytes, big-endian; only element 0 of the decoded result is
                    // posted as 10120.
                    int statusData = ((msg[5] << 8) & 0x0000FF00) |
                            (msg[6] & 0x000000FF);
                    int engineState = FrameDecoder.decodeVoltage(statusData)[0];
                    EventBus.getDefault().post(new ChdCollectEvent<>(10120, engineState));
                    break;
                case 10: //firmware version report
                    len = 5 + payloadLen;
                    if (available < len) return;

                    msg = new byte[len];
                    rawFifo.readDirect(msg, len);

                    byte[] payload = new byte[payloadLen];
                    System.arraycopy(msg, 5, payload, 0, payloadLen);
                    // Strips trailing NULs and spaces before decoding, so a payload of "1.2"
                    // followed by two NUL bytes becomes "1.2".
                    while (payload.length > 0 && (payload[payload.length - 1] == '\0' || payload[payload.length - 1] == ' '))
                        payload = ArrayUtils.remove(payload, payload.length - 1);

                    String version = "";
                    try {
                        version = new String(payload, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    LogUtils.iTag("ReceiveBytesRunnable", "handleReceivedBytes: Firmware version = " + version);
                    EventBus.getDefault().post(new ChdCollectEvent<>(10118, version));
                    break;
                case 12: //serial number report
                    len = 5 + payloadLen;
                    if (available < len) return;

                    msg = new byte[len];
                    rawFifo.readDirect(msg, len);

                    payload = new byte[payloadLen];
                    System.arraycopy(msg, 5, payload, 0, payloadLen);
                    while (payload.length > 0 && (payload[payload.length - 1] == ' ' || payload[payload.length - 1] == '\0'))
                        payload = ArrayUtils.remove(payload, payload.length - 1);

                    String sn = "";
                    try {
                        sn = new String(payload, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    LogUtils.iTag("ReceiveBytesRunnable", "handleReceivedBytes: Serial Number = " + sn);
                    EventBus.getDefault().post(new ChdCollectEvent<>(10119, sn));
                    break;
                case 6: //consumed and dropped
                    len = 5 + payloadLen;
                    if (available < len) return;

                    msg = new byte[len];
                    rawFifo.readDirect(msg, len);
                    break;
                case 4: //physiological data
                    len = 5 + payloadLen;
                    if (available < len) return;

                    msg = new byte[len];
                    rawFifo.readDirect(msg, len);

                    // Predicts the next sequence, counts a gap when the frame differs, then
                    // resyncs to the received value; byte arithmetic wraps from 127 to -128, just
                    // as a one-byte counter does.
                    lastSequence++;
                    if (lastSequence != msg[2]) lostFrameCount++;
                    lastSequence = msg[2];

                    int pcgValue, valueLow, valueHigh;
                    // Each sample takes two bytes: bit 4 of the first selects the channel, and its
                    // low nibble plus the second byte form a 12-bit value. Bytes 0x13 and 0x45
                    // give channel 1 and value 0x345, which is 837.
                    for (int i = 0; i < payloadLen >> 1; i++) {
                        //get channel number, channel index, and value low byte.
                        int channel = (msg[5 + i * 2] >> 4) & 0x1;
                        valueLow = (msg[5 + i * 2 + 1]) & 0x000000FF;
                        valueHigh = ((msg[5 + i * 2] & 0x000F) << 8) & 0x0000FF00;
                        pcgValue = valueLow | valueHigh;

                        if (channel == 0x0 /* channel number for pcg */)
                            channel0Values.add(pcgValue);
                        else if (channel == 0x1 /* channel number for ecg */)
                            channel1Values.add(pcgValue);
                        else LogUtils.eTag("ReceiveBytesRunnable", "error channel number: " + channel);
                    }
                    // At most one frame is emitted per data packet, even when both queues hold 512
                    // or more samples; the rest wait for the next packet.
                    if (channel1Values.size() >= 256 &&
                            channel0Values.size() >= 256) {
                        emitFrames(false);
                    }
                    break;
                default:
                    len = 5 + payloadLen;
                    if (available < len) return;

                    msg = new byte[len];
                    rawFifo.readDirect(msg, len);
                    LogUtils.eTag("ReceiveBytesRunnable", "unknown command, the buffer is: " + msg);
            }
        }

        /**
         * Callers must ensure both channel queues hold at least 256 samples, or remove() throws.
         */
        private void emitFrames(boolean hasPadding) {
            //post frame data through the event bus.
            SignalFrame signalFrame = new SignalFrame(256);
            signalFrame.seq = frameIndex++;
            int pcgValue, ecgValue;
            for (int i = 0; i < 256; i++) {
                //取出通道0和通道1的波形值
                //通道0对应PCG波形，通道1对应ECG波形
                pcgValue = channel0Values.remove();
                ecgValue = channel1Values.remove();
                signalFrame.rawPcg[i] = pcgValue;
                signalFrame.rawEcg[i] = ecgValue;
                signalFrame.filteredPcg[i] = 0;
                signalFrame.filteredEcg[i] = 0; //not used.
            }
            // Only PCG is filtered; the filtered ECG slots stay zero.
            float[] filterResult = coreInterface.filterPCG(signalFrame.rawPcg, 0 /* start index */,
                    256);
            System.arraycopy(filterResult, 0, signalFrame.filteredPcg, 0, 256);
            EventBus.getDefault().post(new ChdCollectEvent<>(10125, signalFrame));

            //handle frame padding, do NOT compute heart rate while padding.
            sampleCount += 256;
            // ECG samples enter the history, and an estimate is requested once the history holds
            // at least 6400 samples and sampleCount is a multiple of 2048. Starting from zero, the
            // first request comes at 8192 samples, the 32nd frame, and then every 8 frames.
            if (!hasPadding) {
                for (int i = 0; i < 256; i++)
                    sampleBuffer.add(signalFrame.rawEcg[i]);
                if (sampleBuffer.size() >= 6400 &&
                        sampleCount % 2048 == 0)
                    computeSpectrumAsync(sampleBuffer.toArray(), 0, sampleBuffer.size());
            }

            //pass received data into file writing thread.
            for (int i = 0; i < 256; i++) {
                // Each sample becomes one encoded text line whose bytes are queued for the save
                // thread.
                String s = FrameEncoder.encode(signalFrame.rawPcg[i], signalFrame.rawEcg[i],
                        signalFrame.filteredPcg[i], signalFrame.filteredEcg[i]);
                byte[] mb = s.getBytes();
                if (mb[0] == '\0')
                    AppLogger.errorTag("ReceiveBytesRunnable", "corrupt frame: mb[0] = 0x0");
                if (recordFifo != null) {
                    // A line is queued only if strictly more free space remains than its length;
                    // otherwise it is dropped and logged, so the receive thread never blocks on
                    // the file writer.
                    if (recordFifo.free() > mb.length)
                        recordFifo.write(mb, mb.length);
                    else AppLogger.errorTag("ReceiveBytesRunnable", "write mRecordFifo Overflow!!!");
                }
            }
        }

        /**
         * A second call on the same runnable throws IllegalThreadStateException, because a Thread
         * can be started only once.
         */
        public void startThread() {
            lostFrameCount = 0;
            receiveThread.start();
            stopRequested = false;
        }

        /* not call thread.interrupt; the loop ends on the stop flag. */
        public void stopThread() {
            // Blocks the caller for 200 ms, during which the receive loop keeps reading before the
            // stop flag is seen, then waits for the loop to end.
            try {
                Thread.sleep(200 /* msec */);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            stopRequested = true;
            try {
                receiveThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // The initial 200 ms sleep lets the connection settle; after that the loop polls
            // available() without sleeping.
            long lastAccessTime = System.currentTimeMillis();
            try {
                Thread.sleep(200 /* msec */);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean firmwareHangUp = false;

            while (!stopRequested && !firmwareHangUp) {
                int bytesReady = 0;
                try {
                    bytesReady = inputStream.available();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                long currentTime = System.currentTimeMillis();
                // The timeout counts from the last poll that reported bytes, because a zero poll
                // skips the update below; five seconds of silence ends the loop.
                if (currentTime - lastAccessTime > 5000) {
                    LogUtils.eTag("ReceiveBytesRunnable", "run: firmware timeout.");
                    firmwareHangUp = true;
                }
                // Also reached after an available() IOException, so a broken stream ends through
                // the timeout.
                if (bytesReady == 0) continue;

                int readOffset = 0;
                // Read at most the reported byte count; the 10 extra bytes of capacity are never
                // filled.
                byte[] dstBuffer = new byte[bytesReady + 10];
                int maxRealDataRead = bytesReady;

                try {
                    //dstBuffer here is oversize, we only need bytesRead bytes.
                    bytesReady = inputStream.read(dstBuffer, readOffset, maxRealDataRead);
                } catch (IOException e) {
                    LogUtils.eTag("ReceiveBytesRunnable", "read from bluetoothInputStream failed: " + Log.getStackTraceString(e));
                    bytesReady = 0;
                }

                //handle the data that we received.
                if (bytesReady > 0) {
                    //pass the received buffer array to internal FIFO.
                    rawFifo.write(dstBuffer, bytesReady);
                    int available = rawFifo.available();
                    // Parses repeatedly while more than 5 bytes remain and each pass consumes
                    // something; a pass that consumes nothing stops the loop, and a lone 5-byte
                    // header-only frame waits until another byte arrives.
                    while (available > 5) {
                        parseFrames(available);
                        int remaining = rawFifo.available();
                        if (remaining == available) break;
                        available = remaining;
                    }
                }
                lastAccessTime = currentTime;
            }

            // Posts 10127 only for a timeout, not when stopThread ended the loop.
            if (firmwareHangUp) {
                EventBus.getDefault().post(new ChdCollectEvent<>(10127));
                try {
                    Thread.sleep(1000 /* msec */);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes recordFifo into recordFileName on its own thread until stopAfterDrain sets finished.
     */
    private class FileSaveRunnable implements Runnable {
        private Thread saveThread;
        private volatile boolean finished = false;

        public FileSaveRunnable() {
            saveThread = new Thread(this, "thread to save received data into file.");
        }

        public void start() {
            saveThread.start();
            finished = false;
        }

        /**
         * Spins until fewer than 32 bytes remain or the thread has died, then ends the loop and
         * joins; a tail shorter than 32 bytes stays in the FIFO.
         */
        public void stopAfterDrain() {
            while (recordFifo.available() >= 32 && saveThread.isAlive()) {
                /* drain recordFifo */
            }
            finished = true;
            try {
                saveThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            BufferedOutputStream recordFileWriter = null;
            try {
                // Deletes any old file first; a failure is logged and the open below is still
                // attempted.
                if (!FileUtils.createFileByDeleteOldFile(recordFileName)) {
                    AppLogger.errorTag("DataRecordRunnable", "oops: create file: " + recordFileName + " failed.");
                }
                // Append mode, but the file was just recreated, so each run starts empty.
                recordFileWriter = new BufferedOutputStream(new FileOutputStream(new File(recordFileName), true));

                while (!finished) {
                    //write in whole 32-byte blocks only
                    int readable = recordFifo.available() >>> 5;
                    readable = readable << 5;
                    if (readable > 0) {
                        byte[] tmp = new byte[readable];
                        int actual = recordFifo.readDirect(tmp, readable);
                        // A block whose first byte is zero is read out of the FIFO but not
                        // written.
                        if (actual > 0 && tmp[0] != 0) {
                            recordFileWriter.write(tmp);
                            recordFileWriter.flush();
                        }
                    }
                }
                // Reached only when finished ends the loop; an IOException closes the writer in
                // the catch below instead.
                recordFileWriter.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                if (recordFileWriter != null) {
                    try {
                        recordFileWriter.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

}
