/*
 * Event carrying one final AudioPlayerHolder.PlaybackState value, fixed when the event is created.
 */
package com.evremex.health.event;

import com.evremex.health.core.player.AudioPlayerHolder;

public class PlaybackStateEvent {

    public final AudioPlayerHolder.PlaybackState state;

    public PlaybackStateEvent(AudioPlayerHolder.PlaybackState state) {
        this.state = state;
    }
}
