/*
 * Turns "path?query" text into a UrlRequest, with one shared, stateless instance.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.UrlRequest;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import org.jetbrains.annotations.NotNull;

/**
 * "path?query" (an embedded request of a layer source) to its path and query.
 */
public class URLRequestParser implements Parser<UrlRequest> {

    private static final URLRequestParser INSTANCE = new URLRequestParser();

    @NotNull
    public static Parser<UrlRequest> urlRequestParser() {
        return INSTANCE;
    }

    @Override
    public UrlRequest parse(@NotNull String value) throws ParsingException {
        // All splitting and any failure come from UrlRequest.splitUrlRequest; this parser adds no
        // checks or trimming.
        return UrlRequest.splitUrlRequest(value);
    }

    private URLRequestParser() {
    }
}
