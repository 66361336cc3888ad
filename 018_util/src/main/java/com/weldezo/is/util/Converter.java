/*
 * Defines a two-way converter: subclasses implement convert and may override revert, and each
 * instance carries reverseConverter, which swaps the two directions. Calling
 * reverseConverter.convert runs the owner's revert, which throws UnsupportedOperationException
 * unless overridden.
 */
package com.weldezo.is.util;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

/**
 * Bidirectional converter.
 *
 * @param <S> the value type to convert From
 * @param <D> the value type to convert To
 */
public abstract class Converter<S, D> extends OneWayConverter<S, D> {

    @NotNull
    public final Converter<D, S> reverseConverter;

    @Deprecated
    protected Converter(@NotNull Class<S> fromClass) {
        // Object.class is cast to Class<D> unchecked, so toClass() reports Object whatever D is.
        super(fromClass, ClassUtil.<Object, D>genericCast(Object.class));

        // ReverseConverter goes through the private constructor and reuses this converter as its
        // own reverse, so construction stops at two objects and reverseConverter.reverseConverter
        // is this converter.
        reverseConverter = new ReverseConverter<D, S>(this);
    }

    protected Converter(@NotNull Class<S> fromClass, @NotNull Class<D> toClass) {
        super(fromClass, toClass);

        reverseConverter = new ReverseConverter<D, S>(this);
    }

    @NotNull
    public Class<S> fromClass() {
        return fromClass;
    }

    @NotNull
    public Class<D> toClass() {
        return toClass;
    }

    @NotNull
    public abstract D convert(@NotNull S src) throws ConversionException;

    @NotNull
    @SuppressWarnings({"UnusedDeclaration"})
    public S revert(@NotNull D src) throws ConversionException {
        throw new UnsupportedOperationException("Optional operation unimplemented");
    }

    /**
     * Used by ReverseConverter, whose reverse is the converter it wraps.
     */
    private Converter(Class<S> fromClass, Class<D> toClass, Converter<D, S> reverseConverter) {
        super(fromClass, toClass);
        this.reverseConverter = reverseConverter;
    }

    /**
     * Swaps convert and revert of the delegate.
     */
    private static class ReverseConverter<S, D> extends Converter<S, D> {

        private final Converter<D, S> delegate;

        ReverseConverter(Converter<D, S> delegate) {
            // Source and target classes are taken from the delegate in swapped order.
            super(delegate.toClass, delegate.fromClass, delegate);
            this.delegate = delegate;
        }

        @NotNull
        public D convert(@NotNull S src) throws ConversionException {
            return delegate.revert(src);
        }

        @NotNull
        public S revert(@NotNull D src) throws ConversionException {
            return delegate.convert(src);
        }

    }
}
