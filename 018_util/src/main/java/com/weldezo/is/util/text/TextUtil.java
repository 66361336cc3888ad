package com.weldezo.is.util.text;

import com.weldezo.is.util.ArrayUtil;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;

public class TextUtil {

    @NotNull
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The MD5 digest of the text's UTF-8 bytes.
     */
    @NotNull
    public static byte[] digest(@NotNull String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8));
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has MD5
            throw new AssertionError(e);
        }
    }

    @NotNull
    public static String hexDigest(@NotNull String text) {
        return ArrayUtil.toHexString(digest(text));
    }

    private TextUtil() {
    }
}
