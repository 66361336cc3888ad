/*
 * Guards a delegate parser with a regex that must match the whole text.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Passes the text to the delegate only when the whole of it matches the pattern; otherwise code 4.
 */
public class ValidatingFilter<T> implements Parser<T> {

    @NotNull
    private final Pattern pattern;
    @NotNull
    private final Parser<T> delegate;

    @NotNull
    public static <T> ValidatingFilter<T> create(@NotNull String regex, @NotNull Parser<T> delegate) {
        // The regex is compiled once here, so a bad one throws PatternSyntaxException at creation.
        return new ValidatingFilter<T>(Pattern.compile(regex), delegate);
    }

    private ValidatingFilter(@NotNull Pattern pattern, @NotNull Parser<T> delegate) {
        this.pattern = pattern;
        this.delegate = delegate;
    }

    @Override
    public T parse(@NotNull String value) throws ParsingException {
        // matches() needs the entire text to match, so with "\\d+", "12a" fails even though it
        // starts with digits.
        if (!pattern.matcher(value).matches()) {
            throw new ParsingException(4, value + " does not match " + pattern, null);
        }
        // The delegate gets the original, unchanged text.
        return delegate.parse(value);
    }
}
