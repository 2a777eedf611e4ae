/*
 * A bounded first-in first-out list of floats drops its oldest value when full. Every method is
 * synchronized, so one thread can add while others copy.
 */
package com.evremex.health.core.codec;

import java.util.LinkedList;

public class SampleBuffer {
    private LinkedList<Float> data;
    private int capacity;

    public SampleBuffer(int cap) {
        // A capacity of zero or less falls back to 8192.
        this.capacity = cap <= 0 ? 8192 : cap;
        data = new LinkedList<Float>();
    }

    public synchronized void add(float x) {
        // Example: with capacity 3 holding 1, 2, 3, adding 4 leaves 2, 3, 4.
        if (data.size() >= capacity && !data.isEmpty()) {
            data.removeFirst();
        }
        data.addLast(x);
    }

    public synchronized float[] toArray() {
        float[] r = new float[data.size()];
        for (int i = 0; i < data.size(); ++i)
            r[i] = data.get(i);

        return r;
    }

    public synchronized float[] copyFirst(int n) {
        // n is clamped to the current size, so asking for more returns all values.
        if (n > data.size()) n = data.size();
        float[] r = new float[n];
        for (int i = 0; i < n; ++i) {
            r[i] = data.get(i);
        }

        return r;
    }

    public synchronized int size() {
        return data.size();
    }

}
