package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import org.jetbrains.annotations.NotNull;

/**
 * Finite double within [min, max] (POSITIVE: above 0): other text fails with code 4, a value out
 * of range with code 6.
 */
public class DoubleParser implements Parser<Double> {

    public static final DoubleParser DEFAULT = doubleParser(-Double.MAX_VALUE, Double.MAX_VALUE);
    public static final DoubleParser POSITIVE = doubleParser(Double.MIN_VALUE, Double.MAX_VALUE);

    private final double min;
    private final double max;

    @NotNull
    public static DoubleParser doubleParser(double min, double max) {
        return new DoubleParser(min, max);
    }

    private DoubleParser(double min, double max) {
        this.min = min;
        this.max = max;
    }

    @Override
    @NotNull
    public Double parse(@NotNull String value) throws ParsingException {
        final double result;
        try {
            result = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new ParsingException(4, value, e);
        }
        // written so that NaN fails too
        if (!(result >= min && result <= max)) {
            throw new ParsingException(6, value + " is outside [" + min + ", " + max + "]", null);
        }
        return result;
    }
}
