/*
 * Maps text to a Boolean through one shared, stateless instance, which booleanParser() returns.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import org.jetbrains.annotations.NotNull;

/**
 * "true" or "1", "false" or "0", in any case; other text fails with code 4.
 */
public class BooleanParser implements Parser<Boolean> {

    private static final BooleanParser INSTANCE = new BooleanParser();

    @NotNull
    public static BooleanParser booleanParser() {
        return INSTANCE;
    }

    @Override
    @NotNull
    public Boolean parse(@NotNull String value) throws ParsingException {
        // Only "true" and "false" ignore case; "1" and "0" must match exactly. Nothing is trimmed
        // first, so " true" or "TRUE " fails with code 4.
        if (value.equalsIgnoreCase("true") || value.equals("1")) {
            return true;
        } else if (value.equalsIgnoreCase("false") || value.equals("0")) {
            return false;
        }
        throw new ParsingException(4, "Not a boolean: " + value, null);
    }

    private BooleanParser() {
    }
}
