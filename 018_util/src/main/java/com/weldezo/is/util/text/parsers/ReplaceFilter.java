/*
 * Rewrites text with regex replacements, then parses the result with the delegate. The Builder
 * collects pattern and replacement pairs, and getProduct() freezes them into a filter.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Replaces every match of each pattern, in the order added, before the delegate parses the text.
 */
public class ReplaceFilter<T> implements Parser<T> {

    @NotNull
    private final Parser<T> delegate;
    @NotNull
    private final List<Pattern> patterns;
    @NotNull
    private final List<String> replacements;

    @NotNull
    public static <T> Builder<T> builder(@NotNull Parser<T> delegate) {
        return new Builder<T>(delegate);
    }

    private ReplaceFilter(@NotNull Builder<T> builder) {
        this.delegate = builder.delegate;
        // Copies, so addPattern calls made after getProduct() do not change a filter already
        // built.
        this.patterns = new ArrayList<Pattern>(builder.patterns);
        this.replacements = new ArrayList<String>(builder.replacements);
    }

    @Override
    public T parse(@NotNull String value) throws ParsingException {
        String result = value;
        for (int i = 0; i < patterns.size(); i++) {
            // Each pattern runs on the output of the one before, so order matters: "a"→"b"
            // followed by "b"→"c" turns "a" into "c". In a replacement, "$1" refers to a group,
            // and '$' or '\' must be escaped to stand for themselves.
            result = patterns.get(i).matcher(result).replaceAll(replacements.get(i));
        }
        return delegate.parse(result);
    }

    public static class Builder<T> implements Factory<Parser<T>> {

        @NotNull
        private final Parser<T> delegate;
        @NotNull
        private final List<Pattern> patterns = new ArrayList<Pattern>();
        @NotNull
        private final List<String> replacements = new ArrayList<String>();

        private Builder(@NotNull Parser<T> delegate) {
            this.delegate = delegate;
        }

        @NotNull
        public Builder<T> addPattern(@NotNull String regex, @NotNull String replacement) {
            // Compiles at once, so a bad regex throws PatternSyntaxException here rather than
            // during parsing. The two lists stay the same length, and index i pairs pattern i with
            // replacement i.
            patterns.add(Pattern.compile(regex));
            replacements.add(replacement);
            return this;
        }

        @Override
        @NotNull
        public Parser<T> getProduct() {
            // Each call makes a new, independent filter from the current pairs.
            return new ReplaceFilter<T>(this);
        }
    }
}
