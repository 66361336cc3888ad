/*
 * Converts text by trimming leading and trailing characters up to U+0020 and reverts text
 * unchanged. revert(convert(s)) equals s only when s has no such edge characters.
 */
package com.weldezo.is.util.text.converters;

import com.weldezo.is.util.Converter;

import org.jetbrains.annotations.NotNull;

/**
 * Trims the text it converts; reverting returns the text as it is.
 */
public class TrimFilter extends Converter<String, String> {

    private static final TrimFilter INSTANCE = new TrimFilter();

    @NotNull
    public static Converter<String, String> trimFilter() {
        return INSTANCE;
    }

    private TrimFilter() {
        super(String.class, String.class);
    }

    @NotNull
    @Override
    public String convert(@NotNull String src) {
        return src.trim();
    }

    @NotNull
    @Override
    public String revert(@NotNull String src) {
        return src;
    }
}
