/*
 * A background thread reads bytes from a Bluetooth socket into an 8192-byte ring buffer, splits
 * them into packets, and reports each one to a Handler as a Bundle whose "Key" string names the
 * event. A packet starts with 0x55, has a command byte at index 1, a sequence byte at index 2 and
 * a big-endian payload length in bytes 3 and 4. Sample packets are split into two 12-bit channels,
 * grouped into 256-sample frames, filtered, posted to the handler, kept in a rolling ECG buffer
 * for heart-rate estimates, and encoded into the optional record fifo. Commands go out through
 * writeCommand, which is synchronized with handlePacket, setGain and stop and shares the output
 * stream with stop(). The loop ends on stop(), on 3 seconds without input, or on an I/O error, and
 * the last two post a reconnect event.
 */
package com.evremex.health.core.codec;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.blankj.utilcode.util.ArrayUtils;
import com.evremex.health.core.WxCoreInterface;
import com.evremex.health.core.algorithm.HeartRateCalculator;
import com.evremex.health.core.sensor.melexis.MelexisConfig;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.FrameEncoder;
import com.evremex.health.util.RxSchedulers;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;

public class FirmwareDataReceiver implements Runnable {
    /**
     * Static, so all receivers share the instance assigned by the most recent constructor, which
     * also reruns filterInit on it.
     */
    private static WxCoreInterface wxCoreInterface;
    private BluetoothSocket mBluetoothSocket;
    private Handler mHandler;
    private Thread mThread;
    /**
     * Index 0 holds PCG samples and index 1 holds ECG samples; the channel bit allows only 0 or 1,
     * so index 2 is created but never filled.
     */
    private LinkedList<Integer> leadQueues[];
    private MelexisConfig mMelexisConfig;
    /**
     * May be null, in which case encoded samples are not stored.
     */
    private RingBuffer mRecordFifo;
    /**
     * Set by setGain on the caller's thread and cleared by the receive loop once the gain command
     * is sent.
     */
    private volatile boolean mGainNeedUpdate;
    private volatile int mGain;
    private volatile boolean mStopped = false;
    /**
     * Created in run(); handlePacket reads it only from the receive thread.
     */
    private RingBuffer mFifo;
    private OutputStream mmOutputStream;
    private InputStream mmInputStream;

    /**
     * Last sequence byte seen; run() sets it to 0xff, so the first expected value wraps to 0x00.
     */
    private byte mSn;
    private int mSnMismatch;
    /**
     * Calibration pages of 16 bytes each, so pages 0 to 5 fit (page 5 ends at 96) and page 6 would
     * need 112.
     */
    private byte[] mMelexisParams = new byte[100];
    private byte[] melexisTemp = new byte[14];
    /**
     * Grows by 256 per frame and sets when a heart-rate estimate is requested.
     */
    private volatile int mLoadedSignalCount = 0;
    private volatile int mFrameCount = 0;

    /**
     * Keeps the newest 15360 raw ECG samples (256 times 60), dropping the oldest.
     */
    private SampleBuffer ecgSig = new SampleBuffer(256 * 60);
    private Disposable disposable;

    /**
     * The receive thread starts before the constructor returns, so the socket must be connected
     * already.
     */
    public FirmwareDataReceiver(BluetoothSocket socket, Handler handler,
                                RingBuffer recordFifo, int gain) {
        mBluetoothSocket = socket;
        mHandler = handler;
        mRecordFifo = recordFifo;
        mGainNeedUpdate = false;
        this.mGain = gain;

        wxCoreInterface = WxCoreInterface.getInstance();
        wxCoreInterface.filterInit();

        mMelexisConfig = new MelexisConfig();
        mThread = new Thread(this, "handle firmware data and commands thread");
        mThread.start();
    }

    /**
     * The estimate runs on an I/O scheduler and is posted from the main scheduler. Only values
     * whose integer part is from 31 to 299 are sent, and anything else becomes "--". Only the
     * newest subscription is kept, so stop() can cancel just that one.
     */
    private void sendHeartRate(float[] ecgSig, int offset, int signalCount) {
        disposable = Single.fromCallable(() -> HeartRateCalculator.calcHeartRate(ecgSig, offset, signalCount))
                .compose(RxSchedulers.ioToMainSingle())
                .subscribe(hrValue -> {
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putString("Key", "HEART_RATE_UPDATE");
                    b.putString("Data", (hrValue.intValue() > 30 && hrValue.intValue() < 300)
                            ? String.valueOf(hrValue) : "--");
                    msg.setData(b);
                    mHandler.sendMessage(msg);
                });
    }

