package com.weldezo.is.util.text.coders;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Writes a net path as the path of a URL: the characters a URL path takes as they are (letters,
 * digits, '/' and -._~!$&amp;'()*+,;=:@), the others as %XX of their UTF-8 bytes.
 */
public class NetPathCoder {
    private static final NetPathCoder INSTANCE = new NetPathCoder();
    private static final String PATH_CHARS = "-._~!$&'()*+,;=:@/";

    @NotNull
    public static NetPathCoder netPathCoder() {
        return INSTANCE;
    }

    private NetPathCoder() {
    }

    @NotNull
    public String encode(@NotNull String netPath) {
        final StringBuilder result = new StringBuilder(netPath.length());
        for (byte b : netPath.getBytes(StandardCharsets.UTF_8)) {
            final char c = (char) (b & 0xff);
            if (c < 0x80 && (Character.isLetterOrDigit(c) || PATH_CHARS.indexOf(c) >= 0)) {
                result.append(c);
            } else {
                result.append('%').append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xf, 16)))
                      .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return result.toString();
    }
}
