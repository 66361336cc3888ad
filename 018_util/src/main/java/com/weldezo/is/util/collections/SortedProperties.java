/*
 * Properties whose keys enumeration returns a sorted snapshot of the keys; the factories build one
 * empty, from copied defaults, or from a string map.
 */
package com.weldezo.is.util.collections;

import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link Properties} whose {@link #keys} enumerates the keys in sorted order.
 */
public class SortedProperties extends Properties {
    @NotNull
    public static Properties create() {
        return new SortedProperties(null);
    }

    @NotNull
    public static Properties create(@NotNull Properties defaults) {
        return new SortedProperties(defaults);
    }

    @NotNull
    public static Properties create(@NotNull Map<String, String> src) {
        final Properties result = create();
        for (final Map.Entry<String,String> entry : src.entrySet()) {
            result.setProperty(entry.getKey(),entry.getValue());
        }
        return result;
    }

    /**
     * Each call copies keySet into a TreeSet, so keys must be mutually comparable, and later
     * changes don't affect an enumeration already returned.
     */
    public Enumeration<Object> keys() {
        return Enumerator.create(new TreeSet<Object>(keySet()));
    }

    /**
     * Defaults are copied in with putAll rather than kept as a fallback, so they appear in keySet
     * and get sorted with the rest.
     */
    private SortedProperties(@Nullable Properties defaults) {
        if (defaults != null) {
            putAll(defaults);
        }
    }
}
