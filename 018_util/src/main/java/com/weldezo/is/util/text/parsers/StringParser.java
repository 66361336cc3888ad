/*
 * Identity parser: it returns its input through one shared, stateless instance, for places that
 * need a Parser<String>.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.text.Parser;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the text as it is.
 */
public class StringParser implements Parser<String> {

    private static final StringParser INSTANCE = new StringParser();

    @NotNull
    public static Parser<String> stringParser() {
        return INSTANCE;
    }

    private StringParser() {
    }

    @Override
    @NotNull
    public String parse(@NotNull String value) {
        // No trimming, so empty or blank text comes back as is.
        return value;
    }
}
