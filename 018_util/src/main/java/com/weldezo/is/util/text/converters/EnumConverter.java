package com.weldezo.is.util.text.converters;

import com.weldezo.is.util.Converter;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.EnumParser;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

/**
 * Converts a constant's name (any case; with handleOrdinals also an enum's ordinal) to the
 * constant, and the constant back to its name. The constants are a java enum's, or those a
 * {@link Helper} names. An unknown name fails with ParsingException code 3.
 */
public class EnumConverter<T> extends Converter<String, T> {

    /**
     * The named constants of a typed-constant class that is not a java enum.
     */
    public interface Helper<T> {
        @NotNull
        Class<T> valueClass();

        @NotNull
        Map<String, T> values();
    }

    @NotNull
    private final EnumParser<T> parser;
    @NotNull
    private final Map<T, String> names = new HashMap<T, String>();

    @NotNull
    public static <E extends Enum<E>> Converter<String, E> enumConverter(@NotNull Class<E> enumClass, boolean handleOrdinals) {
        final Map<String, E> values = new HashMap<String, E>();
        for (E constant : enumClass.getEnumConstants()) {
            values.put(constant.name(), constant);
        }
        return new EnumConverter<E>(enumClass, values, handleOrdinals);
    }

    @NotNull
    public static <T> Converter<String, T> enumConverter(@NotNull Helper<T> helper, boolean handleOrdinals) {
        return new EnumConverter<T>(helper.valueClass(), helper.values(), handleOrdinals);
    }

    /**
     * A constant with several names reverts to the first in the map's order.
     */
    EnumConverter(@NotNull Class<T> valueClass, @NotNull Map<String, T> values, boolean handleOrdinals) {
        super(String.class, valueClass);
        this.parser = EnumParser.enumParser(valueClass, handleOrdinals, values);
        for (Map.Entry<String, T> value : values.entrySet()) {
            if (!names.containsKey(value.getValue())) {
                names.put(value.getValue(), value.getKey());
            }
        }
    }

    @Override
    @NotNull
    public T convert(@NotNull String value) throws ConversionException {
        try {
            return parser.parse(value);
        } catch (ParsingException e) {
            throw new ConversionException(e);
        }
    }

    @Override
    @NotNull
    public String revert(@NotNull T value) throws ConversionException {
        final String name = names.get(value);
        if (name == null) {
            throw new ConversionException("Unknown constant: " + value);
        }
        return name;
    }
}
