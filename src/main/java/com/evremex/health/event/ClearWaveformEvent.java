/*
 * Event with no fields; receivers can use only its type.
 */
package com.evremex.health.event;

public class ClearWaveformEvent {
}
