package com.weldezo.is.util.text.parsers;

import com.weldezo.is.util.text.Parser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Parses "name=value" lines into a map in line order. Blank lines and lines starting with '#' are
 * skipped; a line without '=' is a name with an empty value; a later line replaces an earlier
 * one of the same name.
 */
public class PropertiesStringParser implements Parser<Map<String, String>> {

    private static final PropertiesStringParser INSTANCE = new PropertiesStringParser();

    @NotNull
    public static Parser<Map<String, String>> propertiesStringParser() {
        return INSTANCE;
    }

    @Override
    @NotNull
    public Map<String, String> parse(@NotNull String value) {
        final Map<String, String> result = new LinkedHashMap<String, String>();
        for (String line : value.split("\r?\n|\r")) {
            final String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.charAt(0) == '#') {
                continue;
            }
            final int eq = trimmed.indexOf('=');
            if (eq < 0) {
                result.put(trimmed, "");
            } else {
                result.put(trimmed.substring(0, eq).trim(), trimmed.substring(eq + 1).trim());
            }
        }
        return result;
    }

    private PropertiesStringParser() {
    }
}
