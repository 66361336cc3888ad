/*
 * Keeps slot i's value as bytes i * recordLength up to (i + 1) * recordLength of one byte array,
 * with its links in the parallel prev and next arrays. put serializes a value into a temporary
 * stream and copies exactly recordLength bytes in; get reads the same span back through the
 * serializer.
 */
package com.weldezo.is.util.collections;

import com.weldezo.is.util.serializers.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * An LruBuffer on the heap: values are kept as fixed-length records written by the serializer
 * (whose dataLength gives the length). The buffer is Serializable when the serializer is.
 */
public class SimpleLruBuffer<T> implements LruBuffer<T> {

    private static final long serialVersionUID = 1L;

    @NotNull
    private final Serializer<T> serializer;
    private final int recordLength;
    @NotNull
    private final byte[] records;
    @NotNull
    private final int[] prev;
    @NotNull
    private final int[] next;

    public SimpleLruBuffer(int capacity, @NotNull Serializer<T> serializer) {
        this.serializer = serializer;
        this.recordLength = serializer.dataLength();
        // Example: 100 slots of 12-byte records need a 1200-byte array.
        this.records = new byte[capacity * recordLength];
        this.prev = new int[capacity];
        this.next = new int[capacity];
        // Needed because new int arrays hold 0, which is a valid slot index; clear sets every link
        // to -1, meaning none.
        clear();
    }

    public T get(int index) {
        try {
            // An IOException becomes an unchecked IllegalStateException, since get declares no
            // checked exception.
            return serializer.load(new DataInputStream(new ByteArrayInputStream(records, index * recordLength, recordLength)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void put(int index, T value) {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(recordLength);
        try {
            serializer.store(value, new DataOutputStream(buffer));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        // The serializer must write at least recordLength bytes or arraycopy throws; any extra
        // bytes are dropped.
        System.arraycopy(buffer.toByteArray(), 0, records, index * recordLength, recordLength);
    }

    public int next(int index) {
        return next[index];
    }

    public int prev(int index) {
        return prev[index];
    }

    public void setNext(int index, int next) {
        if (index != -1) {
            this.next[index] = next;
        }
    }

    public void setPrev(int index, int prev) {
        if (index != -1) {
            this.prev[index] = prev;
        }
    }

    public int size() {
        return prev.length;
    }

    public void clear() {
        // Only the links are reset; the record bytes keep their old contents.
        Arrays.fill(prev, -1);
        Arrays.fill(next, -1);
    }

    public void dispose() {
    }

    @NotNull
    public LruBuffer<T> newInstance(int capacity) {
        return new SimpleLruBuffer<T>(capacity, serializer);
    }
}
