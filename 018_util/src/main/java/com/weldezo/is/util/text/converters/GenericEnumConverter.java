package com.weldezo.is.util.text.converters;

import com.weldezo.is.util.Converter;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.EnumParser;

import java.util.Map;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

/**
 * Converts the names of a map (any case) to their constants; a constant reverts to the first name
 * that maps to it in the map's order. Other names fail with ParsingException code 3.
 */
public class GenericEnumConverter<E extends Enum<E>> extends Converter<String, E> {

    @NotNull
    private final Parser<E> parser;
    @NotNull
    private final Map<String, E> names;

    @NotNull
    public static <E extends Enum<E>> Converter<String, E> genericEnumConverter(@NotNull Class<E> enumClass, boolean handleOrdinals,
                                                                                @NotNull Map<String, E> names) {
        return new GenericEnumConverter<E>(enumClass, handleOrdinals, names);
    }

    private GenericEnumConverter(@NotNull Class<E> enumClass, boolean handleOrdinals, @NotNull Map<String, E> names) {
        super(String.class, enumClass);
        this.parser = EnumParser.enumParser(enumClass, handleOrdinals, names);
        this.names = names;
    }

    @Override
    @NotNull
    public E convert(@NotNull String value) throws ConversionException {
        try {
            return parser.parse(value);
        } catch (ParsingException e) {
            throw new ConversionException(e);
        }
    }

    @Override
    @NotNull
    public String revert(@NotNull E value) throws ConversionException {
        for (Map.Entry<String, E> entry : names.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        throw new ConversionException("No name for " + value);
    }
}
