/*
 * Represents an immutable point with double coordinates that can be shifted by a Size, rounded to
 * a LocationInt, and carried in XML as the text "x,y" through its nested Adapter. The no-argument
 * factory returns one shared origin instance, while the other factory and add build new objects.
 * Equality compares coordinates with primitive ==, and hashCode feeds x then y through
 * HashBuilder.
 */
package com.weldezo.is.util;

import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.LocationParser;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable point.
 */
@XmlJavaTypeAdapter(type = String.class, value = Location.Adapter.class)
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
        // For example, (1,2) plus a Size of 0.5 by -1 gives (1.5,1).
        return new Location(x + offset.width, y + offset.height);
    }

    @NotNull
    public LocationInt roundToInt() {
        // Each coordinate is rounded on its own by ConversionUtil.roundToInt.
        return LocationInt.locationInt(ConversionUtil.roundToInt(x), ConversionUtil.roundToInt(y));
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Location) && ((Location) obj).x == x && ((Location) obj).y == y;
    }

    @Override
    public int hashCode() {
        // For the origin, both bit patterns are 0, so the hash is 31 * (31 * 17 + 0) + 0 = 16337.
        return HashBuilder.hashBuilder().add(x).add(y).getProduct();
    }

    @Override
    public String toString() {
        // Uses Java's default double text, so (1,2) prints as "1.0,2.0"; the Adapter marshals
        // exactly this form.
        return x + "," + y;
    }

    /**
     * The wire form: the text "x,y" that toString writes and LocationParser reads.
     */
    public static class Adapter extends NullSafeXmlAdapter<String, Location> {
        public Adapter() {
            super(String.class, Location.class);
        }

        @Override
        @NotNull
        protected String doMarshal(@NotNull Location v) {
            return v.toString();
        }

        @Override
        @NotNull
        protected Location doUnmarshal(@NotNull String v) throws ParsingException {
            return LocationParser.DEFAULT.parse(v);
        }
    }
}
