/*
 * Formats a thread as a one-line summary or a multi-line stack dump. The summary gives the quoted
 * name, hexadecimal id and state, as in "main" [1] RUNNABLE.
 */
package com.weldezo.is.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ThreadUtil {

    @NotNull
    public static String toString(@Nullable Thread thread) {
        // A null thread yields the text "null" rather than an exception.
        if (thread == null) {
            return "null";
        }

        StringBuilder builder = new StringBuilder();
        builder.append('\"').append(thread.getName()).append('\"');
        builder.append(" [").append(Long.toHexString(thread.getId())).append(']');
        builder.append(' ').append(thread.getState());
        return builder.toString();
    }

    private static final String NEW_LINE = System.getProperty("line.separator");

    @NotNull
    public static String getStackTrace(@NotNull Thread thread) {
        StringBuilder buffer = new StringBuilder();

        // Each frame gets its own tab-indented "at" line. A thread that is not alive gives an
        // empty snapshot and so an empty string.
        for (StackTraceElement frame : thread.getStackTrace()) {
            buffer.append("\tat ").append(frame).append(NEW_LINE);
        }

        return buffer.toString();
    }

    private ThreadUtil() {
    }
}
