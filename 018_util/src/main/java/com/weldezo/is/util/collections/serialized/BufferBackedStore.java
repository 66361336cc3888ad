/*
 * Key-value store whose state lives in an append-only FileBackedSerialBuffer, with only a map from
 * each key to the offset of its latest record held in memory. The constructor replays every record
 * to rebuild that map; put and remove append new records and update it, and get and iterator read
 * records back through load. Each record is the key, a boolean presence flag and, when the flag is
 * true, the value. Map access is synchronized on the store, but the record reads in get and
 * iterator happen after the lock is released.
 */
package com.weldezo.is.util.collections.serialized;

import com.weldezo.is.util.serializers.FileBackedSerialBuffer;
import com.weldezo.is.util.serializers.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A store kept in a serial buffer: each put appends the key and the value, each remove the key and
 * a removal mark, so the buffer replayed from the start gives the store again. Only the offsets are
 * held in memory; values are read from the buffer when asked for. Failures after the buffer has
 * been read in are StoreExceptions.
 */
public class BufferBackedStore<K, V> implements ObjectStore<K, V> {

    @NotNull
    private final FileBackedSerialBuffer buffer;
    @NotNull
    private final Serializer<K> keySerializer;
    @NotNull
    private final Serializer<V> valueSerializer;
    /**
     * A LinkedHashMap keeps keys in first-insertion order, which iterator follows; putting a key
     * again keeps its place.
     */
    @NotNull
    private final Map<K, Long> offsets = new LinkedHashMap<K, Long>();

    @NotNull
    public static <K, V> BufferBackedStore<K, V> bufferBackedStore(@NotNull FileBackedSerialBuffer buffer,
                                                                 @NotNull Serializer<K> keySerializer,
                                                                 @NotNull Serializer<V> valueSerializer)
        throws IOException {
        return new BufferBackedStore<K, V>(buffer, keySerializer, valueSerializer);
    }

    private BufferBackedStore(@NotNull FileBackedSerialBuffer buffer, @NotNull Serializer<K> keySerializer,
                              @NotNull Serializer<V> valueSerializer) throws IOException {
        this.buffer = buffer;
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        long length = buffer.length();
        // Example: records put(a) at offset 0, put(b) at 10 and remove(a) at 25 replay to {b=10};
        // a later put of a key replaces its earlier offset.
        for (long offset = 0; offset < length; offset = buffer.next(offset)) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer.read(offset)));
            K key = keySerializer.load(in);
            // The flag tells a put record from a removal mark; the value bytes after it are not
            // read here.
            if (in.readBoolean()) {
                offsets.put(key, offset);
            } else {
                offsets.remove(key);
            }
        }
    }

    @Override
    public synchronized int size() {
        return offsets.size();
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public synchronized boolean contains(@NotNull Object key) {
        return offsets.containsKey(key);
    }

    @Override
    @Nullable
    public V get(@NotNull Object key) {
        Long offset;
        synchronized (this) {
            offset = offsets.get(key);
        }
        // Only the offset lookup holds the lock; the record is read and deserialized after it, and
        // a missing key gives null without any read.
        return offset == null ? null : load(offset);
    }

    @Override
    public synchronized void put(@NotNull K key, @NotNull V value) {
        offsets.put(key, append(key, value));
    }

    @Override
    public synchronized void remove(@NotNull Object key) {
        // A removal mark is appended only when the key was present, so removing an absent key
        // writes nothing.
        Long offset = offsets.remove(key);
        if (offset != null) {
            //noinspection unchecked
            append((K) key, null);
        }
    }

    @Override
    public synchronized void clear() {
        try {
            // The buffer is cleared before the map, so if that fails the map still describes the
            // buffer's records.
            buffer.clear();
            offsets.clear();
        } catch (IOException e) {
            throw new StoreException(e);
        }
    }

    @Override
    public int getCapacity() {
        return size();
    }

    /**
     * The buffer grows as needed.
     */
    @Override
    public void setCapacity(int capacity) {
    }

    @Override
    @NotNull
    public Iterator<V> iterator() {
        List<Long> list;
        synchronized (this) {
            // The offsets are copied under the lock; the returned iterator runs over a separate
            // list of loaded values, so removing through it does not change the store.
            list = new ArrayList<Long>(offsets.values());
        }
        List<V> result = new ArrayList<V>(list.size());
        for (Long offset : list) {
            result.add(load(offset));
        }
        return result.iterator();
    }

    private long append(@NotNull K key, @Nullable V value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            keySerializer.store(key, out);
            out.writeBoolean(value != null);
            if (value != null) {
                valueSerializer.store(value, out);
            }
            // Closing flushes the DataOutputStream, so toByteArray holds the whole record.
            out.close();
            return buffer.append(bytes.toByteArray());
        } catch (IOException e) {
            throw new StoreException(e);
        }
    }

    @NotNull
    private V load(long offset) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer.read(offset)));
            // The key and presence flag are read and discarded only to position the stream at the
            // value.
            keySerializer.load(in);
            in.readBoolean();
            return valueSerializer.load(in);
        } catch (IOException e) {
            throw new StoreException(e);
        }
    }
}
