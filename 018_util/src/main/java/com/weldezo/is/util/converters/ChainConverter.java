/*
 * Composes two converters so that values pass through the middle type M, which does not appear in
 * the public type. The resulting converter's classes are the source class of first and the target
 * class of second.
 */
package com.weldezo.is.util.converters;

import com.weldezo.is.util.Converter;

import org.jetbrains.annotations.NotNull;

/**
 * Converts through first, then second; reverts through second, then first.
 */
public class ChainConverter<S, M, D> extends Converter<S, D> {

    @NotNull
    private final Converter<S, M> first;
    @NotNull
    private final Converter<M, D> second;

    @NotNull
    public static <S, M, D> Converter<S, D> chainConverter(@NotNull Converter<S, M> first, @NotNull Converter<M, D> second) {
        return new ChainConverter<S, M, D>(first, second);
    }

    private ChainConverter(@NotNull Converter<S, M> first, @NotNull Converter<M, D> second) {
        // The class bounds come from the two ends of the chain.
        super(first.fromClass(), second.toClass());
        this.first = first;
        this.second = second;
    }

    @NotNull
    @Override
    public D convert(@NotNull S src) {
        return second.convert(first.convert(src));
    }

    @NotNull
    @Override
    public S revert(@NotNull D src) {
        // Reverting runs the steps in reverse order, so it undoes convert one step at a time.
        return first.revert(second.revert(src));
    }
}
