/*
 * A stateless singleton that stores a Long as the 8 bytes writeLong produces, the fixed length
 * that dataLength reports.
 */
package com.weldezo.is.util.serializers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A long as DataOutput.writeLong writes it: 8 bytes.
 */
public class LongSerializer implements Serializer<Long> {

    private static final LongSerializer INSTANCE = new LongSerializer();

    @NotNull
    public static Serializer<Long> longSerializer() {
        return INSTANCE;
    }

    @NotNull
    public Long load(@NotNull DataInput in) throws IOException {
        return in.readLong();
    }

    public void store(@NotNull Long value, @NotNull DataOutput out) throws IOException {
        // Unboxing a null value throws NullPointerException before anything is written.
        out.writeLong(value);
    }

    public int dataLength() {
        return 8;
    }

    private LongSerializer() {
    }
}
