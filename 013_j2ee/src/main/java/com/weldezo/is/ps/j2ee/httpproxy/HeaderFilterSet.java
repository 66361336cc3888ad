/*
 * Holds header names lowercased so that lookups ignore case. The only way to build one is setOf,
 * and the set never changes after that.
 */
package com.weldezo.is.ps.j2ee.httpproxy;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A set of HTTP header names, in any case.
 */
public class HeaderFilterSet {

    @NotNull
    private final Set<String> names = new HashSet<String>();

    @NotNull
    public static HeaderFilterSet setOf(@NotNull String... names) {
        final HeaderFilterSet result = new HeaderFilterSet();
        for (String name : names) {
            result.names.add(name.toLowerCase());
        }
        return result;
    }

    public boolean contains(@NotNull String name) {
        // Lowercases the probe too, so "Content-Type" matches a set built with "content-type".
        return names.contains(name.toLowerCase());
    }

    private HeaderFilterSet() {
    }
}
