/*
 * Event holding a final int position, fixed at construction.
 */
package com.evremex.health.event;

public class SeekEvent {

    public final int position;

    public SeekEvent(int position) {
        this.position = position;
    }
}
