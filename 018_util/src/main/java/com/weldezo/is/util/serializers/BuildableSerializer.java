/*
 * Stores a Buildable value through a serializer of its builder: store writes value.getBuilder(),
 * and load reads a builder back and returns its getProduct(). The byte format, and any fixed
 * length, are those of the builder serializer.
 */
package com.weldezo.is.util.serializers;

import com.weldezo.is.util.Buildable;
import com.weldezo.is.util.Factory;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A Buildable value stored as its builder.
 */
public class BuildableSerializer<T extends Buildable<T, B>, B extends Factory<T>> implements Serializer<T> {

    @NotNull
    private final Serializer<B> builderSerializer;

    @NotNull
    public static <T extends Buildable<T, B>, B extends Factory<T>> Serializer<T> buildableSerializer(@NotNull Serializer<B> builderSerializer) {
        return new BuildableSerializer<T, B>(builderSerializer);
    }

    @Override
    @NotNull
    public T load(@NotNull DataInput in) throws IOException {
        return builderSerializer.load(in).getProduct();
    }

    @Override
    public void store(@NotNull T value, @NotNull DataOutput out) throws IOException {
        builderSerializer.store(value.getBuilder(), out);
    }

    @Override
    public int dataLength() throws UnsupportedOperationException {
        // The length is fixed only if the builder's is; otherwise the builder serializer's
        // UnsupportedOperationException passes through.
        return builderSerializer.dataLength();
    }

    private BuildableSerializer(@NotNull Serializer<B> builderSerializer) {
        this.builderSerializer = builderSerializer;
    }
}
