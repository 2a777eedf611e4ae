/*
 * Event class holding no state; receivers react to type alone.
 */
package com.evremex.health.event;

public class DisconnectedEvent {
}
