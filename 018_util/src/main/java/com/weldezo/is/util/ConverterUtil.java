/*
 * Wraps a Parser as a OneWayConverter from String, so parsers fit wherever converters are taken.
 */
package com.weldezo.is.util;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

public final class ConverterUtil {

    /**
     * The parser as a converter from text; a ParsingException comes out as ConversionException.
     */
    @NotNull
    public static <T> OneWayConverter<String, T> converter(@NotNull final Parser<T> parser, @NotNull Class<T> toClass) {
        // The source class is fixed to String, and the target is the given toClass.
        return new OneWayConverter<String, T>(String.class, toClass) {
            @Override
            public T convert(@NotNull String src) throws ConversionException {
                try {
                    return parser.parse(src);
                } catch (ParsingException e) {
                    // Only a ParsingException is wrapped, with its cause kept; other runtime
                    // exceptions pass through unchanged.
                    throw new ConversionException(e);
                }
            }
        };
    }

    private ConverterUtil() {
    }
}
