/*
 * Reads "width,height" as two non-negative doubles. The package-level pair() splitter is shared
 * with the location and int size parsers.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.Size;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import org.jetbrains.annotations.NotNull;

/**
 * "width,height": two numbers of at least 0.
 */
public class SizeParser implements Parser<Size> {

    private static final SizeParser INSTANCE = new SizeParser();

    @NotNull
    public static SizeParser sizeParser() {
        return INSTANCE;
    }

    @Override
    @NotNull
    public Size parse(@NotNull String value) throws ParsingException {
        // Range [0, MAX_VALUE]: zero is allowed, a negative gives code 6, and infinity and NaN
        // fail too.
        double[] size = pair(value, DoubleParser.doubleParser(0, Double.MAX_VALUE));
        return Size.size(size[0], size[1]);
    }

    /**
     * Two comma-separated numbers; any other count fails with code 4.
     */
    @NotNull
    static double[] pair(@NotNull String value, @NotNull Parser<? extends Number> numberParser) throws ParsingException {
        // The -1 limit keeps empty parts. "1," gives two parts and then fails on "" with code 4;
        // "1,2,3" fails here with code 4.
        String[] parts = value.split(",", -1);
        if (parts.length != 2) {
            throw new ParsingException(4, "Two comma-separated numbers expected: " + value, null);
        }
        // Both parts are trimmed, and the first is parsed before the second, so a fault in the
        // width is reported first.
        return new double[]{numberParser.parse(parts[0].trim()).doubleValue(), numberParser.parse(parts[1].trim()).doubleValue()};
    }

    private SizeParser() {
    }
}
