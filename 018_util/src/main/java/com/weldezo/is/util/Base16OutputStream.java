/*
 * Hex encoder that wraps an output stream.
 */
package com.weldezo.is.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Writes each byte as two lower-case hex digits.
 */
public class Base16OutputStream extends FilterOutputStream {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public Base16OutputStream(@NotNull OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        // High nibble first, masked so that a negative int works: -89 (0xA7) writes 'a' then '7'.
        out.write(DIGITS[(b >> 4) & 0xF]);
        out.write(DIGITS[b & 0xF]);
    }
}
