/*
 * Builds one string from appended parts, putting the separator only between parts.
 */
package com.weldezo.is.util;

import org.jetbrains.annotations.NotNull;

/**
 * Joins the appended strings with a separator between them.
 */
public class StringMerger {

    @NotNull
    private final String separator;
    @NotNull
    private final StringBuilder builder = new StringBuilder();
    /**
     * Stays true only until the first append, so that call adds no separator; an empty part still
     * counts, so appending "" then "a" with "," gives ",a".
     */
    private boolean empty = true;

    public StringMerger(@NotNull String separator) {
        this.separator = separator;
    }

    @NotNull
    public StringMerger append(@NotNull String value) {
        if (!empty) {
            builder.append(separator);
        }
        builder.append(value);
        empty = false;
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
