/*
 * A background thread appends bytes from a shared ring buffer to a file until stopRecording() sets
 * a volatile flag. The thread starts in the constructor, creates missing folders and the file,
 * then loops without sleeping. Each pass takes the largest multiple of 32 bytes available and
 * writes it, unless its first byte is zero. Failures to create a folder or file are only logged,
 * and opening or writing errors end the thread.
 */
package com.evremex.health.core.codec;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FirmwareDataRecorder implements Runnable {

    private RingBuffer fifo;
    private Thread thread;
    /**
     * Read by the loop on each pass; the loop can exit even if data is still waiting in the fifo.
     */
    private volatile boolean stopRequested = false;
    private String fileName;

    public FirmwareDataRecorder(RingBuffer rf, String dst) {
        this.fileName = dst;
        fifo = rf;
        thread = new Thread(this, "record ecg and sounds data thread");
        thread.start();
    }

    public boolean isThreadAlive() {
        return thread.isAlive();
    }

    public synchronized void stopRecording() {
        Log.d("FWDataRecorder", "stop() called.");
        stopRequested = true;
    }

    @Override
    public void run() {
        Log.d("FWDataRecorder", "run: mRecordFileName = " + fileName);
        try {
            File dFile = new File(fileName);
            File parent = new File(dFile.getParent());
            Log.d("FWDataRecorder", "run: file = " + dFile.toString());
            // A failed mkdirs is logged, and opening the file below then decides whether recording
            // can go on.
            if (!parent.isDirectory() || !parent.exists()) {
                // folder not exist, create it
                Log.d("FWDataRecorder", "run: folder does not exist, will create it first.");
                if(!parent.mkdirs()) {
                    Log.e("FWDataRecorder", "run:  cannot create folder for "
                            + parent.getAbsoluteFile());
                }
            }

            if (!dFile.exists()) {
                if (!dFile.createNewFile()) {
                    Log.e("FWDataRecorder", "run: cannot create file for: "
                            + dFile.getName());
                }
            }

            // Opens in append mode, so recording to an existing path adds to its contents.
            BufferedOutputStream bs = new BufferedOutputStream(new FileOutputStream(dFile, true));
            try {
                byte[] fB;
                int n;
                while (!stopRequested) {
                    // Read only whole multiples of 32 bytes
                    n = (fifo.available() >>> 5) << 5;
                    // Example: 70 available bytes give n = 64, and the other 6 wait for a later
                    // pass.
                    if (n <= 0) continue;
                    fB = new byte[n];
                    // A chunk whose first byte is zero is removed from the fifo and dropped whole.
                    if (fifo.readDirect(fB, n) > 0 && fB[0] != 0x00) {
                        bs.write(fB);
                        bs.flush();
                    }
                }
            } finally {
                // Closing in finally flushes and releases the file even when a write fails.
                bs.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
