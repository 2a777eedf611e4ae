/*
 * Event carrying one final SignalFrame reference, set at construction.
 */
package com.evremex.health.event;

import com.evremex.health.core.codec.SignalFrame;

public class WaveformDataEvent {

    public final SignalFrame frame;

    public WaveformDataEvent(SignalFrame frame) {
        this.frame = frame;
    }
}
