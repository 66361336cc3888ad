/*
 * Stores a string as a 4-byte count of its UTF-8 bytes followed by those bytes, and reads it back
 * the same way through one shared stateless instance.
 */
package com.weldezo.is.util.serializers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;

/**
 * A string as the int length of its UTF-8 bytes, then the bytes.
 */
public class StringSerializer implements Serializer<String> {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final StringSerializer INSTANCE = new StringSerializer();

    @NotNull
    public static Serializer<String> stringSerializer() {
        return INSTANCE;
    }

    @Override
    @NotNull
    public String load(@NotNull DataInput in) throws IOException {
        // The prefix counts bytes, not chars: "é" is one char but two bytes. A negative count
        // makes the allocation throw NegativeArraySizeException, and readFully throws EOFException
        // if the stream ends early.
        final byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, UTF_8);
    }

    @Override
    public void store(@NotNull String value, @NotNull DataOutput out) throws IOException {
        // The bytes are encoded once, so the length written always matches the bytes that follow.
        final byte[] bytes = value.getBytes(UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    @Override
    public int dataLength() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("the length of a serialized string varies");
    }

    private StringSerializer() {
    }
}
