/*
 * Reads an "x,y" location using the shared pair splitter of SizeParser.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.Location;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import org.jetbrains.annotations.NotNull;

/**
 * "x,y": two numbers.
 */
public class LocationParser implements Parser<Location> {

    public static final LocationParser DEFAULT = new LocationParser();

    @Override
    @NotNull
    public Location parse(@NotNull String value) throws ParsingException {
        // DoubleParser.DEFAULT allows negatives, so "-1.5, 2" gives x -1.5 and y 2.0.
        double[] xy = SizeParser.pair(value, DoubleParser.DEFAULT);
        return Location.location(xy[0], xy[1]);
    }

    private LocationParser() {
    }
}
