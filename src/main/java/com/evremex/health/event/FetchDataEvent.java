/*
 * Event holding one final int value fixed at construction.
 */
package com.evremex.health.event;

public class FetchDataEvent {

    public final int value;

    public FetchDataEvent(int value) {
        this.value = value;
    }

}
