/*
 * Extracts the extension from a file name string, optionally falling back to a default when there
 * is none.
 */
package com.weldezo.is.util;

import org.jetbrains.annotations.NotNull;

public final class PathUtil {

    @NotNull
    public static String parseExtention(@NotNull final String fileName, @NotNull final String defaultExtention) {
        final String result = parseExtention(fileName);
        if (result.length() > 0) {
            return result;
        }
        return defaultExtention;
    }

    @NotNull
    public static String parseExtention(@NotNull final String fileName) {
        // Works on the whole string, so .profile gives profile, a name without a dot gives "", and
        // a trailing dot also gives "".
        final int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex < 0) {
            return "";
        }
        return fileName.substring(dotIndex + 1);
    }
    private PathUtil() {
    }

}
