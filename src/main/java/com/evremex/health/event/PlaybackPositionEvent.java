package com.evremex.health.event;

/**
 * The playback position in ms; as a PlayProgressEvent it reaches the replay screen's progress
 * handler.
 */
public class PlaybackPositionEvent extends PlayProgressEvent {

    public PlaybackPositionEvent(int position) {
        progress = position;
    }
}
