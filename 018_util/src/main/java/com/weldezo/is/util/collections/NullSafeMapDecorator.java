/*
 * Forwards every map operation to the wrapped map except get, which throws
 * IllegalArgumentException instead of returning null, so callers need no null check.
 */
package com.weldezo.is.util.collections;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A NullSafeMap view of another map; changes go through to it.
 */
public class NullSafeMapDecorator<K, V> extends AbstractMap<K, V> implements NullSafeMap<K, V> {

    @NotNull
    private final Map<K, V> delegate;

    @NotNull
    public static <K, V> NullSafeMap<K, V> nullSafeMapDecorator(@NotNull Map<K, V> delegate) {
        return new NullSafeMapDecorator<K, V>(delegate);
    }

    protected NullSafeMapDecorator(@NotNull Map<K, V> delegate) {
        this.delegate = delegate;
    }

    @NotNull
    @Override
    public V get(Object key) {
        final V result = delegate.get(key);
        // A key stored with a null value fails here too, although containsKey reports it present.
        if (result == null) {
            throw new IllegalArgumentException("No value for " + key);
        }
        return result;
    }

    @Override
    public V put(K key, V value) {
        // Writes are forwarded as they are; whether a null value is accepted depends on the
        // wrapped map.
        return delegate.put(key, value);
    }

    @Override
    public boolean containsKey(Object key) {
        return delegate.containsKey(key);
    }

    @Override
    public V remove(Object key) {
        return delegate.remove(key);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @NotNull
    @Override
    public Set<Entry<K, V>> entrySet() {
        // Iteration and removal through entrySet reach the wrapped map directly.
        return delegate.entrySet();
    }
}
