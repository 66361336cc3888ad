/*
 * Turns named raw text parameters, which a subclass supplies through getValue, into typed values.
 * Each getter fetches the raw string once. It then returns the default, or fails with a code-0
 * ParameterException for a missing required value, or hands the text to a Parser or Converter. A
 * parser or converter failure is rewrapped as code 3 carrying the parameter's name and value.
 */
package com.weldezo.is.util.text;

import com.weldezo.is.util.Converter;
import com.weldezo.is.util.text.parsers.IntegerParser;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Typed access to named text parameters. A missing parameter fails with code 0 unless a default is
 * given; a value its parser rejects fails with code 3.
 */
public abstract class ParamAccess {

    /**
     * The raw value, null when the parameter is missing.
     */
    @Nullable
    protected abstract String getValue(@NotNull String name);

    public boolean contains(@NotNull String name) {
        // An empty string counts as present here; only null means missing.
        return getValue(name) != null;
    }

    @NotNull
    public String getAsString(@NotNull String name) throws ParameterException {
        final String value = getValue(name);
        if (value == null) {
            throw new ParameterException(0, name, null, null);
        }
        return value;
    }

    /**
     * Unlike the one-argument form this never throws, and a null default is returned as null.
     */
    public String getAsString(@NotNull String name, @Nullable String defaultValue) {
        final String value = getValue(name);
        return value == null ? defaultValue : value;
    }

    public int getAsInt(@NotNull String name) throws ParameterException {
        return getCustom(name, IntegerParser.DEFAULT);
    }

    public int getAsInt(@NotNull String name, int defaultValue) throws ParameterException {
        return getCustom(name, defaultValue, IntegerParser.DEFAULT);
    }

    public <T> T getCustom(@NotNull String name, @NotNull Parser<T> parser) throws ParameterException {
        // getAsString throws code 0 first, so the parser only ever receives non-null text.
        return parse(name, getAsString(name), parser);
    }

    public <T> T getCustom(@NotNull String name, @Nullable T defaultValue, @NotNull Parser<T> parser) throws ParameterException {
        final String value = getValue(name);
        // Only a missing value falls back to the default; a present but unparsable value such as
        // "abc" for an int still throws code 3.
        return value == null ? defaultValue : parse(name, value, parser);
    }

    public <T> T getCustom(@NotNull String name, @Nullable T defaultValue, @NotNull Converter<String, T> converter) throws ParameterException {
        final String value = getValue(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return converter.convert(value);
        } catch (ConversionException e) {
            // The converter's exception is unwrapped to its cause when it has one, so the reported
            // cause is the underlying error, such as a wrapped ParsingException.
            throw new ParameterException(3, name, value, e.getCause() != null ? e.getCause() : e);
        }
    }

    private static <T> T parse(@NotNull String name, @NotNull String value, @NotNull Parser<T> parser) throws ParameterException {
        try {
            return parser.parse(value);
        } catch (ParsingException e) {
            throw new ParameterException(3, name, value, e);
        }
    }
}
