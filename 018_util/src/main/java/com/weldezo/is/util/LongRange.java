/*
 * Holds a half-open span of longs and compares spans by both ends; from and to are stored as
 * given.
 */
package com.weldezo.is.util;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable range of longs from <code>from</code> (inclusive) to <code>to</code> (exclusive).
 */
public final class LongRange {

    public final long from;
    public final long to;

    @NotNull
    public static LongRange longRange(long from, long to) {
        return new LongRange(from, to);
    }

    private LongRange(long from, long to) {
        this.from = from;
        this.to = to;
    }

    public long length() {
        // For example, 5-12 has length 7, and a range whose to is below its from gives a negative
        // length.
        return to - from;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof LongRange) && ((LongRange) obj).from == from && ((LongRange) obj).to == to;
    }

    @Override
    public int hashCode() {
        // The long result is cast to int, keeping its low 32 bits; from 1 and to 2 give 33.
        return (int) (31 * from + to);
    }

    @Override
    public String toString() {
        return from + "-" + to;
    }
}
