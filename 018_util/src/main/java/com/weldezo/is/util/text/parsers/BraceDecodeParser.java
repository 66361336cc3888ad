/*
 * Strips one outer brace pair before delegating. It reads the leading balanced group with Scanner
 * into a buffer, checks that nothing follows it, and then hands the inside of the group to the
 * delegate.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.Scanner;

import java.io.IOException;
import java.io.StringReader;

import org.jetbrains.annotations.NotNull;

/**
 * A value wrapped in one balanced pair of braces, "{...}" or "(...)", reaches the delegate without
 * them; other values pass unchanged. Unbalanced braces fail with code 0, text after the closing
 * brace with code 1.
 */
public class BraceDecodeParser<T> implements Parser<T> {

    @NotNull
    private final Parser<T> delegate;
    /**
     * Used only to name the expected type in the error message.
     */
    @NotNull
    private final Class<T> toClass;

    @NotNull
    public static <T> BraceDecodeParser<T> create(@NotNull Parser<T> delegate, @NotNull Class<T> toClass) {
        return new BraceDecodeParser<T>(delegate, toClass);
    }

    private BraceDecodeParser(@NotNull Parser<T> delegate, @NotNull Class<T> toClass) {
        this.delegate = delegate;
        this.toClass = toClass;
    }

    @Override
    public T parse(@NotNull String value) throws ParsingException {
        // Only the first character decides, so " {a}" with a leading space, or "a{b}", goes to the
        // delegate untouched.
        if (!value.startsWith("{") && !value.startsWith("(")) {
            return delegate.parse(value);
        }
        final StringBuilder group = new StringBuilder();
        try {
            final StringReader in = new StringReader(value);
            // The steps below rely on group holding the whole group, braces included, starting at
            // the first character of value.
            Scanner.collectWithBraces(in, group, true);
            if (Scanner.nextChar(in) != Scanner.EOF) {
                // Because the group starts at offset 0, the trailing text begins at
                // group.length(). For example, "{a}b" gives group "{a}" and the message starts
                // with "b".
                throw new ParsingException(1, value.substring(group.length()) + " after the braces of a " + toClass.getSimpleName(), null);
            }
        } catch (IOException e) {
            // A StringReader reads from memory, so an IOException is not expected here; it becomes
            // an AssertionError, not a ParsingException.
            throw new AssertionError(e);
        }
        // Drops the first and last characters, which are the outer braces, so "{a,b}" reaches the
        // delegate as "a,b" and "()" as "".
        return delegate.parse(group.substring(1, group.length() - 1));
    }
}
