/*
 * Writes a list as its int size followed by each element through the element serializer, and reads
 * it back into an ArrayList. The maxSize check runs on both sides before any element is handled,
 * so an oversized list writes nothing and an oversized stored size allocates nothing.
 */
package com.weldezo.is.util.serializers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A list as its int size, then each element; lists longer than maxSize are refused both ways.
 */
public class ListSerializer<E> implements Serializer<List<E>> {

    @NotNull
    private final Serializer<E> elementSerializer;
    private final int maxSize;

    @NotNull
    public static <E> Serializer<List<E>> listSerializer(@NotNull Serializer<E> elementSerializer, int maxSize) {
        return new ListSerializer<E>(elementSerializer, maxSize);
    }

    @Override
    @NotNull
    public List<E> load(@NotNull DataInput in) throws IOException {
        final int size = in.readInt();
        // A negative size passes this check and then makes the ArrayList constructor throw
        // IllegalArgumentException.
        if (size > maxSize) {
            throw new IllegalArgumentException("Maximum list size (" + maxSize + ") exceeded: " + size);
        }
        final List<E> result = new ArrayList<E>(size);
        for (int i = 0; i < size; ++i) {
            // Elements are read in stored order, and each one consumes exactly the bytes its store
            // wrote.
            result.add(elementSerializer.load(in));
        }
        return result;
    }

    @Override
    public void store(@NotNull List<E> value, @NotNull DataOutput out) throws IOException {
        if (value.size() > maxSize) {
            throw new IllegalArgumentException("Maximum list size (" + maxSize + ") exceeded: " + value.size());
        }
        out.writeInt(value.size());
        for (E element : value) {
            elementSerializer.store(element, out);
        }
    }

    @Override
    public int dataLength() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("the length of a serialized list varies");
    }

    private ListSerializer(@NotNull Serializer<E> elementSerializer, int maxSize) {
        this.elementSerializer = elementSerializer;
        this.maxSize = maxSize;
    }
}
