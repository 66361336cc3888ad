package com.weldezo.is.util;

import com.weldezo.is.util.text.ParsingException;

import org.jetbrains.annotations.NotNull;

/**
 * Checks of the record paths a request names ("cat/image", "/cat/image").
 */
public class UniversalPath {

    /**
     * Fails with code 4 for a path that is malformed or climbs above its start ("a/../../b").
     */
    public static void validatePath(@NotNull String path) throws ParsingException {
        if (!new AbstractPath(removeLeadingSlashes(path)).isSubPath()) {
            throw new ParsingException(4, "Invalid path: " + path, null);
        }
    }

    @NotNull
    public static String removeLeadingSlashes(@NotNull String path) {
        int start = 0;
        while (start < path.length() && path.charAt(start) == '/') {
            start++;
        }
        return path.substring(start);
    }

    private UniversalPath() {
    }
}
