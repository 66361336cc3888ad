/*
 * Puts a blank check in front of another parser. Only text that holds something other than
 * whitespace reaches the delegate.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Empty or whitespace-only text gives the default value; other text goes to the delegate.
 */
public class BlankHandlingParser<T> implements Parser<T> {

    @NotNull
    private final Parser<T> delegate;
    @Nullable
    private final T defaultValue;

    public BlankHandlingParser(@NotNull Parser<T> delegate, @Nullable T defaultValue) {
        this.delegate = delegate;
        this.defaultValue = defaultValue;
    }

    @Override
    public T parse(@NotNull String value) throws ParsingException {
        // The trim() only serves the blank test, and the delegate gets the untrimmed text, so " 5
        // " reaches it as " 5 ". With a null default, blank text gives null and the delegate is
        // never called.
        return value.trim().isEmpty() ? defaultValue : delegate.parse(value);
    }
}
