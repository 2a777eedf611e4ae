/*
 * Immutable pair of integer bounds with value equality, read and written by Gson under the keys
 * begin and end.
 */
package com.evremex.health.core;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Range {

    @SerializedName("begin")
    private final int begin;

    @SerializedName("end")
    private final int end;

    public Range(int begin, int end) {
        this.begin = begin;
        this.end = end;
    }

    /**
     * The no-argument form gives Range(0, 0).
     */
    public Range() {
        this(0, 0);
    }

    public final int getBegin() {
        return begin;
    }

    public final int getEnd() {
        return end;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Range) {
                Range that = (Range)other;
                // Matches only another Range with both bounds equal; null or any other type falls
                // through to false.
                if (this.begin == that.begin && this.end == that.end) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Combines both bounds as begin*31+end, so Range(2, 5) hashes to 67; equal ranges always hash
     * alike because equals compares exactly these two fields.
     */
    public int hashCode() {
        return this.begin * 31 + this.end;
    }

    public String toString() {
        return "Range(begin=" + this.begin + ", end=" + this.end + ")";
    }

    // Default-argument constructor: each bit set in mask replaces the matching argument with 0.
    public Range(int begin, int end, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 0 : begin, (mask & 2) != 0 ? 0 : end);
    }
}
