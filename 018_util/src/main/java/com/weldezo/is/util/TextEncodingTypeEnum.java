package com.weldezo.is.util;

import org.jetbrains.annotations.NotNull;

/**
 * The character encoding of a text response; toString() is its Java charset name. DEFAULT is the
 * charset HTTP assumes for text when none is named.
 */
public enum TextEncodingTypeEnum {
    DEFAULT("ISO-8859-1"),
    UTF_8("UTF-8");

    @NotNull
    private final String charsetName;

    TextEncodingTypeEnum(@NotNull String charsetName) {
        this.charsetName = charsetName;
    }

    @Override
    public String toString() {
        return charsetName;
    }
}
