/*
 * Static factories that build and combine Parser instances. Base parsers for numbers, enums,
 * strings and file lists come from the parsers package. Filters wrap a delegate and change either
 * its input before parsing (trim, quotes, regex replacement, URL and brace decoding) or its result
 * after (length limit, substitution, case, Option wrapping). Converters are adapted into parsers
 * with one error translation, which keeps an inner ParsingException and wraps other conversion
 * failures with code 4. The two shared list parsers are built once during class initialization and
 * returned to every caller.
 */
package com.weldezo.is.util.text;

import com.weldezo.is.util.Converter;
import com.weldezo.is.util.Platform;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.converters.NullableConverter;
import com.weldezo.is.util.text.parsers.BlankHandlingParser;
import com.weldezo.is.util.text.parsers.BraceDecodeParser;
import com.weldezo.is.util.text.parsers.DoubleParser;
import com.weldezo.is.util.text.parsers.EnumParser;
import com.weldezo.is.util.text.parsers.FileParser;
import com.weldezo.is.util.text.parsers.IntegerParser;
import com.weldezo.is.util.text.parsers.ListParser;
import com.weldezo.is.util.text.parsers.LongParser;
import com.weldezo.is.util.text.parsers.ReplaceFilter;
import com.weldezo.is.util.text.parsers.StringParser;
import com.weldezo.is.util.text.parsers.URLDecodeParser;
import com.weldezo.is.util.text.parsers.ValidatingFilter;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Useful utility class with different {@link Parser} factories
 */
public class ParserUtil {
    private static final Parser<List<String>> STRING_LIST_PARSER =
            ListParser.listParser(trimFilter(StringParser.stringParser()));

    private static final Parser<List<File>> FILE_LIST_PARSER =
            createFileListParser();

    private static Parser<List<File>> createFileListParser() {
        // Windows uses ';' between paths and other platforms ':', matching each platform's
        // path-list separator, and ',' is accepted on both; the third argument is passed to
        // ListParser as given.
        final String delimiters = (Platform.platform() == Platform.WINDOWS) ? ";," : ":,";
        return ListParser.listParser(trimFilter(FileParser.fileParser()), delimiters, "\t\n\r");
    }

    private ParserUtil() {
    }


    @NotNull
    public static Parser<String> maxLengthFilter(@NotNull final Parser<String> parser,
                                                 final int maxLength) {
        return new Parser<String>() {
            @Nullable
            public String parse(final String value) throws ParsingException {
                String result = parser.parse(value);

                // The length check applies to the delegate's result, not the raw input, so any
                // trimming or decoding in the delegate happens first; a null result passes, and
                // the message quotes the raw input.
                if ((result != null) && (result.length() > maxLength)) {
                    throw new ParsingException(6,
                        value + " exceeds maximum length limit of " + maxLength, null);
                }

                return result;
            }
        };
    }

    /**
     * Create Parser instance from Converter suitable to optionally support null value
     */
    @NotNull
    public static <T> Parser<T> nullableParser(@NotNull final Converter<String, Option<T>> converter) {
        return new Parser<T>() {
            @Nullable
            public T parse(@NotNull String value) throws ParsingException {
                try {
                    // orNull turns an empty Option into a null result, so the converter, not the
                    // parser, decides which strings mean null.
                    return converter.convert(value).orNull();
                } catch (ConversionException e) {
                    Throwable cause = e.getCause();
                    // When the converter's failure carries a ParsingException, that exception is
                    // rethrown unchanged so its own code and message reach the caller; any other
                    // failure gets code 4 with the conversion message.
                    if (cause != null && cause instanceof ParsingException) {
                        throw (ParsingException) cause;
                    } else {
                        throw new ParsingException(4, e.getMessage(), e);
                    }
                }
            }
        };
    }

    /**
     * Create Parser instance from Converter that does not support null value
     */
    @NotNull
    public static <T> Parser<T> parser(@NotNull final Converter<String, T> converter) {
        return new Parser<T>() {
            @NotNull
            public T parse(@NotNull String value) throws ParsingException {
                try {
                    return converter.convert(value);
                } catch (ConversionException e) {
                    Throwable cause = e.getCause();
                    if (cause != null && cause instanceof ParsingException) {
                        throw (ParsingException) cause;
                    } else {
                        throw new ParsingException(4, e.getMessage(), e);
                    }
                }
            }
        };
    }

