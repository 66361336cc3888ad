/*
 * Read-only map built through its Builder: puts go into the builder's HashMap, and getProduct
 * copies that map and wraps it unmodifiable, so a built map does not change when the builder is
 * used again. Lookups, size and entries are forwarded to the wrapped copy.
 */
package com.weldezo.is.util.collections;

import com.weldezo.is.util.Factory;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A hash map that cannot be changed once built.
 */
public final class ImmutableHashMap<K, V> extends AbstractMap<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One shared empty instance, handed out by immutableHashMap for every key and value type.
     */
    private static final ImmutableHashMap<?, ?> EMPTY = new ImmutableHashMap<Object, Object>(new HashMap<Object, Object>(0));

    @NotNull
    private final Map<K, V> map;

    @NotNull
    @SuppressWarnings("unchecked")
    public static <K, V> ImmutableHashMap<K, V> immutableHashMap() {
        // The unchecked cast cannot yield a wrongly typed value, since EMPTY holds no entries.
        return (ImmutableHashMap<K, V>) EMPTY;
    }

    @NotNull
    public static <K, V> Builder<K, V> immutableHashMapBuilder(int expectedSize) {
        return new Builder<K, V>(expectedSize);
    }

    private ImmutableHashMap(@NotNull HashMap<K, V> map) {
        this.map = Collections.unmodifiableMap(map);
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public int size() {
        return map.size();
    }

    @NotNull
    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    public static final class Builder<K, V> implements Factory<ImmutableHashMap<K, V>> {

        @NotNull
        private final HashMap<K, V> map;

        private Builder(int expectedSize) {
            // Same sizing as CollectionUtil.capacity: expectedSize 30 gives (int)(30 / 0.75) + 1 =
            // 41.
            map = new HashMap<K, V>(Math.max(16, (int) (expectedSize / 0.75f) + 1));
        }

        @NotNull
        public Builder<K, V> put(K key, V value) {
            map.put(key, value);
            return this;
        }

        @NotNull
        public ImmutableHashMap<K, V> getProduct() {
            // The copy is what keeps later builder puts out of maps already built.
            return new ImmutableHashMap<K, V>(new HashMap<K, V>(map));
        }
    }
}
