/*
 * Serves as the one shared ArrayBuilder for int arrays, boxing elements to Integer when reading
 * and unboxing them when setting.
 */
package com.weldezo.is.util.arrays;

import com.weldezo.is.util.collections.CollectionUtil;

import org.jetbrains.annotations.NotNull;

public class IntArrayBuilder extends ArrayBuilder<int[], Integer> {

    private static final IntArrayBuilder INSTANCE = new IntArrayBuilder();

    @NotNull
    public static ArrayBuilder<int[], Integer> intArrayBuilder() {
        return INSTANCE;
    }

    private IntArrayBuilder() {
        super(int[].class);
    }

    @Override
    public int size(@NotNull int[] array) {
        return array.length;
    }

    @NotNull
    @Override
    public Iterable<Integer> elements(@NotNull int[] array) {
        // Elements are exposed as Integer values through CollectionUtil.listOfInt.
        return CollectionUtil.listOfInt(array);
    }

    @NotNull
    @Override
    public int[] allocate(int size) {
        return new int[size];
    }

    @Override
    public void set(@NotNull int[] array, int index, Integer value) {
        // Unboxing a null value throws NullPointerException, and an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        array[index] = value;
    }
}
