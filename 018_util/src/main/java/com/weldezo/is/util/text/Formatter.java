package com.weldezo.is.util.text;

import org.jetbrains.annotations.NotNull;

/**
 * Text layout helpers for debug dumps.
 */
public class Formatter {

    /**
     * Prefixes every line of the text with the given number of spaces; a trailing line break adds no
     * empty indented line.
     */
    @NotNull
    public static String indent(@NotNull String text, int spaces) {
        final StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < spaces; i++) {
            prefix.append(' ');
        }
        final String[] lines = text.split("\r?\n", -1);
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i == lines.length - 1 && lines[i].isEmpty() && i > 0) {
                break;
            }
            if (i > 0) {
                result.append('\n');
            }
            result.append(prefix).append(lines[i]);
        }
        return result.toString();
    }

    private Formatter() {
    }
}
