/*
 * Wraps one MediaPlayer for a single audio file and drives it through EventBus. It registers
 * itself on construction, reacts to play, pause, seek, reset and progress events, and posts
 * duration, position, state and completion events back. The call order is: construct,
 * loadWavFile() to set the source and start async preparation, play() once the prepared listener
 * has posted the duration, and finally release(). While updates run, a single-thread scheduler
 * posts the current position once per second, and the scheduler field is the state that the start
 * and stop methods guard under the instance lock.
 */
package com.evremex.health.core.player;

import android.media.MediaPlayer;
import android.util.Log;

import com.evremex.health.event.PauseEvent;
import com.evremex.health.event.PlayEvent;
import com.evremex.health.event.PlaybackCompleteEvent;
import com.evremex.health.event.PlaybackDurationEvent;
import com.evremex.health.event.PlaybackPositionEvent;
import com.evremex.health.event.PlaybackStateEvent;
import com.evremex.health.event.ResetEvent;
import com.evremex.health.event.SeekEvent;
import com.evremex.health.event.StartProgressEvent;
import com.evremex.health.event.StopProgressEvent;
import com.evremex.health.util.AppLogger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudioPlayerHolder {
    /**
     * Created once and never replaced; after release() a MediaPlayer cannot be used again, so each
     * holder plays one file for one lifetime.
     */
    private final MediaPlayer mediaPlayer;
    private String filePath;

    /**
     * Non-null exactly while progress updates are scheduled; start treats null as not running, and
     * stop resets it to null because a shut-down executor accepts no new tasks.
     */
    private ScheduledExecutorService scheduler;
    private Runnable progressTask;
    private static final String TAG = "AudioPlayerHolder";

    public AudioPlayerHolder(String filePath) {
        Log.d(TAG, "AudioPlayerHolder() called with: replayWavFilePath = [" + filePath + "]");
        // Only release() unregisters, so a holder dropped without calling release() stays
        // registered with the default bus.
        EventBus.getDefault().register(this);
        this.filePath = filePath;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(mp -> {
            // Passing true also posts position 0, so listeners rewind before the completion and
            // COMPLETED events arrive.
            stopProgressUpdates(true);
            EventBus.getDefault().post(new PlaybackCompleteEvent());
            EventBus.getDefault().post(new PlaybackStateEvent(PlaybackState.COMPLETED));
        });
        mediaPlayer.setOnPreparedListener(mp -> {
            // Duration is in milliseconds; this fires again after each reset(), because reset
            // reloads the file and prepares it again.
            int duration = mp.getDuration();
            Log.d(TAG, "onPrepared() duration = " + duration);
            EventBus.getDefault().post(new PlaybackDurationEvent(duration));
        });
    }

    /**
     * Does nothing if updates are already running, so only one periodic run of the task exists.
     * stopProgressUpdates() cancels it.
     */
    private synchronized void startProgressUpdates() {
        Log.d(TAG, "startUpdateSeekbarProgress: ");
        if (scheduler != null) {
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();
        if (progressTask == null) {
            progressTask = () -> {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    Log.d(TAG, "startUpdateSeekbarProgress: currentPosition = " + currentPosition);
                    EventBus.getDefault().post(new PlaybackPositionEvent(currentPosition));
                }
            };
        }
        // An initial delay of 0 posts a position at once, then every 1000 ms. Ticks keep running
        // while paused, but the isPlaying() check makes them post nothing.
        scheduler.scheduleAtFixedRate(progressTask, 0, 1000, TimeUnit.MILLISECONDS);
    }

    private synchronized void stopProgressUpdates(
            boolean resetUIPlaybackPosition) {
        Log.d(TAG, "stopUpdateSeekbarProgress() called with: resetUIPlaybackPosition = [" + resetUIPlaybackPosition + "]");
        if (null == scheduler) {
            return;
        }
        // shutdownNow() interrupts a running tick and drops pending ones; progressTask is cleared
        // too, so the next start builds a fresh task.
        scheduler.shutdownNow();
        scheduler = null;
        progressTask = null;
        if (resetUIPlaybackPosition) {
            EventBus.getDefault().post(new PlaybackPositionEvent(0));
        }
    }

    public void loadWavFile() {
        Log.d(TAG, "loadWavFile() called");
        try {
            // setDataSource() is valid only while the player is idle, which is why reset() calls
            // mediaPlayer.reset() first; a second load without that throws and is only logged.
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.setScreenOnWhilePlaying(true);
        } catch (Exception e) {
            AppLogger.errorTag(TAG, "cannot load wav from: " + filePath);
        }
        // This has its own try, so preparation is still attempted, and logged on its own, when
        // setting the source failed.
        try {
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            AppLogger.errorTag(TAG, Log.getStackTraceString(e));
        }
    }

    public void pause() {
        Log.d(TAG, "pause() called");
        // Pausing a player that is not playing posts no PAUSED event; the progress scheduler is
        // left running either way.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            EventBus.getDefault().post(new PlaybackStateEvent(PlaybackState.PAUSED));
        }
    }

    public void play() {
        Log.d(TAG, "play() called");
        Log.d(TAG, "play: mediaPlayer.isPlaying() = " + mediaPlayer.isPlaying());
        // If start() throws, the error is only logged, and no progress updates or PLAYING are
        // posted.
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.start();
                // Updates start only after start() returns normally, and the call is a no-op if
                // they are already scheduled.
                startProgressUpdates();
                EventBus.getDefault().post(new PlaybackStateEvent(PlaybackState.PLAYING));
            } catch (IllegalStateException e) {
                AppLogger.errorTag(TAG, "mediaPlayer.start() IllegalStateException: "
                        + Log.getStackTraceString(e));
            }
        }
    }

    public void release() {
        Log.d(TAG, "release() called");
        // False means no position 0 is posted, since the player is being freed rather than
        // rewound.
        stopProgressUpdates(false);
        mediaPlayer.release();
        EventBus.getDefault().unregister(this);
    }

    public void reset() {
        Log.d(TAG, "reset() called");
        // reset() returns the player to idle so loadWavFile() can set the source and prepare it
        // again; only then does progress stop with position 0 and RESET get posted.
        mediaPlayer.reset();
        loadWavFile();
        stopProgressUpdates(true);
        EventBus.getDefault().post(new PlaybackStateEvent(PlaybackState.RESET));
    }

    public void seekTo(int position) {
        Log.d(TAG, "seekTo() called with: position = [" + position + "]");
        // No position event is posted here; listeners see the new place on the next tick, and only
        // while playing.
        mediaPlayer.seekTo(position);
    }

    /**
     * BACKGROUND delivers on a background thread when an event is posted from the main thread, and
     * otherwise on the posting thread, so these handlers can run alongside direct calls.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(PauseEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");
        pause();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ResetEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");
        reset();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(SeekEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");
        seekTo(event.position);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(PlayEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");
        play();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(StartProgressEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");
        startProgressUpdates();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(StopProgressEvent event) {
        Log.d(TAG, "onMessageEvent() called with: event = [" + event + "]");
        // Unlike completion and reset, this keeps the last posted position instead of rewinding to
        // 0.
        stopProgressUpdates(false);
    }

    /**
     * These values are carried by PlaybackStateEvent; play(), pause(), the completion listener and
     * reset() each post one.
     */
    public enum PlaybackState { PLAYING, PAUSED, COMPLETED, RESET }

}
