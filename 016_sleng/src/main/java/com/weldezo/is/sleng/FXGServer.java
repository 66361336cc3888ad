package com.weldezo.is.sleng;

import org.jetbrains.annotations.NotNull;

/**
 * Reads FXG documents for FXG layers.
 */
public interface FXGServer {

    @NotNull
    FXGContext getContext(@NotNull String path, @NotNull String query) throws ImageAccessException;

    /**
     * The caching facts of the document a request embeds.
     */
    @NotNull
    EmbeddedFxgDoc getEmbeddedFxgDoc(@NotNull String path, @NotNull String query) throws ImageAccessException;
}
