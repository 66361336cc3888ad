/*
 * JAXB writes the builder B in place of the value: marshal asks the value for its builder, and
 * unmarshal calls getProduct on the builder read back. NullSafeXmlAdapter passes nulls through
 * without calling either.
 */
package com.weldezo.is.util.xml;

import com.weldezo.is.util.Buildable;
import com.weldezo.is.util.Factory;

import org.jetbrains.annotations.NotNull;

/**
 * Lets JAXB read and write a Buildable value as its builder.
 */
public class BuildableXmlAdapter<B extends Factory<T>, T extends Buildable<T, B>> extends NullSafeXmlAdapter<B, T> {

    public BuildableXmlAdapter(@NotNull Class<B> builderType, @NotNull Class<T> boundType) {
        super(builderType, boundType);
    }

    @Override
    protected B doMarshal(@NotNull T v) {
        return v.getBuilder();
    }

    @Override
    protected T doUnmarshal(@NotNull B v) {
        return v.getProduct();
    }
}
