// Stand-in for the inuker BluetoothKit library (com.inuker.bluetooth:library), which the registry does
// not serve. The app calls it under obfuscated names, which are kept here.
package com.inuker.bluetooth.library.search;

/** How to search: a Bluetooth LE scan of the given duration, repeated the given number of times. */
public class SearchRequest {

    private final int duration;
    private final int times;

    private SearchRequest(int duration, int times) {
        this.duration = duration;
        this.times = times;
    }

    public int getDuration() {
        return duration;
    }

    public int getTimes() {
        return times;
    }

    /** Builder. */
    public static class b {

        private int duration = 10000;
        private int times = 1;

        /** searchBluetoothLeDevice(duration ms, times) */
        public b d(int duration, int times) {
            this.duration = duration;
            this.times = times;
            return this;
        }

        /** build */
        public SearchRequest a() {
            return new SearchRequest(duration, times);
        }
    }
}
