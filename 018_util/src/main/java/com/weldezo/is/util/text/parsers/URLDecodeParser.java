/*
 * Percent-decodes text as UTF-8 and hands the result to a delegate parser.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.jetbrains.annotations.NotNull;

/**
 * Decodes %XX escapes (UTF-8) and '+' before the delegate parses the text; a broken escape fails
 * with code 4.
 */
public class URLDecodeParser<T> implements Parser<T> {

    /**
     * Wraps StringParser, so urlDecodeParser() returns the decoded text itself.
     */
    private static final URLDecodeParser<String> INSTANCE = create(StringParser.stringParser());

    @NotNull
    private final Parser<T> delegate;

    @NotNull
    public static Parser<String> urlDecodeParser() {
        return INSTANCE;
    }

    @NotNull
    public static <T> URLDecodeParser<T> create(@NotNull Parser<T> delegate) {
        return new URLDecodeParser<T>(delegate);
    }

    private URLDecodeParser(@NotNull Parser<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T parse(@NotNull String value) throws ParsingException {
        final String decoded;
        try {
            // '+' becomes a space and "%41" becomes "A". A lone "%" or "%G1" makes URLDecoder
            // throw IllegalArgumentException, which becomes code 4.
            decoded = URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException e) {
            throw new ParsingException(4, value, e);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run.
            throw new AssertionError(e);
        }
        return delegate.parse(decoded);
    }
}
