/*
 * Empty event class with no data; its type carries the meaning.
 */
package com.evremex.health.event;

public class DeviceConnectedEvent {
}
