package com.weldezo.is.util.text.converters;

import com.weldezo.is.util.Converter;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Converts the names of a map (any case) to their constants; a constant reverts to the first name
 * that maps to it in the map's order. Other names fail with ParsingException code 3.
 */
public final class GenericEnumConverter {

    @NotNull
    public static <E extends Enum<E>> Converter<String, E> genericEnumConverter(@NotNull Class<E> enumClass, boolean handleOrdinals,
                                                                                @NotNull Map<String, E> names) {
        return new EnumConverter<E>(enumClass, names, handleOrdinals);
    }

    private GenericEnumConverter() {
    }
}
