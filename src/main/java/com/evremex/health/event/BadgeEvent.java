/*
 * Event wrapping one public, mutable int value given at construction.
 */
package com.evremex.health.event;

public class BadgeEvent {

    public int value;

    public BadgeEvent(int value) {
        this.value = value;
    }

}
