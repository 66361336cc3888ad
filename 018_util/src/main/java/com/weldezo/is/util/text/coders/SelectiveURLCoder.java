/*
 * Percent-encodes only the characters listed at creation and copies all others unchanged.
 */
package com.weldezo.is.util.text.coders;

import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.NotNull;

/**
 * URL-encodes (%XX of the UTF-8 bytes) only the given characters and leaves the rest as it is.
 */
public class SelectiveURLCoder {

    @NotNull
    private final String chars;

    @NotNull
    public static SelectiveURLCoder selectiveUrlCoder(@NotNull String chars) {
        return new SelectiveURLCoder(chars);
    }

    private SelectiveURLCoder(@NotNull String chars) {
        this.chars = chars;
    }

    @NotNull
    public String encode(@NotNull String text) {
        final StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            // A character outside the set is copied as is. A listed one becomes %XX per UTF-8
            // byte: ' ' gives %20 and 'é' gives %C3%A9.
            if (chars.indexOf(c) < 0) {
                result.append(c);
                continue;
            }
            try {
                // The mask after the shift undoes sign extension. Byte 0xC3 is -61, -61 >> 4 is
                // -4, and masking with 0xf gives 12, which is 'C'.
                for (byte b : String.valueOf(c).getBytes("UTF-8")) {
                    result.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
                }
            } catch (UnsupportedEncodingException e) {
                // Every Java platform is required to support UTF-8.
                throw new AssertionError(e);
            }
        }
        return result.toString();
    }
}
