/*
 * Implements ArrayBuilder for arrays of one reference type. It keeps the component Class so that
 * arrays are allocated through ClassUtil at run time. Each factory call builds a new builder.
 */
package com.weldezo.is.util.arrays;

import com.weldezo.is.util.ClassUtil;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class ObjectArrayBuilder<T> extends ArrayBuilder<T[], T> {

    @NotNull
    private final Class<T> componentType;

    @NotNull
    public static <T> ArrayBuilder<T[], T> objectArrayBuilder(@NotNull Class<T> componentType) {
        return new ObjectArrayBuilder<T>(componentType);
    }

    private ObjectArrayBuilder(@NotNull Class<T> componentType) {
        // The array class is derived from the component type, so arrayType matches what allocate
        // returns.
        super(ClassUtil.arrayClass(componentType));
        this.componentType = componentType;
    }

    @Override
    public int size(@NotNull T[] array) {
        return array.length;
    }

    @NotNull
    @Override
    public Iterable<T> elements(@NotNull T[] array) {
        // Arrays.asList gives a fixed-size view backed by the array, so later set calls show
        // through it.
        return Arrays.asList(array);
    }

    @NotNull
    @Override
    public T[] allocate(int size) {
        return ClassUtil.newArray(componentType, size);
    }

    @Override
    public void set(@NotNull T[] array, int index, T value) {
        // null is accepted, while a value of the wrong runtime class throws ArrayStoreException.
        array[index] = value;
    }
}
