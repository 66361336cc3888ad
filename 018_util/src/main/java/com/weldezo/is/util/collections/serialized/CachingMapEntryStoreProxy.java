/*
 * Reads such as size, contains, get and iteration are answered from an in-memory map filled from
 * the store at construction, so they never touch the store. The methods that change data call the
 * store first and then the cache, under the same lock as the reads. Capacity calls go straight to
 * the store without the lock. Iteration follows the order in which keys were first read or put.
 */
package com.weldezo.is.util.collections.serialized;

import com.weldezo.is.util.collections.MapEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps every entry of a store of map entries in memory: the store is read whole when the proxy is
 * made (so an unreadable store fails here, with a StoreException), and writes go to both.
 */
public class CachingMapEntryStoreProxy<K, V> implements ObjectStore<K, MapEntry<K, V>> {

    @NotNull
    private final ObjectStore<K, MapEntry<K, V>> store;
    /**
     * LinkedHashMap keeps insertion order, and putting an existing key again keeps that key's old
     * position.
     */
    @NotNull
    private final Map<K, MapEntry<K, V>> cache = new LinkedHashMap<K, MapEntry<K, V>>();

    @NotNull
    public static <K, V> CachingMapEntryStoreProxy<K, V> cachingMapEntryStoreProxy(@NotNull ObjectStore<K, MapEntry<K, V>> store) {
        return new CachingMapEntryStoreProxy<K, V>(store);
    }

    private CachingMapEntryStoreProxy(@NotNull ObjectStore<K, MapEntry<K, V>> store) {
        this.store = store;
        for (MapEntry<K, V> entry : store) {
            // The cache is keyed by each entry's own key, so if the store yields two entries with
            // the same key, the later one replaces the earlier.
            cache.put(entry.getKey(), entry);
        }
    }

    @Override
    public synchronized int size() {
        return cache.size();
    }

    @Override
    public synchronized boolean isEmpty() {
        return cache.isEmpty();
    }

    @Override
    public synchronized boolean contains(@NotNull Object key) {
        return cache.containsKey(key);
    }

    @Override
    @Nullable
    public synchronized MapEntry<K, V> get(@NotNull Object key) {
        return cache.get(key);
    }

    @Override
    public synchronized void put(@NotNull K key, @NotNull MapEntry<K, V> value) {
        // The store is written before the cache, so if store.put throws, the cache does not gain
        // an entry the store lacks. The cache is keyed by the key argument, not by value.getKey().
        store.put(key, value);
        cache.put(key, value);
    }

    @Override
    public synchronized void remove(@NotNull Object key) {
        store.remove(key);
        cache.remove(key);
    }

    @Override
    public synchronized void clear() {
        store.clear();
        cache.clear();
    }

    @Override
    public int getCapacity() {
        return store.getCapacity();
    }

    @Override
    public void setCapacity(int capacity) {
        store.setCapacity(capacity);
    }

    @Override
    @NotNull
    public synchronized Iterator<MapEntry<K, V>> iterator() {
        // The copy is taken under the lock, so later writes neither show up in the returned
        // iterator nor make it throw ConcurrentModificationException.
        return new ArrayList<MapEntry<K, V>>(cache.values()).iterator();
    }
}
