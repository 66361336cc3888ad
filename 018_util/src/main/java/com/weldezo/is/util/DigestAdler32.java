/*
 * Adds serialized values to Adler-32 checksums.
 */
package com.weldezo.is.util;

import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.SerializerUtil;

import java.util.zip.Adler32;

import org.jetbrains.annotations.NotNull;

/**
 * Adler-32 checksums of values in their serialized form.
 */
public final class DigestAdler32 {

    @NotNull
    public static <T> Adler32 updateDigest(@NotNull Adler32 digest, @NotNull T value, @NotNull Serializer<T> serializer) {
        // Feeds the bytes that SerializerUtil.store produces and returns the same digest, so calls
        // can be chained.
        digest.update(SerializerUtil.store(serializer, value));
        return digest;
    }

    private DigestAdler32() {
    }
}
