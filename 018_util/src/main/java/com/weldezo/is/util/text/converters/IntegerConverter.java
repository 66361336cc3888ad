/*
 * Converts text to an Integer through IntegerParser.DEFAULT, and an Integer back to its decimal
 * text via toString, using one shared instance.
 */
package com.weldezo.is.util.text.converters;

import com.weldezo.is.util.Converter;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.IntegerParser;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

/**
 * Converts a decimal integer's text to the integer and back.
 */
public class IntegerConverter extends Converter<String, Integer> {

    private static final IntegerConverter INSTANCE = new IntegerConverter();

    @NotNull
    public static Converter<String, Integer> integerConverter() {
        return INSTANCE;
    }

    private IntegerConverter() {
        super(String.class, Integer.class);
    }

    @NotNull
    @Override
    public Integer convert(@NotNull String src) throws ConversionException {
        try {
            return IntegerParser.DEFAULT.parse(src);
        } catch (ParsingException e) {
            // The ParsingException is kept as the cause with the same message. ParamAccess's
            // converter path unwraps it and reports it under code 3.
            throw new ConversionException(e.getMessage(), e);
        }
    }

    @NotNull
    @Override
    public String revert(@NotNull Integer src) {
        // -42 reverts to "-42".
        return src.toString();
    }
}
