/*
 * Parses a point in time to epoch milliseconds. The trimmed text is tried first as a plain number,
 * then against each pattern in FORMATS in turn; the first full match wins.
 */
package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

/**
 * A point in time as milliseconds since 1970: "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" (UTC) or the
 * number of milliseconds itself; other text fails with code 4.
 */
public class DateParser implements Parser<Long> {

    public static final DateParser DEFAULT = new DateParser();

    private static final String[] FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    @Override
    @NotNull
    public Long parse(@NotNull String value) throws ParsingException {
        String text = value.trim();
        // An optionally signed run of digits is taken as milliseconds. Twenty nines match the
        // pattern but overflow a long, so parseLong fails and the caller gets code 4.
        if (text.matches("-?\\d+")) {
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                throw new ParsingException(4, "Not a date: " + value, null);
            }
        }
        for (String pattern : FORMATS) {
            // A new format is built on each call because SimpleDateFormat is not thread-safe, and
            // DEFAULT is shared.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Non-lenient parsing rejects fields out of range, such as month 13 or "2021-02-30",
            // instead of rolling them into the next month.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date result = format.parse(text, position);
            // parse(text, position) can stop early, so the index must reach the end to reject
            // trailing text. This check is also why "2021-01-02 03:04:05" fails the date-only
            // pattern, and the pattern order matters only for speed.
            if (result != null && position.getIndex() == text.length()) {
                return result.getTime();
            }
        }
        throw new ParsingException(4, "Not a date: " + value, null);
    }

    private DateParser() {
    }
}
