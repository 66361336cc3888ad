package com.weldezo.is.util.text.coders;

import com.weldezo.is.util.text.ParsingException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;

/**
 * Base64 text (the standard alphabet) to the UTF-8 text it encodes.
 */
public class Base64Coder {

    private static final Base64Coder INSTANCE = new Base64Coder();

    @NotNull
    public static Base64Coder getInstance() {
        return INSTANCE;
    }

    /**
     * Fails with code 4 for text that is not Base64.
     */
    @NotNull
    public String decode(@NotNull String data) throws ParsingException {
        try {
            return new String(Base64.getDecoder().decode(data.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new ParsingException(4, "Invalid Base64 data: " + data, e);
        }
    }

    private Base64Coder() {
    }
}
