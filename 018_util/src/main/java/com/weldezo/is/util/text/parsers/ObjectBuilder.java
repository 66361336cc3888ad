package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.text.ParsingException;

import org.jetbrains.annotations.NotNull;

/**
 * Builds one object from named text values.
 */
public interface ObjectBuilder<V> extends Factory<V> {

    boolean isValidKeyword(@NotNull String key);

    void set(@NotNull String key, @NotNull String value) throws ParsingException;

    /**
     * Called after the last value; checks the object before getProduct().
     */
    void complete() throws ParsingException;
}
