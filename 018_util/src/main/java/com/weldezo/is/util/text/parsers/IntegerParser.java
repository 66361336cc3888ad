/*
 * Parses an int and checks it against inclusive bounds set per instance. Shared instances cover
 * the full and non-negative ranges.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import org.jetbrains.annotations.NotNull;

/**
 * Decimal int within [min, max]: other text fails with code 4, a value out of range with code 6.
 */
public class IntegerParser implements Parser<Integer> {

    /**
     * Full int range, so only malformed text fails.
     */
    public static final IntegerParser DEFAULT = integerParser();
    public static final IntegerParser NONNEGATIVE = integerParser(0, Integer.MAX_VALUE);

    private final int min;
    private final int max;

    @NotNull
    public static IntegerParser integerParser() {
        return integerParser(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    @NotNull
    public static IntegerParser integerParser(int min, int max) {
        return new IntegerParser(min, max);
    }

    private IntegerParser(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    @NotNull
    public Integer parse(@NotNull String value) throws ParsingException {
        final int result;
        try {
            // parseInt takes an optional sign and decimal digits, with no spaces. Text beyond the
            // int range, such as "3000000000", also fails here with code 4, not 6.
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ParsingException(4, value, e);
        }
        // Both bounds are inclusive. With NONNEGATIVE, "0" passes and "-1" gives code 6.
        if (result < min || result > max) {
            throw new ParsingException(6, value + " is outside [" + min + ", " + max + "]", null);
        }
        return result;
    }
}
