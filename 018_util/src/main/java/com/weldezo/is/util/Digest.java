package com.weldezo.is.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;

/**
 * MD5 digests of text, the 16-byte keys of the caches.
 */
public final class Digest {

    @NotNull
    public static MessageDigest createMessageDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // every Java platform provides MD5
            throw new AssertionError(e);
        }
    }

    /**
     * Adds the text's UTF-8 bytes after their count, so that "ab","c" and "a","bc" differ.
     */
    public static void updateDigest(@NotNull MessageDigest digest, @NotNull String text) {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        final int length = bytes.length;
        digest.update(new byte[]{(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length});
        digest.update(bytes);
    }

    private Digest() {
    }
}
