/*
 * A stateless singleton that writes a byte array as a 4-byte length followed by its bytes and
 * reads it back the same way; for example, {1, 2} takes 6 bytes.
 */
package com.weldezo.is.util.serializers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A byte array: its length as an int, then its bytes.
 */
public class ByteArraySerializer implements Serializer<byte[]> {

    private static final ByteArraySerializer INSTANCE = new ByteArraySerializer();

    @NotNull
    public static Serializer<byte[]> byteArraySerializer() {
        return INSTANCE;
    }

    @NotNull
    public byte[] load(@NotNull DataInput in) throws IOException {
        // A negative stored length makes the allocation throw NegativeArraySizeException;
        // readFully throws EOFException if fewer bytes remain than the length says.
        byte[] result = new byte[in.readInt()];
        in.readFully(result);
        return result;
    }

    public void store(@NotNull byte[] value, @NotNull DataOutput out) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }

    public int dataLength() {
        throw new UnsupportedOperationException("the length of a byte array varies");
    }

    private ByteArraySerializer() {
    }
}
