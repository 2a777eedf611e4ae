/*
 * Event with a public, mutable progress int, assigned by subclasses such as PlaybackPositionEvent.
 */
package com.evremex.health.event;

public class PlayProgressEvent {

    public int progress;

}
