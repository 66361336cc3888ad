package com.weldezo.is.sleng;

import org.jetbrains.annotations.NotNull;

/**
 * The expiration of the image that SLENG code renders.
 */
public final class ExpirationBuilder {

    private ExpirationBuilder() {
    }

    /**
     * The image server knows no expiration of the sources the code opens (files of its root
     * folder and embedded code), so the expiration from the time to live stands.
     */
    public static long getExpiration(@NotNull ImageServer imageServer, @NotNull byte[] code, long ttlExpiration) {
        return ttlExpiration;
    }
}
