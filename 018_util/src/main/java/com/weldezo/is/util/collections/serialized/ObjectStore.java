/*
 * contains and remove accept any Object, while get and put take K. Capacity is left to each
 * implementation to define.
 */
package com.weldezo.is.util.collections.serialized;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values stored by key, iterated in the store's own order.
 */
public interface ObjectStore<K, V> extends Iterable<V> {

    int size();

    boolean isEmpty();

    boolean contains(@NotNull Object key);

    @Nullable
    V get(@NotNull K key);

    void put(@NotNull K key, @NotNull V value);

    void remove(@NotNull Object key);

    void clear();

    int getCapacity();

    void setCapacity(int capacity);
}
