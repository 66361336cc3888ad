/*
 * A sink that stores nothing and only updates the digest. The factory method is the only way in,
 * since the constructor is private.
 */
package com.weldezo.is.util;

import java.io.OutputStream;
import java.security.MessageDigest;

import org.jetbrains.annotations.NotNull;

/**
 * An OutputStream that only feeds what is written to it into a digest.
 */
public class DigestOutputStream extends OutputStream {

    @NotNull
    private final MessageDigest digest;

    @NotNull
    public static OutputStream digestOutputStream(@NotNull MessageDigest digest) {
        return new DigestOutputStream(digest);
    }

    private DigestOutputStream(@NotNull MessageDigest digest) {
        this.digest = digest;
    }

    @Override
    public void write(int b) {
        // Only the low 8 bits of the int reach the digest, as the OutputStream contract specifies.
        digest.update((byte) b);
    }

    @Override
    public void write(@NotNull byte[] buffer, int offset, int length) {
        // The range is passed straight to the digest, without a per-byte loop.
        digest.update(buffer, offset, length);
    }
}
