package com.evremex.health.event;

/**
 * Carries no data; the class type alone is the message: every open screen closes itself.
 */
public class CloseAllEvent {
}