    /**
     * Create Parser instance from Converter suitable to optionally support null value
     */
    @NotNull
    public static <T> Parser<T> parser(@NotNull final NullableConverter<String, T> converter) {
        return new Parser<T>() {
            @Nullable
            public T parse(@Nullable String value) throws ParsingException {
                try {
                    return converter.convert(value);
                } catch (ConversionException e) {
                    Throwable cause = e.getCause();
                    if (cause != null && cause instanceof ParsingException) {
                        throw (ParsingException) cause;
                    } else {
                        throw new ParsingException(4, e.getMessage(), e);
                    }
                }
            }
        };
    }

    /**
     * @return Option that contains a value parsed or represents null if string is blank
     */
    @NotNull
    public static <T> Parser<Option<T>> blankToOptionFilter(@NotNull final Parser<T> delegate) {
        return new Parser<Option<T>>() {
            public Option<T> parse(String value) throws ParsingException {
                // Only the empty string counts as blank, so "  " still reaches the delegate unless
                // a trimFilter runs first; a null value throws NullPointerException.
                if (value.isEmpty()) {
                    return Option.none();
                } else {
                    return Option.some(delegate.parse(value));
                }
            }
        };
    }

    /**
     * @return Option that contains parsed value
     */
    @NotNull
    public static <T> Parser<Option<T>> toOptionFilter(@NotNull final Parser<T> delegate) {
        return new Parser<Option<T>>() {
            public Option<T> parse(String value) throws ParsingException {
                // Every result is wrapped, including whatever the delegate returns for empty
                // input, unlike blankToOptionFilter.
                return Option.some(delegate.parse(value));
            }
        };
    }

    @NotNull
    public static <T> Parser<T> blankFilter(@NotNull final Parser<T> parser) {
        return blankFilter(parser, null);
    }


    /**
     * Unwraps parsed by delegate Option back to null
     */
    @NotNull
    public static <T> Parser<T> nullUnwrappingFilter(@NotNull final Parser<Option<T>> delegate) {
        return new Parser<T>() {
            @Nullable
            public T parse(String value) throws ParsingException {
                // Reads the Option's value field directly, so an empty Option yields null, and a
                // null Option from the delegate throws NullPointerException.
                return delegate.parse(value).value;
            }
        };
    }

    /**
     * Substitutes null value with substitute
     */
    @Nullable
    public static <T> Parser<T> nullSubstituteFilter(@NotNull final Parser<T> delegate, @NotNull final T substitute) {
        return new Parser<T>() {
            public T parse(String value) throws ParsingException {
                T result = delegate.parse(value);
                // Only a null result is replaced; any other result, including an empty string,
                // passes through.
                return (result == null) ? (substitute) : (result);
            }
        };
    }

    /**
     * Returns parsed value or replace if delegate parser returned search
     */
    @Nullable
    public static <T> Parser<T> valueSubstituteFilter(@NotNull final Parser<T> delegate,
                                                      @NotNull final T search, T replace) {
        return new Parser<T>() {
            public T parse(String value) throws ParsingException {
                T result = delegate.parse(value);
                // Because equals is called on search, a null result never matches and is returned
                // as null; for example, search 0 with replace null maps a parsed 0 to null.
                return (search.equals(result)) ? replace : result;
            }
        };
    }

    @NotNull
    public static <T> Parser<T> blankFilter(@NotNull Parser<T> parser,
                                            @Nullable T defaultValue) {
        // blankFilter(parser) passes null here as the default value.
        return new BlankHandlingParser<T>(parser, defaultValue);
    }

    @NotNull
    public static <T> Parser<T> trimFilter(@NotNull final Parser<T> parser) {
        return new Parser<T>() {
            public T parse(String value) throws ParsingException {
                // trim removes leading and trailing characters up to and including space, so tabs
                // and newlines go too; a null value throws NullPointerException.
                return parser.parse(value.trim());
            }
        };
    }

