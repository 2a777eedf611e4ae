/*
 * Field-less event class; posting it signals by type alone.
 */
package com.evremex.health.event;

public class StartFailedEvent {
}
