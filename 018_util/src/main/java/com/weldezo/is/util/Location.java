package com.weldezo.is.util;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable point.
 */
public final class Location implements Serializable {

    public final double x;
    public final double y;

    private static final Location ORIGIN = new Location(0.0, 0.0);

    @NotNull
    public static Location location() {
        return ORIGIN;
    }

    @NotNull
    public static Location location(double x, double y) {
        return new Location(x, y);
    }

    public Location(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @NotNull
    public Location add(@NotNull Size offset) {
        return new Location(x + offset.width, y + offset.height);
    }

    @NotNull
    public LocationInt roundToInt() {
        return LocationInt.locationInt(ConversionUtil.roundToInt(x), ConversionUtil.roundToInt(y));
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Location) && ((Location) obj).x == x && ((Location) obj).y == y;
    }

    @Override
    public int hashCode() {
        return HashBuilder.hashBuilder().add(x).add(y).getProduct();
    }

    @Override
    public String toString() {
        return x + "," + y;
    }
}
