/*
 * Serializes a key/value pair by handing the key to one serializer and the value to another,
 * writing the key's bytes and then the value's bytes with no separator or length prefix. load
 * reads in the same order store writes, so each part's serializer must consume exactly the bytes
 * it produced.
 */
package com.weldezo.is.util.serializers;

import com.weldezo.is.util.collections.MapEntry;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A map entry as its key followed by its value.
 */
public class MapEntrySerializer<K, V> implements Serializer<MapEntry<K, V>> {

    @NotNull
    private final Serializer<K> keySerializer;
    @NotNull
    private final Serializer<V> valueSerializer;

    @NotNull
    public static <K, V> MapEntrySerializer<K, V> mapEntrySerializer(@NotNull Serializer<K> keySerializer,
                                                                   @NotNull Serializer<V> valueSerializer) {
        return new MapEntrySerializer<K, V>(keySerializer, valueSerializer);
    }

    private MapEntrySerializer(@NotNull Serializer<K> keySerializer, @NotNull Serializer<V> valueSerializer) {
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
    }

    @Override
    @NotNull
    public MapEntry<K, V> load(@NotNull DataInput in) throws IOException {
        // The key's bytes come first in the stream, so the key is read before the value.
        K key = keySerializer.load(in);
        return MapEntry.mapEntry(key, valueSerializer.load(in));
    }

    @Override
    public void store(@NotNull MapEntry<K, V> value, @NotNull DataOutput out) throws IOException {
        keySerializer.store(value.getKey(), out);
        valueSerializer.store(value.getValue(), out);
    }

    @Override
    public int dataLength() throws UnsupportedOperationException {
        // An int key (4 bytes) and a double value (8 bytes) give 12. If either part has no fixed
        // length, its UnsupportedOperationException propagates.
        return keySerializer.dataLength() + valueSerializer.dataLength();
    }
}
