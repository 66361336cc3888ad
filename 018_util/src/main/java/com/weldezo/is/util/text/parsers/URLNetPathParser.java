package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.jetbrains.annotations.NotNull;

/**
 * The canonical form of a request's net path: its %XX escapes (UTF-8) decoded; a '+' stays, as it
 * does in a URL path. A broken escape fails with code 4.
 */
public class URLNetPathParser implements Parser<String> {

    private static final URLNetPathParser INSTANCE = new URLNetPathParser();

    @NotNull
    public static Parser<String> urlNetPathParser() {
        return INSTANCE;
    }

    @Override
    public String parse(@NotNull String value) throws ParsingException {
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException e) {
            throw new ParsingException(4, value, e);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private URLNetPathParser() {
    }
}
