/*
 * Reads "width,height" as two non-negative ints through SizeParser's pair splitter.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import org.jetbrains.annotations.NotNull;

/**
 * "width,height": two whole numbers of at least 0.
 */
public class SizeIntParser implements Parser<SizeInt> {

    private static final SizeIntParser INSTANCE = new SizeIntParser();

    @NotNull
    public static SizeIntParser sizeIntParser() {
        return INSTANCE;
    }

    @Override
    @NotNull
    public SizeInt parse(@NotNull String value) throws ParsingException {
        // Every int converts to a double exactly, so the casts give back the parsed values.
        double[] size = SizeParser.pair(value, IntegerParser.NONNEGATIVE);
        return SizeInt.sizeInt((int) size[0], (int) size[1]);
    }

    private SizeIntParser() {
    }
}
