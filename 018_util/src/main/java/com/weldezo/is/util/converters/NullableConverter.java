/*
 * Subclasses implement convert to accept and return null and may throw ConversionException. Only
 * convert is redeclared here, so revert keeps the declaration it has in Converter.
 */
package com.weldezo.is.util.converters;

import com.weldezo.is.util.Converter;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Converter whose values may be null either way.
 */
public abstract class NullableConverter<S, D> extends Converter<S, D> {

    protected NullableConverter(@NotNull Class<S> fromClass, @NotNull Class<D> toClass) {
        super(fromClass, toClass);
    }

    @Nullable
    @Override
    public abstract D convert(@Nullable S src) throws ConversionException;
}
