/*
 * Data-less event class; posting an instance signals by type only.
 */
package com.evremex.health.event;

public class ClearBleWaveformEvent {

}
