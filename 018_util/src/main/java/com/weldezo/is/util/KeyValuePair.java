/*
 * Holds a key and a value, either of which may be null, and compares and hashes pairs by both
 * members. The fields are public and final, and the getters return those same references.
 */
package com.weldezo.is.util;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable pair of a key and its value.
 */
public final class KeyValuePair<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final K key;
    public final V value;

    @NotNull
    public static <K, V> KeyValuePair<K, V> keyValuePair(K key, V value) {
        return new KeyValuePair<K, V>(key, value);
    }

    private KeyValuePair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof ignores type arguments, so pairs declared with other generic types can still
        // be equal when their members are.
        if (!(obj instanceof KeyValuePair)) {
            return false;
        }
        final KeyValuePair<?, ?> other = (KeyValuePair<?, ?>) obj;
        return ObjectUtil.nullSafeEquals(key, other.key) && ObjectUtil.nullSafeEquals(value, other.value);
    }

    @Override
    public int hashCode() {
        // A null member counts as 0, so a pair of two nulls hashes to 0; a key hashing to 1 with a
        // value hashing to 2 gives 33.
        return 31 * (key == null ? 0 : key.hashCode()) + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
