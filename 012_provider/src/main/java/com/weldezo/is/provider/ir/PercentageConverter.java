/*
 * Parses a material percentage by stripping one trailing '%' and passing the rest to a double
 * parser bounded by 0 and 100; e.g. "40%" and "40" both give 40.0.
 */
package com.weldezo.is.provider.ir;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.DoubleParser;

import org.jetbrains.annotations.NotNull;

/**
 * A material percentage (gloss, roughness): a number from 0 to 100, optionally followed by '%'.
 */
public class PercentageConverter {

    private static final Parser<Double> PARSER = new Parser<Double>() {
        private final Parser<Double> numberParser = DoubleParser.doubleParser(0, 100);

        @NotNull
        @Override
        public Double parse(@NotNull String value) throws ParsingException {
            // Only one '%' is removed, so "40%%" reaches the number parser as "40%" and fails
            // there.
            return numberParser.parse(value.endsWith("%") ? value.substring(0, value.length() - 1) : value);
        }
    };

    @NotNull
    public static Parser<Double> percentageParser() {
        return PARSER;
    }

    private PercentageConverter() {
    }
}
