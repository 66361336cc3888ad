/*
 * Decodes hex text from the wrapped stream: each decoded byte consumes two input characters. The
 * bulk read and skip are both built on the single-byte read, so they share its end-of-stream and
 * error rules.
 */
package com.weldezo.is.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Reads bytes written as pairs of hex digits, of either case.
 */
public class Base16InputStream extends FilterInputStream {

    public Base16InputStream(@NotNull InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        // An end of stream before the first digit of a pair is a normal end.
        final int high = in.read();
        if (high == -1) {
            return -1;
        }
        final int low = in.read();
        if (low == -1) {
            throw new IOException("Odd number of hex digits");
        }
        // For "4F", 4 shifted left by 4 is 64, and OR-ing in 15 gives 79. Character.digit accepts
        // both cases.
        return (digit(high) << 4) | digit(low);
    }

    @Override
    public int read(@NotNull byte[] buffer, int offset, int length) throws IOException {
        int count = 0;
        while (count < length) {
            final int b = read();
            if (b == -1) {
                // At end of stream, bytes already read are returned, and -1 only when none were.
                return count == 0 ? -1 : count;
            }
            buffer[offset + count++] = (byte) b;
        }
        return count;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        // Counts decoded bytes, so skipping n consumes 2n input characters. A bad digit throws
        // rather than being skipped.
        while (skipped < n && read() != -1) {
            ++skipped;
        }
        return skipped;
    }

    private static int digit(int c) throws IOException {
        final int result = Character.digit(c, 16);
        if (result < 0) {
            throw new IOException("Not a hex digit: " + (char) c);
        }
        return result;
    }
}
