/*
 * Adapts a StringBuilder to the Writer API so that print-style output accumulates in memory. flush
 * and close do nothing, so the builder keeps every write and stays usable after closing.
 */
package com.weldezo.is.util.text;

import java.io.PrintWriter;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * A Writer that appends to a StringBuilder.
 */
public class StringBuilderWriter extends Writer {

    @NotNull
    private final StringBuilder dst;

    @NotNull
    public static PrintWriter stringBuilderPrintWriter(@NotNull StringBuilder dst) {
        // Auto-flush costs nothing here, since each write already lands in the builder.
        return new PrintWriter(new StringBuilderWriter(dst), true);
    }

    public StringBuilderWriter(@NotNull StringBuilder dst) {
        this.dst = dst;
    }

    @Override
    public void write(char[] buffer, int offset, int length) {
        dst.append(buffer, offset, length);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
