/*
 * Runs a dedicated thread that talks to a device over a Bluetooth socket: it sends start-up
 * commands, buffers every incoming byte in a ring buffer and splits the stream into packets with a
 * five-byte header (0x55 sync, command, sequence, 16-bit big-endian payload length). Command
 * replies drive the next step of the start-up exchange and are reported through the Handler as
 * keyed Bundles. ADPCM payloads are decoded by AdpcmDecoder, gathered into 2048-sample
 * SignalFrames, filtered, posted to the Handler and copied into the recording FIFO. A one-second
 * timer asks for temperature once the sensor calibration has arrived, and three seconds without
 * any bytes end the thread with a reconnect event.
 */
package com.evremex.health.core.firmware;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.blankj.utilcode.util.ArrayUtils;
import com.evremex.health.core.WxCoreInterface;
import com.evremex.health.core.codec.FrameDecoder;
import com.evremex.health.core.codec.FwCommands;
import com.evremex.health.core.codec.RingBuffer;
import com.evremex.health.core.codec.SignalFrame;
import com.evremex.health.core.sensor.melexis.MelexisConfig;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.FrameEncoder;
import com.evremex.health.util.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Receives firmware data and command replies via BluetoothSocket
 */
public class FirmwareReceiver implements Runnable {
    /**
     * Per-channel sample queues: index 0 holds decoded PCG samples and index 1 gets a zero for
     * each of them. The array is rebuilt by resetBuffers when the device confirms ADPCM enable or
     * start.
     */
    private LinkedList<Short>[] dataList;

    private Thread thread;
    private BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;

    private volatile boolean stopped = false;
    private Handler handler;
    /**
     * The gain is written by setGain on the caller's thread and read by the receive thread, which
     * sends it after the next successful read. The constructor value is only stored; a gain
     * command goes out only after setGain changes it.
     */
    private volatile int gain;
    private volatile boolean gainPending;
    /**
     * Optional sink for encoded samples; when null, frames are still posted to the Handler but
     * nothing is recorded.
     */
    private RingBuffer recordFifo;
    private AdpcmDecoder decoder;
    /**
     * Static, so every receiver shares it; each construction reassigns it and calls filterInit
     * again.
     */
    private static WxCoreInterface coreInterface;

    private int packetCount = 0;
    /**
     * Created at the start of run, holding raw socket bytes until a whole packet can be parsed.
     */
    private RingBuffer inputBuffer;
    private MelexisConfig melexis;
    /**
     * Set once EEPROM page 4 has been parsed; until then the timer sends no temperature requests.
     */
    private volatile boolean tempEnabled = false;
    private Disposable timerSubscription;
    /**
     * Calibration image filled 16 bytes per EEPROM page, so pages 0 to 5 fit (6 × 16 = 96 bytes).
     */
    private byte[] melexisEeprom = new byte[100];
    /**
     * The 14 raw bytes of the latest temperature reply, copied from payload offset 5.
     */
    private byte[] melexisRaw = new byte[14] ;
    private volatile int sampleRate = 8000;

    /**
     * Sequence byte of the last data packet. Starting at -1 makes 0 the first expected value, and
     * byte arithmetic wraps 127 to -128 just as the device's signed byte does.
     */
    private byte lastSeq;
    private int mismatchCount;
    /**
     * Frame counter stamped on each SignalFrame, so consumers can detect gaps.
     */
    private volatile int frameCount = 0;

    /**
     * All fields are assigned before thread.start, so run sees them through the happens-before
     * edge of Thread.start.
     */
    public FirmwareReceiver(BluetoothSocket socket, Handler handler,
                            RingBuffer fifo, int gain, int sampleRate) {
        this.socket = socket;
        this.handler = handler;
        this.recordFifo = fifo;
        this.gainPending = false;
        this.gain = gain;
        this.sampleRate = sampleRate;

        coreInterface = WxCoreInterface.getInstance();
        coreInterface.filterInit();

        decoder = new AdpcmDecoder();
        melexis = new MelexisConfig();

        // The thread starts inside the constructor, so receiving begins as soon as the object
        // exists; stop is the only way to end it early.
        thread = new Thread(this, "handle firmware data and commands thread");
        thread.start();
    }

    public boolean isRunning() {
        return thread.isAlive();
    }

