/*
 * Both class bounds are the single given type, and the same instance is returned in each
 * direction, with no copy made.
 */
package com.weldezo.is.util.converters;

import com.weldezo.is.util.Converter;

import org.jetbrains.annotations.NotNull;

/**
 * Returns its input both ways.
 */
public class IdentityConverter<T> extends Converter<T, T> {

    @NotNull
    public static <T> Converter<T, T> identityConverter(@NotNull Class<T> type) {
        return new IdentityConverter<T>(type);
    }

    private IdentityConverter(@NotNull Class<T> type) {
        // Source and target class are the same type.
        super(type, type);
    }

    @NotNull
    @Override
    public T convert(@NotNull T src) {
        return src;
    }

    @NotNull
    @Override
    public T revert(@NotNull T src) {
        return src;
    }
}
