/*
 * Event type with no fields and no behaviour of its own.
 */
package com.evremex.health.event;

public class EmptyEvent {
}
