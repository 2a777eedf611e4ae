/*
 * Field-less event class; posting an instance signals by type.
 */
package com.evremex.health.event;

public class FirmwareTimeoutEvent {
}
