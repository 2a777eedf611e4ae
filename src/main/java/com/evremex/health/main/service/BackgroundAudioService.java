/*
 * Plays the bundled warning sound through one MediaPlayer created in onCreate; bound clients use
 * AudioBinder to start it looping or pause it, and onDestroy stops and releases the player.
 */
package com.evremex.health.main.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.evremex.health.R;

/**
 * 在后台循环播放提示音的服务。
 */
public class BackgroundAudioService extends Service implements MediaPlayer.OnCompletionListener {

    static final String TAG = "BackgroundAudioService";
    private MediaPlayer mediaPlayer;

    AudioBinder binder;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When playback ends the service stops itself, which leads to onDestroy releasing the
        // player.
        stopSelf();
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate() called");
        // Create the Player object and load the audio file into it
        mediaPlayer = MediaPlayer.create(this, R.raw.warning);
        mediaPlayer.setOnCompletionListener(this);

        binder = new AudioBinder();
    }

    /**
     * Stops and releases the {@link MediaPlayer}.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() called");
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
    }

    public class AudioBinder extends Binder {

        public void pausePlayback() {
            // Pausing keeps the playback position, so a later startLooping resumes from there.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }

        public void startLooping() {
            if (!mediaPlayer.isPlaying()) {
                Runnable soundRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mediaPlayer.setLooping(true);
                        mediaPlayer.start();
                    }
                };
                // run() is called directly, so looping starts on the caller's thread; nothing
                // happens if the sound is already playing.
                soundRunnable.run();
            }
        }
    }
}
