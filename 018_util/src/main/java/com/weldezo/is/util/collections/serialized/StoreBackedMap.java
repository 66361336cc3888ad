/*
 * Each put wraps the pair in a MapEntry and stores the whole entry as the value, so the store
 * keeps keys beside their values. This lets entrySet return the stored entries directly. Nothing
 * is cached here: every call goes to the store.
 */
package com.weldezo.is.util.collections.serialized;

import com.weldezo.is.util.collections.MapEntry;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A map over a store of map entries. Null keys and values are not allowed.
 */
public class StoreBackedMap<K, V> extends AbstractMap<K, V> {

    @NotNull
    private final ObjectStore<K, MapEntry<K, V>> store;

    @NotNull
    public static <K, V> StoreBackedMap<K, V> storeBackedMap(@NotNull ObjectStore<K, MapEntry<K, V>> store) {
        return new StoreBackedMap<K, V>(store);
    }

    protected StoreBackedMap(@NotNull ObjectStore<K, MapEntry<K, V>> store) {
        this.store = store;
    }

    @NotNull
    protected ObjectStore<K, MapEntry<K, V>> getStore() {
        return store;
    }

    @Override
    public int size() {
        return store.size();
    }

    @Override
    public boolean containsKey(Object key) {
        // The null check keeps a null key from reaching the store.
        return key != null && store.contains(key);
    }

    @Override
    @Nullable
    public V get(Object key) {
        //noinspection unchecked
        MapEntry<K, V> entry = key == null ? null : store.get((K) key);
        // A missing entry and a null key both give null.
        return entry == null ? null : entry.getValue();
    }

    @Override
    @Nullable
    public V put(@NotNull K key, @NotNull V value) {
        // The earlier value is read first so put can return it, which costs one extra store read
        // per put.
        V result = get(key);
        store.put(key, MapEntry.mapEntry(key, value));
        return result;
    }

    @Override
    @Nullable
    public V remove(Object key) {
        V result = get(key);
        // Values are never null, so a non-null result means the key is present; an absent key
        // leaves the store untouched.
        if (result != null) {
            store.remove(key);
        }
        return result;
    }

    @Override
    public void clear() {
        store.clear();
    }

    @Override
    @NotNull
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            @NotNull
            public Iterator<Map.Entry<K, V>> iterator() {
                // Removal goes through store.remove by key rather than through this iterator,
                // since the shown stores iterate over copies of their contents.
                final Iterator<MapEntry<K, V>> entries = store.iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    @Nullable
                    private K last;

                    @Override
                    public boolean hasNext() {
                        return entries.hasNext();
                    }

                    @Override
                    public Map.Entry<K, V> next() {
                        MapEntry<K, V> result = entries.next();
                        // The key is kept so that remove can delete this entry by key.
                        last = result.getKey();
                        return result;
                    }

                    @Override
                    public void remove() {
                        // Calling remove before next, or twice after one next, throws as the
                        // Iterator contract requires.
                        if (last == null) {
                            throw new IllegalStateException();
                        }
                        store.remove(last);
                        // Cleared so that a second remove without a new next throws.
                        last = null;
                    }
                };
            }

            @Override
            public int size() {
                return store.size();
            }
        };
    }
}
