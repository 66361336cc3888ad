/*
 * Parses a String into T. Reverting relies on toString, so a round trip works only when the parser
 * accepts what toString produces. The converter's source class is always String.
 */
package com.weldezo.is.util.converters;

import com.weldezo.is.util.Converter;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

/**
 * Converts through a Parser, and back through toString. A ParsingException becomes the cause of
 * the ConversionException.
 */
public class ParsingConverter<T> extends Converter<String, T> {

    @NotNull
    private final Parser<T> parser;

    @NotNull
    public static <T> Converter<String, T> parsingConverter(@NotNull Parser<T> parser, @NotNull Class<T> type) {
        return new ParsingConverter<T>(parser, type);
    }

    private ParsingConverter(@NotNull Parser<T> parser, @NotNull Class<T> type) {
        // The source class is fixed to String, and the target class is the type passed in.
        super(String.class, type);
        this.parser = parser;
    }

    @NotNull
    @Override
    public T convert(@NotNull String src) throws ConversionException {
        try {
            return parser.parse(src);
        } catch (ParsingException e) {
            // The ParsingException's message is reused, and the exception itself is kept as the
            // cause.
            throw new ConversionException(e.getMessage(), e);
        }
    }

    @NotNull
    @Override
    public String revert(@NotNull T src) {
        // Uses T's own toString with no formatting of its own.
        return src.toString();
    }
}
