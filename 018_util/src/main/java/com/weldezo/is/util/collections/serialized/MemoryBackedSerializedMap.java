/*
 * Keys live in a hash map as ByteBuffers that wrap the key serializer's bytes, and values live as
 * the value serializer's bytes. Every read deserializes from those bytes again. put, get and
 * remove hand the previous bytes to loadNullable to build their results. The entry set is a view
 * on the same hash map: each next() builds a MapEntry from the stored bytes, and the iterator's
 * remove deletes from the backing map.
 */
package com.weldezo.is.util.collections.serialized;

import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.MapEntry;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.SerializerUtil;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A map in memory that holds its keys and values in their serialized form: keys are equal when their
 * serialized forms are. Null keys and values are not allowed.
 */
public class MemoryBackedSerializedMap<K, V> extends AbstractMap<K, V> {

    @NotNull
    private final Serializer<K> keySerializer;
    @NotNull
    private final Serializer<V> valueSerializer;
    /**
     * Maps serialized keys to serialized values; the ByteBuffer keys make lookups compare key
     * content rather than object identity.
     */
    @NotNull
    private final Map<ByteBuffer, byte[]> map = CollectionUtil.hashMap();

    @NotNull
    public static <K, V> MemoryBackedSerializedMap<K, V> memoryBackedSerializedMap(@NotNull Serializer<K> keySerializer,
                                                                                @NotNull Serializer<V> valueSerializer) {
        return new MemoryBackedSerializedMap<K, V>(keySerializer, valueSerializer);
    }

    protected MemoryBackedSerializedMap(@NotNull Serializer<K> keySerializer, @NotNull Serializer<V> valueSerializer) {
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean containsKey(Object key) {
        // A null key gives false here instead of reaching the key serializer.
        return key != null && map.containsKey(key(key));
    }

    @Override
    @Nullable
    public V get(Object key) {
        // For an absent key map.get yields null, which is passed on to loadNullable unchanged.
        return key == null ? null : SerializerUtil.loadNullable(valueSerializer, map.get(key(key)));
    }

    @Override
    @Nullable
    public V put(@NotNull K key, @NotNull V value) {
        // The value is serialized before it is stored; the bytes that HashMap.put returns for the
        // key's earlier value are deserialized to form the result.
        return SerializerUtil.loadNullable(valueSerializer, map.put(key(key), SerializerUtil.store(valueSerializer, value)));
    }

    @Override
    @Nullable
    public V remove(Object key) {
        return key == null ? null : SerializerUtil.loadNullable(valueSerializer, map.remove(key(key)));
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    @NotNull
    public Set<Map.Entry<K, V>> entrySet() {
        // An AbstractSet that overrides only iterator and size does not support add. Contains and
        // remove on the set fall back to scanning through the iterator.
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            @NotNull
            public Iterator<Map.Entry<K, V>> iterator() {
                final Iterator<Map.Entry<ByteBuffer, byte[]>> entries = map.entrySet().iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    @Override
                    public boolean hasNext() {
                        return entries.hasNext();
                    }

                    @Override
                    public Map.Entry<K, V> next() {
                        Map.Entry<ByteBuffer, byte[]> entry = entries.next();
                        // The key buffers were made with ByteBuffer.wrap, so array() returns
                        // exactly the serialized key bytes, which are then deserialized back into
                        // K.
                        return MapEntry.mapEntry(SerializerUtil.load(keySerializer, entry.getKey().array()),
                                                 SerializerUtil.load(valueSerializer, entry.getValue()));
                    }

                    @Override
                    public void remove() {
                        // Removes the current entry from the backing hash map, following that
                        // iterator's rules, so remove must come after next.
                        entries.remove();
                    }
                };
            }

            @Override
            public int size() {
                // The backing map's count, so no entries are deserialized just to get the size.
                return map.size();
            }
        };
    }

    /**
     * A buffer compares and hashes by its content.
     */
    @NotNull
    private ByteBuffer key(@NotNull Object key) {
        //noinspection unchecked
        return ByteBuffer.wrap(SerializerUtil.store(keySerializer, (K) key));
    }
}
