/*
 * Holds a catalog macro's key, its raw value and the ConversionException its parse raised. The
 * class is package-private, and its fields are set only in the constructor and never change after
 * that.
 */
package com.weldezo.is.catalog.client;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

/**
 * A catalog macro whose value did not parse, kept for the log.
 */
class InvalidMacroEntry {
    @NotNull
    private final String key;
    @NotNull
    private final String value;
    @NotNull
    private final ConversionException conversionException;

    InvalidMacroEntry(@NotNull String key, @NotNull String value, @NotNull ConversionException conversionException) {
        this.key = key;
        this.value = value;
        this.conversionException = conversionException;
    }

    @NotNull
    String getKey() {
        return key;
    }

    @NotNull
    String getValue() {
        return value;
    }

    @NotNull
    ConversionException getConversionException() {
        return conversionException;
    }
}
