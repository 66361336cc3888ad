/*
 * Map entry whose key and value are fixed at construction; setValue throws
 * UnsupportedOperationException, and equals and hashCode follow the Map.Entry contract.
 */
package com.weldezo.is.util.collections;

import java.util.AbstractMap;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable, serializable map entry.
 */
public class MapEntry<K, V> extends AbstractMap.SimpleImmutableEntry<K, V> {

    private static final long serialVersionUID = 1L;

    @NotNull
    public static <K, V> MapEntry<K, V> mapEntry(K key, V value) {
        return new MapEntry<K, V>(key, value);
    }

    public MapEntry(K key, V value) {
        super(key, value);
    }
}
