package com.weldezo.is.util;

import org.jetbrains.annotations.NotNull;

/**
 * The operating system family the JVM runs on.
 */
public enum Platform {
    WINDOWS,
    UNIX;

    private static final Platform PLATFORM =
            System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? WINDOWS : UNIX;

    @NotNull
    public static Platform platform() {
        return PLATFORM;
    }
}
