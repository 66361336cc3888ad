package com.weldezo.is.util;

import org.jetbrains.annotations.NotNull;

/**
 * Combines field values into a hash code, 31 * hash + value hash for each.
 */
public final class HashBuilder implements Factory<Integer> {

    private int hash = 17;

    @NotNull
    public static HashBuilder hashBuilder() {
        return new HashBuilder();
    }

    @NotNull
    public HashBuilder add(double value) {
        final long bits = Double.doubleToLongBits(value);
        hash = 31 * hash + (int) (bits ^ (bits >>> 32));
        return this;
    }

    @NotNull
    public Integer getProduct() {
        return hash;
    }

    private HashBuilder() {
    }
}