    /**
     * A filter that can unwrap double quotes from the string
     */
    @NotNull
    public static <T> Parser<T> quoteFilter(@NotNull final Parser<T> parser) {
        return new Parser<T>() {
            public T parse(String value) throws ParsingException {
                // The length check stops a lone quote character from counting as both opening and
                // closing quote. "\"abc\"" reaches the delegate as abc and "\"\"" as the empty
                // string, and only the outer pair is removed.
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                    String unquoted = value.substring(1, value.length() - 1);
                    return parser.parse(unquoted);
                } else {
                    return parser.parse(value);
                }
            }
        };
    }

    @NotNull
    public static <T> Parser<T> replaceFilter(@NotNull Parser<T> delegate, @NotNull String... regexReplacements) {
        // Arguments alternate regex and replacement, so ("\\s+", " ", "x", "y") adds two patterns;
        // with assertions off, an odd count fails at regexReplacements[i + 1] with
        // ArrayIndexOutOfBoundsException.
        assert regexReplacements.length % 2 == 0;

        ReplaceFilter.Builder<T> builder = ReplaceFilter.builder(delegate);
        for (int i = 0; i < regexReplacements.length; i += 2) {
            builder.addPattern(regexReplacements[i], regexReplacements[i + 1]);
        }
        return builder.getProduct();
    }

    @NotNull
    public static <T> Parser<T> validateFilter(@NotNull Parser<T> delegate, @NotNull String regex) {
        return ValidatingFilter.create(regex, delegate);
    }

    @NotNull
    public static <T> Parser<T> urlDecodeFilter(@NotNull Parser<T> delegate) {
        return URLDecodeParser.create(delegate);
    }

    @NotNull
    public static <T> Parser<T> braceFilter(@NotNull Parser<T> delegate, @NotNull Class<T> toClass) {
        return BraceDecodeParser.create(delegate, toClass);
    }

    @NotNull
    public static Parser<Long> nonNegativeLongParser() {
        return LongParser.NONNEGATIVE;
    }

    @NotNull
    public static Parser<Long> longParser() {
        return LongParser.DEFAULT;
    }

    @NotNull
    public static Parser<Integer> intParser() {
        return IntegerParser.DEFAULT;
    }

    @NotNull
    public static Parser<Double> doubleParser() {
        return DoubleParser.DEFAULT;
    }

    @NotNull
    public static Parser<Double> doubleParserPositive() {
        return DoubleParser.POSITIVE;
    }

    @NotNull
    public static <T extends Enum<T>> Parser<T> enumParser(@NotNull Class<T> enumClass) {
        // Passes false for ordinal handling; what that flag accepts is decided by EnumParser.
        return enumParser(enumClass, false);
    }

    @NotNull
    public static <T extends Enum<T>> Parser<T> enumParser(@NotNull Class<T> enumClass, boolean handleOrdinals) {
        return EnumParser.enumParser(enumClass, handleOrdinals);
    }

    @NotNull
    public static Parser<List<String>> stringListParser() {
        return STRING_LIST_PARSER;
    }

    @NotNull
    public static Parser<List<File>> fileListParser() {
        return FILE_LIST_PARSER;
    }

    @NotNull
    public static Parser<List<File>> fileListParser(File baseDir) {
        // Unlike fileListParser(), this builds a new parser on each call, with ListParser's
        // default delimiters and no trim step.
        return ListParser.listParser(FileParser.fileParser(baseDir));
    }

    public static <T> Parser<T> failingParser(final String message) {
        return new Parser<T>() {
            public T parse(String value) throws ParsingException {
                // The input is ignored, so every value fails with code 4 and the given message.
                throw new ParsingException(4, message, null);
            }
        };
    }

    public static Parser<String> upperCaseFilter(final Parser<String> parser) {
        return new Parser<String>() {
            public String parse(String value) throws ParsingException {
                final String v = parser.parse(value);
                // Locale.ENGLISH keeps the mapping independent of the default locale, which would
                // otherwise change results such as 'i' under Turkish; a null result from the
                // delegate throws NullPointerException.
                return v.toUpperCase(Locale.ENGLISH);
            }
        };
    }

    public static Parser<String> lowerCaseFilter(final Parser<String> parser) {
        return new Parser<String>() {
            public String parse(String value) throws ParsingException {
                final String v = parser.parse(value);
                // As in upperCaseFilter, the fixed locale gives the same result on every machine,
                // and a null delegate result throws NullPointerException.
                return v.toLowerCase(Locale.ENGLISH);
            }
        };
    }

}
