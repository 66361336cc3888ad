/*
 * Writes a float array as an int element count followed by each element as a 4-byte float, so n
 * elements take 4 + 4n bytes, and reads it back the same way. A shared instance has no practical
 * limit, while the sized factory sets a cap that is checked on both load and store.
 */
package com.weldezo.is.util.serializers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Serializes an array of float values
 */
public class FloatArraySerializer implements Serializer<float[]> {
    /**
     * With Integer.MAX_VALUE as the cap, the size check never rejects a positive count.
     */
    private static final FloatArraySerializer INSTANCE = new FloatArraySerializer(Integer.MAX_VALUE);

    // Upper limit for the number of elements that can be loaded or stored
    private final int maxBufferSize;

    @NotNull
    public static FloatArraySerializer floatArraySerializer() {
        return INSTANCE;
    }

    // Protects the users from the extremely large allocations due to stream corruption and/or bugs
    @NotNull
    public static FloatArraySerializer floatArraySerializer(int maxBufferSize) {
        return new FloatArraySerializer(maxBufferSize);
    }

    @Override
    @NotNull
    public float[] load(@NotNull DataInput in) throws IOException {
        int size = in.readInt();
        // The check runs before allocation, so a corrupt count such as 2000000000 fails here
        // instead of allocating; a negative count passes the check and new float[size] then throws
        // NegativeArraySizeException.
        if (size > maxBufferSize) {
            throw new IllegalArgumentException("Maximum buffer size (" + maxBufferSize + ") exceeded: " + size);
        }

        float[] data = new float[size];
        for (int i = 0; i < data.length; i++) {
            data[i] = in.readFloat();
        }

        return data;
    }

    @Override
    public void store(@NotNull float[] value, @NotNull DataOutput out) throws IOException {
        if (value.length > maxBufferSize) {
            throw new IllegalArgumentException("Maximum buffer size (" + maxBufferSize + ") exceeded: " + value.length);
        }

        out.writeInt(value.length);
        for (float v : value) {
            out.writeFloat(v);
        }
    }

    @Override
    public int dataLength() throws UnsupportedOperationException {
        // The size depends on the element count, so callers that need fixed-length records can't
        // use this serializer.
        throw new UnsupportedOperationException("Serialized byte array length cannot be predicted");
    }

    private FloatArraySerializer(int maxBufferSize) {
        assert maxBufferSize > 0;

        this.maxBufferSize = maxBufferSize;
    }
}
