/*
 * Event with no fields; its class is the whole message.
 */
package com.evremex.health.event;

public class ServicesDiscoveredEvent {

}
