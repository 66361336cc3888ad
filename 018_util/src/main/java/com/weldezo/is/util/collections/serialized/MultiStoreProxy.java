package com.weldezo.is.util.collections.serialized;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One store made of several: a key is looked up in the stores in getStores() order and the first
 * one that holds it answers; a value is put into the store getStore picks for it.
 */
public abstract class MultiStoreProxy<K, V> implements ObjectStore<K, V> {

    @NotNull
    protected abstract ObjectStore<K, V> getStore(@NotNull V value);

    @NotNull
    protected abstract Collection<ObjectStore<K, V>> getStores();

    @Override
    @Nullable
    public V get(@NotNull K key) {
        for (ObjectStore<K, V> store : getStores()) {
            V result = store.get(key);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public void put(@NotNull K key, @NotNull V value) {
        getStore(value).put(key, value);
    }

    @Override
    public boolean contains(@NotNull Object key) {
        for (ObjectStore<K, V> store : getStores()) {
            if (store.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts a key held by several stores once per store.
     */
    @Override
    public int size() {
        int result = 0;
        for (ObjectStore<K, V> store : getStores()) {
            result += store.size();
        }
        return result;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public void remove(@NotNull Object key) {
        for (ObjectStore<K, V> store : getStores()) {
            store.remove(key);
        }
    }

    @Override
    public void clear() {
        for (ObjectStore<K, V> store : getStores()) {
            store.clear();
        }
    }

    @Override
    public int getCapacity() {
        return size();
    }

    /**
     * The stores size themselves.
     */
    @Override
    public void setCapacity(int capacity) {
    }

    @Override
    @NotNull
    public Iterator<V> iterator() {
        List<V> result = new ArrayList<V>();
        for (ObjectStore<K, V> store : getStores()) {
            for (V value : store) {
                result.add(value);
            }
        }
        return result.iterator();
    }
}
