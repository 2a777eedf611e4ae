// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, v3.0.3 API), which the registry does
// not serve: only the members the app calls, under the same names.
package com.github.mikephil.charting.data;

/** One point of a data set. */
public class Entry {

    private float x;
    private float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "Entry, x: " + x + " y: " + y;
    }
}
