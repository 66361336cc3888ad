package com.weldezo.is.util.collections;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A view of another map in which a key, once written, keeps its first value: a later put of the
 * same key changes nothing and returns the value kept.
 */
public class WriteOnceMapDecorator<K, V> extends AbstractMap<K, V> {

    @NotNull
    private final Map<K, V> delegate;

    @NotNull
    public static <K, V> WriteOnceMapDecorator<K, V> writeOnceMapDecorator(@NotNull Map<K, V> delegate) {
        return new WriteOnceMapDecorator<K, V>(delegate);
    }

    protected WriteOnceMapDecorator(@NotNull Map<K, V> delegate) {
        this.delegate = delegate;
    }

    @Override
    public V put(K key, V value) {
        if (delegate.containsKey(key)) {
            return delegate.get(key);
        }
        return delegate.put(key, value);
    }

    @Override
    public V get(Object key) {
        return delegate.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return delegate.containsKey(key);
    }

    @NotNull
    @Override
    public Set<Entry<K, V>> entrySet() {
        return delegate.entrySet();
    }
}
