/*
 * Base for converters from S to D that keeps both class objects for subclasses; convert reports
 * failure with beanutils ConversionException.
 */
package com.weldezo.is.util;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

public abstract class OneWayConverter<S, D> {

    @NotNull
    protected final Class<S> fromClass;
    @NotNull
    protected final Class<D> toClass;

    protected OneWayConverter(@NotNull Class<S> fromClass, @NotNull Class<D> toClass) {
        this.fromClass = fromClass;
        this.toClass = toClass;
    }

    public abstract D convert(@NotNull S src) throws ConversionException;
}
