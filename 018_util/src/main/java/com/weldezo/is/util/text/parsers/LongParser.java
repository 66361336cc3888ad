/*
 * Parses a long and checks it against inclusive bounds. Only the two shared instances exist,
 * because the constructor is private.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import org.jetbrains.annotations.NotNull;

/**
 * Decimal long within [min, max]: other text fails with code 4, a value out of range with code 6.
 */
public class LongParser implements Parser<Long> {

    public static final LongParser DEFAULT = new LongParser(Long.MIN_VALUE, Long.MAX_VALUE);
    /**
     * Both bounds inclusive: "0" passes and "-1" gives code 6.
     */
    public static final LongParser NONNEGATIVE = new LongParser(0, Long.MAX_VALUE);

    private final long min;
    private final long max;

    private LongParser(long min, long max) {
        this.min = min;
        this.max = max;
    }

    @Override
    @NotNull
    public Long parse(@NotNull String value) throws ParsingException {
        final long result;
        try {
            // Sign and decimal digits only, with no spaces. Text beyond the long range fails here
            // with code 4.
            result = Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new ParsingException(4, value, e);
        }
        // Only NONNEGATIVE can reach this check.
        if (result < min || result > max) {
            throw new ParsingException(6, value + " is outside [" + min + ", " + max + "]", null);
        }
        return result;
    }
}
