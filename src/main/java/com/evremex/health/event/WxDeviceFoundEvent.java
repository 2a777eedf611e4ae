/*
 * Marker event class holding no data; its type is the signal.
 */
package com.evremex.health.event;

public class WxDeviceFoundEvent {
}
