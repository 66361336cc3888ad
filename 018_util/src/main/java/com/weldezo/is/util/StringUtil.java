/*
 * Static string helpers: joining with a separator, zero-padded hex bytes, sorted Properties text,
 * printf into a string, left or right padding, quoting with escapes, trimming a given character,
 * and ${key} substitution. Substitution expands property values recursively and takes each key out
 * of the map while its value expands, so self-references stay literal.
 */
package com.weldezo.is.util;

import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.SortedProperties;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StringUtil {

    public static final String SLASH = "/";
    public static final String EMPTY_STRING = "";

    @NotNull
    public static String emptyString() {
        return EMPTY_STRING;
    }

    @NotNull
    public static String validateString(@Nullable String value, @NotNull String defaultValue) {
        // Null and the empty string both fall back to defaultValue.
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    @NotNull
    public static String merge(@NotNull String separator, @NotNull String... values) {
        // Feeds each value in order to a StringMerger built with the separator and returns its
        // text.
        StringMerger merger = new StringMerger(separator);
        for (String value : values) {
            merger.append(value);
        }
        return merger.toString();
    }

    @NotNull
    public static String merge(@NotNull String separator, @NotNull List<String> values) {
        StringMerger merger = new StringMerger(separator);
        for (String value : values) {
            merger.append(value);
        }
        return merger.toString();
    }

    @NotNull
    public static String toHexString(byte b) {
        // Masking with 0xFF drops the sign before formatting, so -1 gives "ff" and 10 gives "0a".
        return prepadToLength(Integer.toHexString(b & 0xFF), '0', 2);
    }

    @NotNull
    public static String toString(Properties props) {
        // Writes through a sorted copy, so equal property sets give the same key order.
        Properties sortedProps = SortedProperties.create(props);
        Writer out = new StringWriter();
        try {
            sortedProps.store(out, EMPTY_STRING);
            return out.toString();
        }
        catch (IOException e) {
            // A StringWriter does not throw IOException, so reaching this is treated as an
            // internal error.
            throw new AssertionError(e);
        }
        finally {
            IOUtils.closeQuietly(out);
        }
    }

    @NotNull
    public static String toString(Map<String, String> map) {
        Properties props = new Properties();
        props.putAll(map);
        return toString(props);
    }

    @NotNull
    public static String printf(@NotNull String format, @NotNull Object... args) {
        StringWriter buffer = new StringWriter();
        // Closing the PrintWriter flushes it before the buffer is read.
        PrintWriter out = new PrintWriter(buffer);
        out.printf(format, args);
        out.close();

        return buffer.toString();
    }

    @NotNull
    public static String prepadToLength(@NotNull String s, char value, int length) {
        // Strings already at or past length come back unchanged and are never cut. Example: "7",
        // '0', 3 gives "007".
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length - s.length(); i++) {
            builder.append(value);
        }
        builder.append(s);
        return builder.toString();
    }

    @NotNull
    public static String padToLength(@NotNull String s, char value, int length) {
        // Right-side counterpart of prepadToLength, with the same no-truncation rule.
        StringBuilder builder = new StringBuilder(length);
        builder.append(s);
        for (int i = 0; i < length - s.length(); i++) {
            builder.append(value);
        }
        return builder.toString();
    }

    @NotNull
    public static String copyOf(@NotNull String src) {
        return new String(src);
    }

    public static String resolveProps(@NotNull String pattern, @NotNull Map<String, String> props) {
        return resolvePropsImpl(pattern, CollectionUtil.map(props));
    }

    private static final String PLACEHOLDER_START = "${";
    private static final String PLACEHOLDER_END = "}";
    private static String resolvePropsImpl(@NotNull String pattern, @NotNull Map<String, String> props) {
        // Copies the text between placeholders and replaces each ${key} found in props. Example:
        // props a="${b}", b="x" turn "v=${a}" into "v=x".
        StringBuilder result = new StringBuilder(pattern.length());

        int start = 0;
        for (;;) {
            int end = pattern.indexOf(PLACEHOLDER_START, start);
            if (end == -1) {
                break;
            }
            result.append(pattern.substring(start, end));
            start = end + PLACEHOLDER_START.length();

            end = pattern.indexOf(PLACEHOLDER_END, start);
            if (end == -1) {
                result.append(PLACEHOLDER_START); // unterminated placeholder - appending start
                break;
            }
            String key = pattern.substring(start, end);

            // Taking the key out while its value expands stops a self-reference from recursing:
            // a="${a}" leaves "${a}" as it is. The put afterwards restores the key for later
            // placeholders.
            String value = props.remove(key);
            if (value != null) {
                result.append(resolveProps(value, props));
                props.put(key, value);
            }
            else {
                result.append(PLACEHOLDER_START).append(key).append(PLACEHOLDER_END); // unknown property - appending as is
            }

            start = end + PLACEHOLDER_END.length();
        }
        // Appends the rest after the last placeholder. In the unterminated case this is the text
        // after "${", so "ab${c" comes back whole.
        result.append(pattern.substring(start));

        return result.toString();
    }

    private StringUtil() {
    }

    @NotNull
    public static String quote(String s, char quoteChar) {
        // Only the quote character is escaped. Example: quote("it's") gives 'it\'s'.
        return quoteChar + escape(quoteChar, s) + quoteChar;
    }

    @NotNull
    public static String quote(String legacy) {
        return '\'' + escape('\'', legacy) + '\'';
    }

    @NotNull
    public static String escape(char c, String value) {
        return value.replace(String.valueOf(c), "\\" + c);
    }


    public static String trim(String str, char c){
        return trimLeft(trimRight(str, c), c);
    }

    @NotNull
    public static String trimLeft(String src, char c){
        // Skips the whole leading run of c. Example: "//a/" with '/' gives "a/".
        if (!src.isEmpty() && src.charAt(0) == c){
            int i = 1;
            int len = src.length();
            while( i < len && src.charAt(i) == c)
                i++;
            return src.substring(i);
        }
        return src;
    }

    @NotNull
    public static String trimRight(String src, char c){
        int len = src.length();
        if (len == 0 || src.charAt(len - 1) != c)
            return src;
        int i;
        // Walks left past the trailing run of c. Example: "ab//" stops at 'b' and gives "ab", and
        // a string of only c gives "".
        for( i = len - 2; i >= 0 && src.charAt(i) == c; i--);
        return src.substring(0, i + 1);
    }
}
