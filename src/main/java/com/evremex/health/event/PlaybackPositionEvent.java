package com.evremex.health.event;

/**
 * Instances hold no fields, so receivers get no position value.
 */
public class PlaybackPositionEvent {

    public PlaybackPositionEvent(int position) {
    }
}