    /**
     * Sends the start-up commands, then polls the socket until stop is called or the device falls
     * silent for three seconds. Any exception while not stopped is reported as
     * FW_TIMEOUT_RECONNECT, and the timer is disposed on every exit path.
     */
    @Override
    public void run(){
        try {
            input = socket.getInputStream();
            output = socket.getOutputStream();

            lastSeq = -1;
            mismatchCount = 0;

            // Success here only means the handshake bytes were written. On failure FW_CANNOT_START
            // is posted but the read loop still runs and will time out.
            if (notifyFwToStart()) {
                //ok
                notifyFwAdpcmEnable(sampleRate);

                // 每秒向fw请求一次体温数据
                timerSubscription = Observable.interval(0, 1, TimeUnit.SECONDS)
                        .compose(RxSchedulers.ioToMainObservable())
                        .subscribe((Long t) -> {
                    if (stopped) {
                        return;
                    }

                    // The interval fires at once with t = 0; skipping that tick makes the first
                    // periodic request one second after start.
                    if (tempEnabled && t > 0) {
                        notifyMelexisTemp();
                    }
                });

            } else {
                //error
                sendUpdate("FW_CANNOT_START", "");
            }

            // 0x8000 bytes of room; each read is limited to the free space so the buffer is never
            // overfilled.
            inputBuffer = new RingBuffer(0x8000);
            int timeout = 0;
            byte[] mbLocal = new byte[8192];

            // 判断连续超过3秒没有收到数据包， 则通知用户重连
            long lastGoodTime = System.currentTimeMillis();
            // Busy-polls available() instead of blocking in read, so the three-second silence
            // check keeps running while no data arrives.
            while (!stopped && (timeout == 0)) {
                int nbAvail = inputBuffer.free();
                int nbAble = input.available();

                long time = System.currentTimeMillis();
                // If lastGoodTime is 3001 ms old, timeout becomes 1 and the loop ends after this
                // pass.
                if ((time - lastGoodTime) > 3000L) {
                    Log.d("FWData8kReceiver", "run: firmware timeout.");
                    timeout = 1;
                }

                if(nbAble == 0){
                    continue;
                }

                if(nbAble > 0){
                    lastGoodTime = time;
                }

                // Reads at most what is waiting and what the ring buffer can hold; e.g. 500 free
                // and 1200 waiting reads 500, leaving the rest for later passes.
                if(nbAvail > nbAble){
                    nbAvail = nbAble;
                }

                int nbRead = input.read(mbLocal, 0, nbAvail);
                if(nbRead <= 0){
                    continue;
                }

                inputBuffer.write(mbLocal, nbRead);
                // Counts successful reads, not protocol packets, and is zeroed on
                // CMD_ADPCM_ENABLE_OK.
                packetCount++;

                // Every tenth read writes the resetCmd command to the device, so commands go out
                // only while data keeps flowing.
                if(packetCount % 10 == 0){
                    notifyFwAlive();
                }

                if (packetCount % 100 == 0) {
                    sendUpdate("UPDATE_PACKET_NUMBER", String.valueOf(packetCount));
                }

                // If scheduled to send gain value
                if (gainPending) {
                    // Cleared before sending, so a setGain racing with this line sets it again and
                    // the newer gain goes out on a later pass.
                    gainPending = false;
                    Log.i("FWData8kReceiver", "Send new gain value " + gain + " to firmware.");
                    notifyFwGain(gain);
                }

                // Stops on five or fewer bytes, since a header alone needs five.
                int nbAllBytes = inputBuffer.available();
                // Packets are handled until the buffer stops shrinking. An incomplete one stays
                // buffered for later passes.
                while (nbAllBytes > 5) {
                    handleReceivedBytes(nbAllBytes);
                    int remaining = inputBuffer.available();
                    if (remaining == nbAllBytes) {
                        break;
                    }
                    nbAllBytes = remaining;
                }
            }

            // Only the silence path reaches here with timeout set; leaving because of stop sends
            // nothing.
            if (timeout != 0) {
                Log.d("FWData8kReceiver", "run: timeout, will notify to reconnect.");
                sendUpdate("FW_TIMEOUT_RECONNECT", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After stop closes the streams the loop's next call throws; the stopped flag keeps
            // that from looking like a lost connection.
            if (!stopped) {
                sendUpdate("FW_TIMEOUT_RECONNECT", "");
            }
        } finally {
            // The timer may already be disposed by stop; the isDisposed check makes a second
            // dispose unnecessary.
            if (timerSubscription != null && !timerSubscription.isDisposed()) {
                timerSubscription.dispose();
            }
        }
    }

    /**
     * Setting the current value again is ignored, so no redundant command goes to the device.
     */
    public synchronized void setGain(int gain) {
        Log.i("FWData8kReceiver", "setGain() called with: gain = [" + gain + "]");
        if (gain != this.gain){
            this.gain = gain;
            this.gainPending = true;
        }
    }

    /**
     * The stop command is written first, while the output stream is still open. Then stopped is
     * set before the streams are closed, so the exception the receive loop gets from the closed
     * input is not reported as a reconnect.
     */
    public synchronized void stop() {
        Log.i("FWData8kReceiver", "Thread is stopping...");
        notifyFwToStop();

        // Volatile, so the receive loop and timer callback see it without locking.
        stopped = true;

        if(timerSubscription != null && !timerSubscription.isDisposed()){
            timerSubscription.dispose();
        }

        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            input = null;
        }

        if (output != null) {
            try {
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            output = null;
        }
    }

    //
    // Message processing
    //
    private synchronized void handleReceivedBytes(int nbAllBytes) {
        // Handles at most one packet per call. The header is only looked at here; each case
        // removes its bytes with readDirect once the whole packet is buffered, so a case that
        // finds too few bytes leaves the buffer unchanged and the caller's loop stops until more
        // data arrives.
        byte[] mbLocal = new byte[5];
        inputBuffer.read(mbLocal, mbLocal.length);
        // A missing sync byte posts one corruption event, then discards bytes until a 0x55 is at
        // the front or the buffer is empty.
        if (mbLocal[0] != 0x55) {
            Log.e("FWData8kReceiver", "Received corrupted packet.");
            sendUpdate("FW_RECEIVE_CORRUPTED_DATA", "");
            // Bytes up to the next 0x55 sync byte are dropped, so one bad stretch gives one event.
            while (inputBuffer.read(mbLocal, 1) == 1 && mbLocal[0] != 0x55) {
                // Consumes the byte just inspected; the first pass removes the bad byte that
                // failed the header check.
                inputBuffer.readDirect(mbLocal, 1);
            }
            return;
        }

        // Big-endian payload length from header bytes 3 and 4; e.g. 0x01, 0x00 gives 256, so the
        // whole packet is 261 bytes.
        int len = ((mbLocal[3] << 8) & 0xFF00) | (mbLocal[4] & 0xFF);

        // The command byte is signed, so values above 127 appear as negatives such as -77 and -79.
        switch (mbLocal[1]){
            case 81: // CMD_ADPCM_ENABLE_OK
                Log.d("FWData8kReceiver", "handleRecvBytes: CMD_ADPCM_ENABLE_OK");

                // Header-only reply: enabling is confirmed, so the sample queues are rebuilt, the
                // start command is sent and the read counter restarts.
                inputBuffer.readDirect(mbLocal, mbLocal.length);

                // Must reset buffer
                resetBuffers();
                notifyFwAdpcmStart();
                // Reset packet counter
                packetCount = 0;
                break;
            case 85: // CMD_ADPCM_START_OK
                Log.d("FWData8kReceiver", "handleRecvBytes: CMD_ADPCM_START_OK");
                inputBuffer.readDirect(mbLocal, mbLocal.length);
                // Clears decoder state so decoding starts from zero on the high nibble; then
                // version, serial number and sensor I2C enable are requested in turn.
                decoder.reset(false);

                notifyFwToReportVersion();
                notifyFwToReportSN();
                notifyMelexisEnableI2C();

                break;
            case 12: // CMD_SN_OK
                Log.i("FWData8kReceiver", "CMD_SN_OK, len = " + len);
                // With too few bytes nothing is consumed, and the same header is seen again after
                // the next socket read.
                if (nbAllBytes < 5 + len) {
                    break;
                }

                mbLocal = packetBuffer(8192, len);
                inputBuffer.readDirect(mbLocal, 5 + len);
                byte[] tmpSnBuf = new byte[len];
                System.arraycopy(mbLocal, 5, tmpSnBuf, 0, len);

                Log.d("FWData8kReceiver", "handleRecvBytes: tmpSnBuf = " + ArrayUtils.toString(tmpSnBuf));
                // Trailing zero bytes and spaces are stripped before UTF-8 decoding; e.g. payload
                // "AB12", 0, 0, ' ' becomes "AB12".
                while (tmpSnBuf.length > 0 && (tmpSnBuf[tmpSnBuf.length - 1] == 0
                        || tmpSnBuf[tmpSnBuf.length - 1] == ' ')) {
                    tmpSnBuf = ArrayUtils.remove(tmpSnBuf, tmpSnBuf.length - 1);
                }
                String sn = "";
                try {
                    sn = new String(tmpSnBuf, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sendUpdate("FW_REPORT_SN", sn);
                break;
            case 1: // CMD_START_OK
                Log.i("FWData8kReceiver", "CMD_START_OK");
                inputBuffer.readDirect(mbLocal, mbLocal.length);
                resetBuffers();

                break;
            case 10: // CMD_FW_OK
                Log.i("FWData8kReceiver", "CMD_FW_OK, len = " + len);
                if (nbAllBytes < 5 + len) {
                    break;
                }

                mbLocal = packetBuffer(8192, len);
                inputBuffer.readDirect(mbLocal, 5 + len);
                byte[] tmpFwVerBuf = new byte[len];
                System.arraycopy(mbLocal, 5, tmpFwVerBuf, 0, len);

                while (tmpFwVerBuf.length > 0 && (tmpFwVerBuf[tmpFwVerBuf.length - 1] == 0
                        || tmpFwVerBuf[tmpFwVerBuf.length - 1] == ' ')) {
                    tmpFwVerBuf = ArrayUtils.remove(tmpFwVerBuf, tmpFwVerBuf.length - 1);
                }

                String fwVersion = "";
                try {
                    fwVersion = new String(tmpFwVerBuf, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sendUpdate("FW_REPORT_VERSION", fwVersion);
                break;
            case 6: // CMD_ERROR_REPORT
                Log.i("FWData8kReceiver", "CMD_ERROR_REPORT, len = " + len);
                if (nbAllBytes < 5 + len) {
                    break;
                }

                mbLocal = packetBuffer(8192, len);
                inputBuffer.readDirect(mbLocal, 5 + len);
                // 32-bit big-endian value from payload bytes 5 to 8, reported as a decimal string.
                int tempVal = ((mbLocal[5] << 24) & 0xFF000000) | ((mbLocal[6] << 16) & 0xFF0000) | ((mbLocal[7] << 8) & 0xFF00) | (mbLocal[8] & 0xFF);
                sendUpdate("FW_REPORT_ERROR", String.valueOf(tempVal));
                break;
            case 8: // CMD_VOLTAGE
                Log.i("FWData8kReceiver", "CMD_VOLTAGE, len = " + len);
                if (nbAllBytes < 5 + len) {
                    break;
                }

                mbLocal = packetBuffer(8192, len);
                inputBuffer.readDirect(mbLocal, 5 + len);
                // 16-bit big-endian value from bytes 5 and 6, converted by
                // FrameDecoder.decodeVoltage; only its first element is reported.
                int voltageV = ((mbLocal[5] << 8) & 0xFF00) | (mbLocal[6] & 0xFF);
                int[] voltage = FrameDecoder.decodeVoltage(voltageV);

                sendUpdate("FW_REPORT_VOLTAGE", String.valueOf(voltage[0]));
                break;
            case 87: // CMD_ADPCM_DATA_BEGIN
                Log.d("FWData8kReceiver", "handleRecvBytes: CMD_ADPCM_DATA_BEGIN");
                if (nbAllBytes < 5 + len) {
                    break;
                }
                mbLocal = packetBuffer(8192, len);
                inputBuffer.readDirect(mbLocal, 5 + len);
                // Expects one more than the previous sequence byte. A mismatch is counted and
                // reported, then lastSeq takes the received value so later packets are checked
                // against it.
                lastSeq++;
                if (lastSeq != mbLocal[2]) {
                    sendUpdate("FW_SEQNUMBER_MISMATCH", String.valueOf(++mismatchCount));
                    Log.e("FWData8kReceiver", "Mismatch packets count: " + mismatchCount);
                }
                lastSeq = mbLocal[2];
                // A begin packet restarts ADPCM decoding from zero state, and handlePcgData
                // smooths its first samples.
                decoder.reset(false);
                handlePcgData(mbLocal, 5, len, true);
                break;
            case 88: // CMD_ADPCM_DATA_SUCCESS
                if (nbAllBytes < 5 + len) {
                    break;
                }

                mbLocal = packetBuffer(8192, len);
                inputBuffer.readDirect(mbLocal, 5 + len);
                lastSeq++;
                if (lastSeq != mbLocal[2]) {
                    sendUpdate("FW_SEQNUMBER_MISMATCH", String.valueOf(++mismatchCount));
                    Log.e("FWData8kReceiver", "Mismatch packets count: " + mismatchCount);
                }
                lastSeq = mbLocal[2];
                handlePcgData(mbLocal, 5, len, false);
                break;

            case -77: // CMD_MLX_GET_TEMPERATURE
                if (nbAllBytes < 5 + len) {
                    break;
                }
                // The buffer is at least 20 bytes so indexes 5 to 18 stay in range even when the
                // stated payload is shorter than 14.
                mbLocal = packetBuffer(20, len);
                inputBuffer.readDirect(mbLocal, 5 + len);
                for(int i = 0; i < 14; i++){
                    melexisRaw[i] = mbLocal[5 + i];
                }
                Log.d("FWData8kReceiver", "handleRecvBytes: melexisTemperature = " + Arrays.toString(melexisRaw));

                melexis.parseTempParams(melexisRaw);
                double btTemperature = melexis.computeTemperature();
                // Rounds to one decimal with a '.' separator regardless of device locale, so
                // parseFloat accepts it; e.g. 36.66 becomes 36.7. Zero and negative results are
                // not posted.
                DecimalFormat df=new DecimalFormat(".0", DecimalFormatSymbols.getInstance(Locale.US));
                float temperatureFormatted = Float.parseFloat(df.format(btTemperature));
                if(temperatureFormatted > 0){
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("Key", "MELEXIS_TEMPERATURE_UPDATE");
                    bundle.putFloat("Body_TEMP", temperatureFormatted);
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
                break;

            case -79: // CMD_MLX_GET_EEPROM
                if (nbAllBytes < 5 + len) {
                    break;
                }

                mbLocal = packetBuffer(50, len);
                inputBuffer.readDirect(mbLocal, 5 + len);

                int page = mbLocal[5] & 0xFF;
                // Page 5 needs bytes 80 to 95 and is accepted; page 6 would need up to byte 111
                // and is rejected.
                if ((page + 1) * 16 > melexisEeprom.length) {
                    Log.e("FWData8kReceiver", "Received invalid EEPROM page: " + page);
                    break;
                }
                for(int i = 0; i < 16; i++){
                    // update melexisEeprom
                    melexisEeprom[page * 16 + i] = mbLocal[6 + i];
                }

                // Page 4 triggers parsing of the whole calibration image, enables the timer
                // requests and asks for one reading at once; a page that arrives later is stored
                // but not parsed again.
                if(page == 4){
                    // update melexisConfig with melexisEeprom
                    melexis.parseCalibrationParams(melexisEeprom);
                    tempEnabled = true;
                    notifyMelexisTemp();
                }
                break;

            // Consumed and discarded once complete.
            case 4:
                if (nbAllBytes < 5 + len) {
                    break;
                }
                mbLocal = packetBuffer(8192, len);
                inputBuffer.readDirect(mbLocal, 5 + len);
                break;
            case 3: // CMD_STOP_OK
                Log.i("FWData8kReceiver", "CMD_STOP_OK");
                inputBuffer.readDirect(mbLocal, mbLocal.length);
                break;
            case -75: // CMD_MLX_ENABLE_I2C_OK
                Log.d("FWData8kReceiver", "handleReceivedBytes: CMD_MLX_EN_I2C_OK");
                if (nbAllBytes < 5 + len) {
                    return;
                }

                mbLocal = packetBuffer(20, len);
                inputBuffer.readDirect(mbLocal, 5 + len);

                notifyMelexisParam();
                break;
            default:
                // Unknown commands are dropped whole when fully buffered, keeping the stream
                // aligned on the next header.
                int totalLen = 5 + len;
                Log.e("FWData8kReceiver", "unknown data: " + len);

                if (nbAllBytes >= totalLen){
                    mbLocal = packetBuffer(0x2000, len);
                    inputBuffer.readDirect(mbLocal, totalLen);
                    Log.e("FWData8kReceiver", "unknown data: " + ArrayUtils.toString(mbLocal));
                }

                break;
        }
    }

    /**
     * Sizes a packet array to hold header plus payload but never below minSize; e.g. minSize 20
     * and len 2 gives 20.
     */
    private static byte[] packetBuffer(int minSize, int len) {
        return new byte[Math.max(minSize, 5 + len)];
    }

    /**
     * Decodes len ADPCM bytes from mbLocal[index] into 2 × len samples, queues them and, once 2048
     * are queued, emits one frame. A data packet of 256 bytes yields 512 samples, so four such
     * packets complete a frame.
     */
    private synchronized void handlePcgData(byte[] mbLocal, int index, int len, boolean start){
        byte[] mb = new byte[len];
        System.arraycopy(mbLocal, index, mb, 0, len);

        // Decode ADPCM data to PCM
        short[] sf = new short[mb.length * 2];
        // Each byte gives two samples, high nibble first, with decoder state carried across bytes
        // and packets.
        for(int i = 0; i < mb.length; i++) {
            short[] adpcm = decoder.decode(mb[i]);

            sf[i * 2] = adpcm[0];
            sf[i * 2 + 1] = adpcm[1];

        }

        if(start){
            // For payloads of at least seven bytes, the first six samples of a begin packet are
            // replaced by the mean of the last queued sample and sample 6; e.g. last 100 and
            // sample 6 of 300 give 200 for all six.
            if(mb.length > 6){
                short replace;

                if(dataList[0].size() > 0){
                    replace = (short)((dataList[0].getLast() + sf[6])/2);
                }else{
                    replace = sf[6];
                }
                if(dataList[0].size() > 0){
                    Log.d("FWData8kReceiver", "handleRecvPcg: last = " + dataList[0].getLast() + ", next = " + sf[6]
                            + ", padding = " + replace);
                }
                sf[0] = replace;
                sf[1] = replace;
                sf[2] = replace;
                sf[3] = replace;
                sf[4] = replace;
                sf[5] = replace;
            }

        }

        // Channel 1 gets one zero per PCG sample so both queues stay the same length and can be
        // drained together.
        for(int i = 0; i < sf.length; i++) {
            dataList[0].add(Short.valueOf(sf[i]));
            // 用于填充空白数据
            dataList[1].add(Short.valueOf((short) 0));
        }

        // Exactly 2048 samples are taken from the front; any surplus stays queued for the next
        // frame.
        if (dataList[0].size() >= 2048) {
            SignalFrame frame = new SignalFrame(2048);
            frame.seq = frameCount++;

            for(int i = 0; i < 2048; i++) {
                // 将队列记录读取为Java源数组便于生成{@link SignalFrame}数据体
                frame.rawPcg[i] = dataList[0].removeFirst();
                frame.rawEcg[i] = dataList[1].removeFirst();
                frame.filteredPcg[i] = 0;
                frame.filteredEcg[i] = 0;
            }

            // Filters the raw frame through the shared core interface, whose filter state was set
            // up by filterInit in the constructor.
            float[] filteredPcg = coreInterface.filterPCG(frame.rawPcg, 0, 2048);

            // 将滤波后的PCG数据复制到数据帧
            System.arraycopy(filteredPcg, 0, frame.filteredPcg, 0, 2048);

            // 通知UI层数据更新
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("Key", "FW_DATA_UPDATE");
            bundle.putSerializable("Data", frame);
            message.setData(bundle);
            handler.sendMessage(message);

            // 将声音写入记录的FIFO缓冲区
            for (int i = 0; i < 2048; i++) {
                // Each sample becomes its own encoded record, written only when the FIFO has
                // strictly more free bytes than the record; otherwise that sample is dropped from
                // the recording and logged.
                byte[] mbCompact = FrameEncoder.encode(frame.rawPcg[i], frame.rawEcg[i], frame.filteredPcg[i],
                        0.0F).getBytes();
                if(mbCompact[0] == 0){
                    AppLogger.errorTag("FWData8kReceiver", "corrupt frame: mb[0] = 0x0");
                }

                // 将生成的字节对象写入录音的FIFO缓存
                if (recordFifo != null) {
                    if (recordFifo.free() > mbCompact.length) {
                        recordFifo.write(mbCompact, mbCompact.length);
                    }else{
                        AppLogger.errorTag("FWData8kReceiver", "write mRecordFifo Overflow!!!");
                    }
                }
            }
        }
    }

    /**
     * 重置数据缓冲区数组
     */
    @SuppressWarnings("unchecked")
    private void resetBuffers(){
        // Replaces the queues with new empty lists, discarding any partial frame from before the
        // device confirmed enable or start.
        dataList = new LinkedList[3]; // 3 channel data
        for(int i = 0; i < 3; i++) {
            dataList[i] = new LinkedList<>();
        }

        dataList[0].clear();
        dataList[1].clear();
        dataList[2].clear();
    }

    private void notifyFwAdpcmEnable(int sampleRate) {
        Log.d("FWData8kReceiver", "notifyFwAdpcmEnable() called with: sampleRate = [" + sampleRate + "]");
        writeToDevice(FwCommands.adpcmEnableCmd(sampleRate));
    }

    private void notifyFwAdpcmStart() {
        Log.d("FWData8kReceiver", "notifyFwAdpcmStart() called");
        writeToDevice(FwCommands.typeTCmd());
    }

    private void notifyFwAlive() {
        Log.d("FWData8kReceiver", "notifyFwAlive() called with.");
        writeToDevice(FwCommands.resetCmd());
    }

    private void notifyFwGain(int gain) {
        Log.d("FWData8kReceiver", "notifyFwGain() called with: gain = [" + gain + "]");
        writeToDevice(FwCommands.setGainCmd(gain));
    }

    private void notifyFwToReportSN() {
        Log.d("FWData8kReceiver", "notifyFwToReportSN() called.");
        writeToDevice(FwCommands.getStatusCmd());
    }

    private void notifyFwToReportVersion() {
        Log.d("FWData8kReceiver", "notifyFwToReportVersion() called.");
        writeToDevice(FwCommands.startRecordCmd());
    }

    /**
     * Returns whether the handshake bytes were written, which run uses to decide whether to
     * continue with ADPCM enable.
     */
    private boolean notifyFwToStart() {
        Log.d("FWData8kReceiver", "notifyFwToStart() called.");
        return writeToDevice(FwCommands.handshakeCmd());
    }

    private void notifyFwToStop() {
        Log.d("FWData8kReceiver", "notifyFwToStop() called.");
        writeToDevice(FwCommands.queryStatusCmd());
    }

    private void notifyMelexisEnableI2C(){
        Log.d("FWData8kReceiver", "notifyMelexisEnableI2C() called");
        writeToDevice(FwCommands.getDeviceInfoCmd());
    }

    private void notifyMelexisParam(){
        Log.d("FWData8kReceiver", "notifyMelexisParam() called");
        writeToDevice(FwCommands.buildChannelCmds());
    }

    private void notifyMelexisTemp(){
        Log.d("FWData8kReceiver", "notifyMelexisTemp() called");
        writeToDevice(FwCommands.setSampleRateCmd());
    }

    private void sendUpdate(String key, String data) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Key", key);
        bundle.putString("Data", data);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Synchronized, so commands from the receive thread, the timer callback and stop never
     * interleave on the stream. If output is null and a socket exists, the stream is fetched
     * again; any IOException yields false rather than an exception.
     */
    private synchronized boolean writeToDevice(byte[] message) {
        // 检查输入输出通道是否打开
        if (socket != null) {
            // 若输出通道未打开，则开通输出通道
            if (output == null) {
                try {
                    output = socket.getOutputStream();
                } catch (IOException e) {
                    Log.e("FWData8kReceiver", "sendMsg: getOutputStream() fails. ");
                    e.printStackTrace();

                    return false;
                }
            }
        }

        try {
            output.write(message);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }
}
