/*
 * Hashes text by digesting its UTF-8 bytes and returns them either raw or as a hex string. Naming
 * the charset keeps the result independent of the platform default.
 */
package com.weldezo.is.util.text;

import com.weldezo.is.util.ArrayUtil;
import com.weldezo.is.util.Digest;

import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;

public class TextUtil {

    @NotNull
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The MD5 digest of the text's UTF-8 bytes.
     */
    @NotNull
    public static byte[] digest(@NotNull String text) {
        return Digest.createMessageDigest().digest(text.getBytes(UTF8));
    }

    @NotNull
    public static String hexDigest(@NotNull String text) {
        return ArrayUtil.toHexString(digest(text));
    }

    private TextUtil() {
    }
}
