/*
 * Maps names to values through one case-insensitive map, with an optional list indexed by ordinal
 * as a fallback. All three factories feed the private constructor, which copies the names into the
 * map.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks a name up, ignoring case; with handleOrdinals an enum's constant may also be given by its
 * ordinal number. An unknown name fails with code 3.
 */
public class EnumParser<T> implements Parser<T> {

    @NotNull
    private final Class<T> valueClass;
    /**
     * Because of the case-insensitive order, names that differ only in case share one key, so only
     * one of them stays reachable.
     */
    @NotNull
    private final Map<String, T> values = new TreeMap<String, T>(String.CASE_INSENSITIVE_ORDER);
    // constants by ordinal, null when ordinals are not accepted
    @Nullable
    private final List<T> ordinals;

    @NotNull
    public static <T extends Enum<T>> EnumParser<T> enumParser(@NotNull Class<T> enumClass, boolean handleOrdinals) {
        // Accepts every constant of the enum.
        return create(enumClass, handleOrdinals, enumClass.getEnumConstants());
    }

    /**
     * Only the given constants are accepted.
     */
    @NotNull
    @SafeVarargs
    public static <T extends Enum<T>> EnumParser<T> enumParserOf(@NotNull Class<T> enumClass, @NotNull T... constants) {
        // Ordinals are off here, so only the listed names are accepted and no number reaches an
        // unlisted constant.
        return create(enumClass, false, constants);
    }

    /**
     * Accepts the keys of valueMap; the values need not be enum constants.
     */
    @NotNull
    public static <T> EnumParser<T> enumParser(@NotNull Class<T> valueClass, boolean handleOrdinals, @NotNull Map<String, ? extends T> valueMap) {
        // getEnumConstants() returns null for a class that is not an enum. Then ordinals stay null
        // even when handleOrdinals is true, and only the map keys are accepted.
        return new EnumParser<T>(valueClass, valueMap, handleOrdinals ? valueClass.getEnumConstants() : null);
    }

    @NotNull
    private static <T extends Enum<T>> EnumParser<T> create(@NotNull Class<T> enumClass, boolean handleOrdinals, @NotNull T[] constants) {
        final Map<String, T> byName = new TreeMap<String, T>();
        for (T constant : constants) {
            byName.put(constant.name(), constant);
        }
        // Ordinals always index all constants of enumClass, not just those in constants.
        return new EnumParser<T>(enumClass, byName, handleOrdinals ? enumClass.getEnumConstants() : null);
    }

    private EnumParser(@NotNull Class<T> valueClass, @NotNull Map<String, ? extends T> values, @Nullable T[] ordinals) {
        this.valueClass = valueClass;
        this.values.putAll(values);
        // getEnumConstants() lists constants in declaration order, so list index equals ordinal.
        this.ordinals = ordinals == null ? null : Arrays.asList(ordinals);
    }

    @Override
    @NotNull
    public T parse(@NotNull String value) throws ParsingException {
        // Name lookup comes first, so a name always wins over an ordinal; "red" finds RED.
        final T result = values.get(value);
        if (result != null) {
            return result;
        }
        if (ordinals != null) {
            try {
                // With constants A, B, C, "1" gives B. "3" and "-1" throw
                // IndexOutOfBoundsException and "x" throws NumberFormatException; both are caught
                // and fall through to code 3.
                return ordinals.get(Integer.parseInt(value));
            } catch (NumberFormatException ignored) {
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
        throw new ParsingException(3, value + " is not a " + valueClass.getSimpleName(), null);
    }
}