    /**
     * @param bytesAvailable: number of bytes available to read from mFifo,
     */
    private synchronized void handlePacket(int bytesAvailable) {
        // The header is checked with read, and each case then removes the whole packet, header
        // included, with readDirect. That is why payload bytes start at index 5.
        byte[] heads = new byte[5];
        mFifo.read(heads, heads.length);
        if (heads[0] != (byte) 0x55) {
            Log.e("FWDataReceiver", "Received corrupted packet.");
            sendEvent("FW_RECEIVE_CORRUPTED_DATA", "");
            // Bytes up to the next 0x55 sync byte are dropped, so one bad stretch gives one event.
            while (mFifo.read(heads, 1) == 1 && heads[0] != (byte) 0x55) {
                mFifo.readDirect(heads, 1);
            }
            return;
        }

        int len;
        byte[] serialNumber;
        // Example: bytes 3 and 4 of 0x01 and 0x00 give len 256, so the full packet is 261 bytes.
        len = (heads[3] << 8 & 0xFF00) | (heads[4] & 0xFF);
        switch (heads[1]) {
            // Stop and start replies carry no payload, so only the 5 header bytes are removed.
            case (byte) 0x03:
                Log.i("FWDataReceiver", "CMD_STOP_OK");
                mFifo.readDirect(heads, heads.length);
                break;

            case (byte) 0x01:
                Log.i("FWDataReceiver", "CMD_START_OK");
                mFifo.readDirect(heads, heads.length);
                // Each start reply creates fresh queues, so samples left from an earlier run are
                // discarded; sample packets depend on these queues.
                initChannels();
                break;

            case (byte) 0x04:
                int length = len + 5;
                // An incomplete packet stays in the fifo, and run() sees that the fifo did not
                // shrink and waits for more bytes.
                if (bytesAvailable < length) {
                    break;
                }
                byte[] b = new byte[Math.max(8192, length)];
                mFifo.readDirect(b, length);
                // The expected number is the previous one plus one, wrapping within a byte. mSn is
                // then taken from the packet, so a gap is reported once. Example: mSn 0x10 and
                // packet 0x13 report one mismatch, and 0x14 is expected next.
                if (++mSn != b[2]) {
                    sendEvent("FW_SEQNUMBER_MISMATCH", String.valueOf(++mSnMismatch));
                    Log.e("FWDataReceiver", "Mismatch packets count: " + mSnMismatch);
                }

                mSn = b[2];
                // Each sample is two bytes: bit 4 of the first picks the channel, its low nibble
                // gives bits 11 to 8, and the second byte gives bits 7 to 0. Example: 0x1A, 0x3C
                // gives channel 1 and value 0xA3C = 2620. An odd last payload byte is ignored.
                for (int i = 0; i < len >> 1; ++i) {
                    byte b0 = b[5 + i * 2];
                    int chanNum = b0 >> 4 & 0x01;
                    int d = (int) b0 & 0x0f;
                    d = d << 8;
                    d = d & 0x0ff00;
                    byte b1 = b[5 + i * 2 + 1];
                    d = d | b1 & 0xff;

                    if (chanNum < 3) {
                        leadQueues[chanNum].add((d));
                    }
                }

                // A frame is built only when both channels hold 256 samples, and any extra samples
                // on one channel wait in its queue for the next packet.
                while (leadQueues[0].size() >= 256 && leadQueues[1].size() >= 256) {
                    SignalFrame signalFrame = new SignalFrame(256);
                    signalFrame.seq = mFrameCount++;
                    for (int i = 0; i < 256; ++i) {
                        float pcgSample = (float) leadQueues[0].remove();
                        float ecgSample = (float) leadQueues[1].remove();
                        signalFrame.rawPcg[i] = pcgSample;
                        signalFrame.rawEcg[i] = ecgSample;
                        // Filtered ECG stays zero; only PCG passes through the filter.
                        signalFrame.filteredPcg[i] = 0.0F;
                        signalFrame.filteredEcg[i] = 0.0F;
                    }

                    // filterPCG's result is copied into the frame, so the first 256 values must be
                    // present.
                    float[] filteredPcg = wxCoreInterface.filterPCG(signalFrame.rawPcg, 0, 256);
                    System.arraycopy(filteredPcg, 0, signalFrame.filteredPcg, 0, 256);

                    Log.d("FWDataReceiver", "handleRecvBytes: mData = " + signalFrame.summarize());
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("Key", "FW_DATA_UPDATE");
                    // The frame object travels in the Bundle, and the code below still reads its
                    // arrays after posting.
                    bundle.putSerializable("Data", signalFrame);
                    message.setData(bundle);
                    mHandler.sendMessage(message);

                    for (int i = 0; i < 256; ++i) {
                        ecgSig.add(signalFrame.rawEcg[i]);
                    }
                    mLoadedSignalCount += 256;

                    // Counts are multiples of 256, and 6400 is not a multiple of 1024. So the
                    // first estimate comes at 7168 samples (28 frames) and then every 4 frames,
                    // with the whole ECG buffer each time.
                    if (mLoadedSignalCount >= 6400
                            && (mLoadedSignalCount % 1024) == 0) {
                        sendHeartRate(ecgSig.toArray(), 0, ecgSig.size());
                    }

                    // One encoded record is made per sample, with a zero in the filtered-ECG
                    // position.
                    for (int j = 0; j < 256; ++j) {
                        byte[] rB = FrameEncoder.encode(
                                signalFrame.rawPcg[j], signalFrame.rawEcg[j],
                                signalFrame.filteredPcg[j],
                                0.0F).getBytes();
                        // A record with a zero first byte is only logged here and is still
                        // written.
                        if (rB[0] == 0) {
                            AppLogger.errorTag("FWDataReceiver", "corrupt frame: mb[0] = 0x0");
                        }

                        if (mRecordFifo != null) {
                            // The room check is strictly greater than, so a record that would fill
                            // the fifo exactly is dropped. The frame still goes on.
                            if (mRecordFifo.free() > rB.length) {
                                mRecordFifo.write(rB, rB.length);
                            } else {
                                AppLogger.errorTag("FWDataReceiver", "write mRecordFifo Overflow!!!");
                            }
                        }
                    }
                }

                break;

            // The version reply carries text in the payload.
            case (byte) 0x0A:
                Log.i("FWDataReceiver", "CMD_FW_OK, len = " + len);
                length = len + 5;
                if (bytesAvailable < length) {
                    break;
                }
                b = new byte[length];
                mFifo.readDirect(b, length);
                serialNumber = new byte[len];
                System.arraycopy(b, 5, serialNumber, 0, len);

                // Trailing 0x00 and space bytes are removed one at a time. Example: payload "1.2",
                // 0x00, 0x20 becomes "1.2"; an all-padding payload becomes empty.
                while (serialNumber.length > 0 && (serialNumber[serialNumber.length - 1] == 0x00
                        || serialNumber[serialNumber.length - 1] == 0x20)) {
                    serialNumber = ArrayUtils.remove(serialNumber, serialNumber.length - 1);
                }

                String firmwareVersion = "";
                // If decoding fails, an empty string is reported.
                try {
                    firmwareVersion = new String(serialNumber, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d("FWDataReceiver", "handleReceivedBytes: Firmware version = " + firmwareVersion);
                sendEvent("FW_REPORT_VERSION", firmwareVersion);
                break;

            // The serial-number reply is handled like the version reply, with the same trimming
            // and the same empty-string fallback.
            case (byte) 0x0C:
                Log.i("FWDataReceiver", "CMD_SN_OK, len = " + len);
                length = len + 5;
                if (bytesAvailable < length) {
                    break;
                }
                b = new byte[length];
                mFifo.readDirect(b, length);
                serialNumber = new byte[len];
                System.arraycopy(b, 5, serialNumber, 0, len);

                while (serialNumber.length > 0 && (serialNumber[serialNumber.length - 1] == 0x00
                        || serialNumber[serialNumber.length - 1] == 0x20)) {
                    serialNumber = ArrayUtils.remove(serialNumber, serialNumber.length - 1);
                }

                String sn = "";
                try {
                    sn = new String(serialNumber, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d("FWDataReceiver", "handleReceivedBytes: Serial Number = " + sn);
                sendEvent("FW_REPORT_SN", sn);
                break;

            case (byte) 0x06:
                Log.i("FWDataReceiver", "CMD_ERROR_REPORT, len = " + len);
                length = len + 5;
                if (bytesAvailable < length) {
                    break;
                }
                // The buffer holds at least 8192 zeroed bytes, so a payload shorter than 4 bytes
                // reads zeros in place of the missing bytes.
                b = new byte[Math.max(8192, length)];
                mFifo.readDirect(b, length);
                // The error code is big-endian over payload bytes 0 to 3. Example: 00 00 01 02
                // gives 258.
                int errorCode = ((int) b[5] << 24) & 0xff000000;
                errorCode |= ((int) b[6] << 16) & 0x00ff0000;
                errorCode |= ((int) b[7] << 8) & 0x0000ff00;
                errorCode |= ((int) b[8]) & 0x000000ff;

                sendEvent("FW_REPORT_ERROR", String.valueOf(errorCode));
                break;

            case (byte) 0x08:
                Log.i("FWDataReceiver", "CMD_VOLTAGE, len = " + len);
                length = len + 5;
                if (bytesAvailable < length) {
                    break;
                }
                b = new byte[Math.max(8192, length)];
                mFifo.readDirect(b, length);
                // The raw value is big-endian over payload bytes 0 and 1, and only the first
                // element of the decoded array is reported.
                int rawValue = (int) b[5] << 8 & 0xff00;
                rawValue |= ((int) b[6]) & 0xff;

                int[] voltage = FrameDecoder.decodeVoltage(rawValue);
                sendEvent("FW_REPORT_VOLTAGE", String.valueOf(voltage[0]));
                break;

            // Payload byte 0 is a page number and the next 16 bytes are its data. A buffer of at
            // least 50 bytes keeps indices 6 to 21 readable for short payloads.
            case (byte) 0xb1:
                length = len + 5;
                if (bytesAvailable < length) {
                    break;
                }
                b = new byte[Math.max(50, length)];
                mFifo.readDirect(b, length);
                int page = (int) b[5] & 0xff;
                // A rejected page has already been removed from the fifo, so it is dropped, not
                // retried.
                if (page * 16 + 16 > mMelexisParams.length) {
                    Log.e("FWDataReceiver", "handleRecvBytes: invalid melexis page = " + page);
                    break;
                }
                for (int i = 0; i < 16; ++i) {
                    mMelexisParams[page * 16 + i] = b[6 + i];
                }
                Log.d("FWDataReceiver", "handleRecvBytes: page = " + page +
                        ", melexisParams = " + ArrayUtils.toString(mMelexisParams));
                // Arrival of page 4 triggers parsing of the whole array and the next command.
                // Pages not yet received are still zero.
                if (page == 4) {
                    mMelexisConfig.parseCalibrationParams(mMelexisParams);
                    notifyMelexisTemp();
                }
                break;

            case (byte) 0xb3:
                length = len + 5;
                if (bytesAvailable < length) {
                    break;
                }
                // The buffer holds at least 20 bytes, so payload bytes 0 to 13 can be copied even
                // if the packet is shorter.
                b = new byte[Math.max(20, length)];
                mFifo.readDirect(b, length);
                for (int i = 0; i < 14; ++i) {
                    melexisTemp[i] = b[5 + i];
                }
                Log.d("FWDataReceiver", "handleRecvBytes: melexisTemperature = " + Arrays.toString(melexisTemp));

                mMelexisConfig.parseTempParams(melexisTemp);
                double bTemp = mMelexisConfig.computeTemperature();
                // Rounds to one decimal using a US format, so parseFloat always sees a dot.
                // Example: 36.64 becomes "36.6" and then 36.6f. Values of zero or less are not
                // posted.
                float converted = Float.parseFloat(new DecimalFormat(".0",
                        DecimalFormatSymbols.getInstance(Locale.US)).format(bTemp));
                if (converted > 0) {
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("Key", "MELEXIS_TEMPERATURE_UPDATE");
                    bundle.putFloat("Body_TEMP", converted);
                    message.setData(bundle);
                    mHandler.sendMessage(message);
                }
                break;

            // The payload is discarded, and the reply only triggers the next command.
            case (byte) 0xb5:
                length = len + 5;
                if (bytesAvailable < length) {
                    break;
                }
                b = new byte[Math.max(50, length)];
                mFifo.readDirect(b, length);
                notifyMelexisParam();
                break;
            default:
                Log.e("FWDataReceiver", "unknown command, len = " + len);
                length = len + 5;
                // An unknown packet is skipped only once it is complete; until then it stays at
                // the head of the fifo.
                if (bytesAvailable >= length) {
                    b = new byte[Math.max(8192, length)];
                    mFifo.readDirect(b, length);
                    Log.e("FWDataReceiver", "unknown command, the buffer is: " + b);
                }
        }
    }

    /**
     * Called from the start reply; the three clear calls act on queues that were just created.
     */
    private void initChannels() {
        leadQueues = new LinkedList[3];
        for (int i = 0; i < 3; ++i)
            leadQueues[i] = new LinkedList<Integer>();

        leadQueues[0].clear();
        leadQueues[1].clear();
        leadQueues[2].clear();
    }

    /**
     * Sent from run() after every fifth successful read.
     */
    private void notifyAlive() {
        Log.d("FWDataReceiver", "notifyFwAlive() called with.");
        writeCommand(FwCommands.resetCmd());
    }

    private void notifyGain(int gain) {
        Log.d("FWDataReceiver", "notifyFwGain() called with: gain = [" + gain + "]");
        writeCommand(FwCommands.setGainCmd(gain));
    }

    private void notifyReportSn() {
        Log.d("FWDataReceiver", "notifyFwToReportSN() called.");
        writeCommand(FwCommands.getStatusCmd());
    }

    private void notifyReportVersion() {
        Log.d("FWDataReceiver", "notifyFwToReportVersion() called.");
        writeCommand(FwCommands.startRecordCmd());
    }

    /**
     * The only sender whose result is returned; run() sends the follow-up commands only when this
     * write succeeds.
     */
    private boolean notifyStart() {
        Log.d("FWDataReceiver", "notifyFwToStart() called.");
        return writeCommand(FwCommands.handshakeCmd());
    }

    /**
     * Called by stop() while the output stream is still open.
     */
    private void notifyStop() {
        Log.d("FWDataReceiver", "notifyFwToStop() called.");
        writeCommand(FwCommands.queryStatusCmd());
    }

    /**
     * Sent after a 0xb5 reply.
     */
    private void notifyMelexisParam() {
        Log.d("FWDataReceiver", "notifyMelexisParam() called");
        writeCommand(FwCommands.buildChannelCmds());
    }

    /**
     * Sent after calibration page 4 is parsed.
     */
    private void notifyMelexisTemp() {
        Log.d("FWDataReceiver", "notifyMelexisTemp() called");
        writeCommand(FwCommands.setSampleRateCmd());
    }

    /**
     * Uses the same Key and Data Bundle shape that the receiver's listeners read for every string
     * event.
     */
    private void sendEvent(String with, String data) {
        Message msg = new Message();
        Bundle sendData = new Bundle();
        sendData.putString("Key", with);
        sendData.putString("Data", data);
        msg.setData(sendData);
        mHandler.sendMessage(msg);
    }

    /**
     * Synchronized, so commands from the receive thread and from stop() or setGain callers never
     * interleave on the stream. If stop() has set the stream to null, the next call fetches it
     * again from the socket. Returns false on any IOException.
     */
    private synchronized boolean writeCommand(byte[] data) {
        if (mBluetoothSocket != null && mmOutputStream == null) {
            try {
                mmOutputStream = mBluetoothSocket.getOutputStream();
            } catch (IOException e) {
                Log.e("FWDataReceiver", "sendMsg: getOutputStream() fails. ");
                e.printStackTrace();
                return false;
            }
        }

        try {
            mmOutputStream.write(data);
            mmOutputStream.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isRunning() {
        return mThread.isAlive();
    }

    @Override
    public void run() {
        // The streams are taken before any command, so the writes below use the stream set here.
        try {
            mmInputStream = mBluetoothSocket.getInputStream();
            mmOutputStream = mBluetoothSocket.getOutputStream();

            mSn = (byte) 0xff;
            mSnMismatch = 0;
            if (notifyStart()) {
                notifyReportVersion();
                notifyReportSn();
                notifyGain(mGain);
            } else {
                sendEvent("FW_CANNOT_START", "");
            }

            // Created after the start commands are sent; their replies are read by the loop below.
            mFifo = new RingBuffer(8192);
            byte[] mmBuffer = new byte[8192];

            long lastRecvMsTimestamp = System.currentTimeMillis();
            boolean shouldStop = false;
            int nb;
            int n;
            int retryCount = 0;
            // Polls available() without sleeping between checks.
            while (!mStopped && !shouldStop) {
                int freeSpace = mFifo.free();
                int readyLen = mmInputStream.available();
                long recvNowMsTimestamp = System.currentTimeMillis();
                // Measured from the last pass where available() was positive. Example: with no
                // input for 3001 ms the flag is set, the current pass still finishes, and the loop
                // then exits.
                if ((recvNowMsTimestamp - lastRecvMsTimestamp) > 3000) {
                    Log.d("FWDataReceiver", "run: firmware timeout.");
                    shouldStop = true;
                }

                if (readyLen == 0) {
                    continue;
                } else if (readyLen > 0) {
                    lastRecvMsTimestamp = recvNowMsTimestamp;
                }
                // The read is limited to the fifo's free space. When the fifo is full the length
                // is 0, read returns 0, and the loop continues.
                readyLen = readyLen > freeSpace ? freeSpace : readyLen;
                int readLen = mmInputStream.read(mmBuffer, 0, readyLen);
                if (readLen <= 0) {
                    continue;
                }
                mFifo.write(mmBuffer, readLen);
                // nb counts successful reads, not retries. Every fifth read sends a keep-alive and
                // every hundredth posts the count.
                nb = ++retryCount;
                if (nb % 5 == 0) {
                    notifyAlive();
                }

                if (nb % 100 == 0) {
                    sendEvent("UPDATE_PACKET_NUMBER", String.valueOf(nb));
                }
                // The gain is applied on this thread, so a setGain call takes effect only after
                // the next successful read.
                if (mGainNeedUpdate) {
                    Log.i("FWDataReceiver", "Send new gain value " + mGain + " to firmware.");
                    // reset flag
                    mGainNeedUpdate = false;
                    // Gain has changed, send to firmware
                    notifyGain(mGain);
                }

                n = mFifo.available();
                // Packets are handled until the fifo stops shrinking. A header-only packet of
                // exactly 5 bytes waits until another byte arrives.
                while (n > 5) {
                    handlePacket(n);
                    int remaining = mFifo.available();
                    if (remaining == n) {
                        break;
                    }
                    n = remaining;
                }
            }

            // Leaving through stop() ends quietly. A timeout or an I/O error asks for reconnection.
            if (!shouldStop) {
                return;
            }

            Log.d("FWDataReceiver", "run: timeout, will notify to reconnect.");
            sendEvent("FW_TIMEOUT_RECONNECT", "");
        } catch (IOException e) {
            e.printStackTrace();
            if (!mStopped) {
                sendEvent("FW_TIMEOUT_RECONNECT", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A repeated value sets no flag, so no command is sent.
     */
    public synchronized void setGain(int gain) {
        Log.i("FWDataReceiver", "setGain() called with: gain = [" + gain + "]");
        if (gain != mGain) {
            mGain = gain;
            // set flag to let thread notify firmware for gain update
            mGainNeedUpdate = true;
        }
    }

    /**
     * The stop command is written before mStopped is set and before the streams close. The receive
     * thread is not joined, and the socket itself stays open.
     */
    public synchronized void stop() {
        Log.i("FWDataReceiver", "Thread is stopping...");
        notifyStop();
        mStopped = true;
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        if (mmInputStream != null) {
            try {
                mmInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mmInputStream = null;
        }

        if (mmOutputStream != null) {
            try {
                mmOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mmOutputStream = null;
        }
    }
}
