/*
 * Represents an immutable integer point, the result of Location.roundToInt, with value equality
 * and "x,y" text.
 */
package com.weldezo.is.util;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable integer point.
 */
public final class LocationInt {

    public final int x;
    public final int y;

    @NotNull
    public static LocationInt locationInt(int x, int y) {
        return new LocationInt(x, y);
    }

    public LocationInt(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof LocationInt) && ((LocationInt) obj).x == x && ((LocationInt) obj).y == y;
    }

    @Override
    public int hashCode() {
        // For example, (2,3) hashes to 31 * 2 + 3 = 65.
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return x + "," + y;
    }
}
