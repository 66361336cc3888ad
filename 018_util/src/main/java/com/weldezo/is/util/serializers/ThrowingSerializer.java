package com.weldezo.is.util.serializers;

import java.io.DataInput;
import java.io.DataOutput;

import org.jetbrains.annotations.NotNull;

/**
 * Stands for a type that has no binary form: any attempt to read or write a value fails.
 */
public class ThrowingSerializer<T> implements Serializer<T> {

    @NotNull
    public static <T> ThrowingSerializer<T> throwingSerializer() {
        return new ThrowingSerializer<T>();
    }

    public T load(@NotNull DataInput in) {
        throw new UnsupportedOperationException("values of this type cannot be read");
    }

    public void store(T value, @NotNull DataOutput out) {
        throw new UnsupportedOperationException("values of this type cannot be written: " + value);
    }

    public int dataLength() {
        throw new UnsupportedOperationException("values of this type have no length");
    }

    private ThrowingSerializer() {
    }
}
