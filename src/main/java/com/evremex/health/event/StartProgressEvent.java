/*
 * Empty event type with no data, identified only by class.
 */
package com.evremex.health.event;

public class StartProgressEvent {
}
