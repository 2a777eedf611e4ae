/*
 * Event with no fields; posting an instance signals by its type alone.
 */
package com.evremex.health.event;

public class AlivePacketEvent {
}
