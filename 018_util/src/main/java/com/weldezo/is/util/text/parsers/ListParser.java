/*
 * Splits text into parts and turns each part into an element with elementParser, in order. The
 * first element failure ends parsing with that exception.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Splits the text at any of the delimiter characters and parses each part. Characters of skipChars
 * are dropped before each part; text that holds nothing else is the empty list.
 */
public class ListParser<T> implements Parser<List<T>> {

    @NotNull
    private final Parser<T> elementParser;
    @NotNull
    private final String delimiters;
    @NotNull
    private final String skipChars;

    @NotNull
    public static <T> ListParser<T> listParser(@NotNull Parser<T> elementParser) {
        // Comma only, with no skipping, so "a, b" hands " b" with its space to the element parser.
        return listParser(elementParser, ",", "");
    }

    @NotNull
    public static <T> ListParser<T> listParser(@NotNull Parser<T> elementParser, @NotNull String delimiters, @NotNull String skipChars) {
        return new ListParser<T>(elementParser, delimiters, skipChars);
    }

    private ListParser(@NotNull Parser<T> elementParser, @NotNull String delimiters, @NotNull String skipChars) {
        this.elementParser = elementParser;
        this.delimiters = delimiters;
        this.skipChars = skipChars;
    }

    @Override
    @NotNull
    public List<T> parse(@NotNull String value) throws ParsingException {
        final List<T> result = new ArrayList<T>();
        int start = skip(value, 0);
        // Only text made wholly of skip characters, or empty text, gives the empty list.
        if (start == value.length()) {
            return result;
        }
        while (true) {
            int end = start;
            // Any one character of delimiters ends a part, so ",;" splits at either.
            while (end < value.length() && delimiters.indexOf(value.charAt(end)) < 0) {
                end++;
            }
            // Empty parts are not dropped: "a,,b" and a trailing "a," each hand "" to the element
            // parser. Skip characters are removed only before a part, so "a ,b" with a space skip
            // still passes "a ".
            result.add(elementParser.parse(value.substring(start, end)));
            if (end == value.length()) {
                return result;
            }
            // Steps past the delimiter. With "," as the delimiter and " " as a skip character, "
            // a, b" gives parts "a" and "b".
            start = skip(value, end + 1);
        }
    }

    private int skip(@NotNull String value, int start) {
        while (start < value.length() && skipChars.indexOf(value.charAt(start)) >= 0) {
            start++;
        }
        return start;
    }
}
