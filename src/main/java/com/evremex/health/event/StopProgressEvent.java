/*
 * Data-less event class; only its type is carried.
 */
package com.evremex.health.event;

public class StopProgressEvent {
}
