package com.weldezo.is.util.arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Creates, reads and fills arrays of one type, primitive or not.
 *
 * @param <A> the array type
 * @param <T> the element type, boxed
 */
public abstract class ArrayBuilder<A, T> {

    @NotNull
    public final Class<A> arrayType;

    protected ArrayBuilder(@NotNull Class<A> arrayType) {
        this.arrayType = arrayType;
    }

    public abstract int size(@NotNull A array);

    @NotNull
    public abstract Iterable<T> elements(@NotNull A array);

    @NotNull
    public abstract A allocate(int size);

    public abstract void set(@NotNull A array, int index, T value);
}
