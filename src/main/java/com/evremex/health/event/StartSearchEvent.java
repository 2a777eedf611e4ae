/*
 * Marker event with no fields; receivers react to its type.
 */
package com.evremex.health.event;

public class StartSearchEvent {
}
