/*
 * Pairs a key that must not be null with a value that may be null, and compares and hashes pairs
 * by both.
 */
package com.weldezo.is.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A key with a value that may be null.
 */
public final class NullablePair<K, V> {

    @NotNull
    private final K key;
    @Nullable
    private final V value;

    @NotNull
    public static <K, V> NullablePair<K, V> nullablePair(@NotNull K key, @Nullable V value) {
        return new NullablePair<K, V>(key, value);
    }

    private NullablePair(@NotNull K key, @Nullable V value) {
        this.key = key;
        this.value = value;
    }

    @NotNull
    public K getKey() {
        return key;
    }

    @Nullable
    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NullablePair)) {
            return false;
        }
        final NullablePair<?, ?> other = (NullablePair<?, ?>) obj;
        // The key is dereferenced directly under its NotNull contract, so a null key would throw
        // here and in hashCode; only the value goes through the null-safe check.
        return key.equals(other.key) && ObjectUtil.nullSafeEquals(value, other.value);
    }

    @Override
    public int hashCode() {
        // A null value counts as 0; for example, a key hashing to 2 with a null value gives 62.
        return 31 * key.hashCode() + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
