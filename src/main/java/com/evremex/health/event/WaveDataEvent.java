/*
 * Event with no fields, recognised purely by its class identity.
 */
package com.evremex.health.event;

public class WaveDataEvent {
}
