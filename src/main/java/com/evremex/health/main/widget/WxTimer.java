package com.evremex.health.main.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown that can pause. Callbacks run on the main thread: {@link TimeListener#onInterval}
 * every interval with the time still left, then {@link TimeListener#onFinish} once at zero.
 */
public class WxTimer {

    public interface TimeListener {
        /** @param remainingMs the time still left, in ms */
        void onInterval(long remainingMs);

        void onFinish();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long totalTime;
    private long intervalTime = 1000;
    private TimeListener listener;

    /** Time left when not running; while running, the end is kept as an uptime instead. */
    private long remainingTime;
    private long endUptime;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long remaining = endUptime - SystemClock.uptimeMillis();
            if (remaining <= 0) {
                running = false;
                remainingTime = totalTime;
                if (listener != null) {
                    listener.onFinish();
                }
                return;
            }
            if (listener != null) {
                listener.onInterval(remaining);
            }
            if (running) {
                handler.postDelayed(this, Math.min(intervalTime, remaining));
            }
        }
    };

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
        this.remainingTime = totalTime;
    }

    public void setIntervalTime(long intervalTime) {
        this.intervalTime = intervalTime;
    }

    public void setTimerLiener(TimeListener listener) {
        this.listener = listener;
    }

    /** Starts the countdown, or resumes it after {@link #pause()}. */
    public void start() {
        if (running) {
            return;
        }
        if (remainingTime <= 0) {
            remainingTime = totalTime;
        }
        running = true;
        endUptime = SystemClock.uptimeMillis() + remainingTime;
        handler.postDelayed(tick, Math.min(intervalTime, remainingTime));
    }

    /** Stops the countdown and keeps the time left for the next {@link #start()}. */
    public void pause() {
        if (!running) {
            return;
        }
        running = false;
        handler.removeCallbacks(tick);
        remainingTime = Math.max(0, endUptime - SystemClock.uptimeMillis());
    }

    /** Stops the countdown; the next {@link #start()} begins from the total time. */
    public void cancel() {
        running = false;
        handler.removeCallbacks(tick);
        remainingTime = totalTime;
    }

}
