/*
 * Writes a map as its int entry count followed by alternating key and value records, and reads it
 * back into an empty map that a subclass supplies. The two factories differ only in that map.
 * LinkedHashMap keeps the stored order, while TreeMap re-sorts by key. No lengths are stored, so
 * each element serializer's records must mark their own end.
 */
package com.weldezo.is.util.serializers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * A map as its int size, then each key and value in the map's iteration order.
 */
public abstract class MapSerializer<K, V, M extends Map<K, V>> implements Serializer<M> {

    @NotNull
    private final Serializer<K> keySerializer;
    @NotNull
    private final Serializer<V> valueSerializer;

    /**
     * Loads into a map that keeps the stored order.
     */
    @NotNull
    public static <K, V> Serializer<Map<K, V>> mapSerializer(@NotNull Serializer<K> keySerializer,
                                                             @NotNull Serializer<V> valueSerializer) {
        return new MapSerializer<K, V, Map<K, V>>(keySerializer, valueSerializer) {
            @Override
            protected Map<K, V> newMap() {
                return new LinkedHashMap<K, V>();
            }
        };
    }

    @NotNull
    public static <K, V> Serializer<TreeMap<K, V>> treeMapSerializer(@NotNull Serializer<K> keySerializer,
                                                                     @NotNull Serializer<V> valueSerializer) {
        return new MapSerializer<K, V, TreeMap<K, V>>(keySerializer, valueSerializer) {
            @Override
            protected TreeMap<K, V> newMap() {
                return new TreeMap<K, V>();
            }
        };
    }

    @Override
    @NotNull
    public M load(@NotNull DataInput in) throws IOException {
        // A negative or zero count runs the loop zero times and yields an empty map. A key
        // repeated in the stream overwrites its earlier value, so the loaded map can hold fewer
        // entries than the count.
        final int size = in.readInt();
        final M result = newMap();
        for (int i = 0; i < size; ++i) {
            final K key = keySerializer.load(in);
            result.put(key, valueSerializer.load(in));
        }
        return result;
    }

    @Override
    public void store(@NotNull M value, @NotNull DataOutput out) throws IOException {
        // The count is taken before iterating, and load trusts it to say how many pairs follow, so
        // the map must not change while it is being stored.
        out.writeInt(value.size());
        for (Map.Entry<K, V> entry : value.entrySet()) {
            keySerializer.store(entry.getKey(), out);
            valueSerializer.store(entry.getValue(), out);
        }
    }

    @Override
    public int dataLength() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("the length of a serialized map varies");
    }

    /**
     * Called once per load for a fresh empty map to fill; reusing one map would mix entries across
     * loads.
     */
    protected abstract M newMap();

    private MapSerializer(@NotNull Serializer<K> keySerializer, @NotNull Serializer<V> valueSerializer) {
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
    }
}
