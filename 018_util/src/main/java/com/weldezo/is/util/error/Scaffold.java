package com.weldezo.is.util.error;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks for conditions that cannot happen while the code is correct. Each error method throws
 * the AssertionError it is declared to return, so callers may write <code>throw error(...)</code>.
 */
public final class Scaffold {

    @NotNull
    public static AssertionError error() {
        throw new AssertionError();
    }

    @NotNull
    public static AssertionError error(@Nullable Object detail) {
        // A Throwable detail becomes the cause.
        throw new AssertionError(detail);
    }

    /**
     * Fails unless the table, indexed by the ordinals of enumClass, has a value for every constant.
     */
    public static <E extends java.lang.Enum<E>> void validateMapping(@NotNull Class<E> enumClass, @NotNull Object[] mapping) {
        for (E constant : enumClass.getEnumConstants()) {
            if (constant.ordinal() >= mapping.length || mapping[constant.ordinal()] == null) {
                throw new AssertionError("No mapping for " + constant);
            }
        }
    }

    private Scaffold() {
    }
}
