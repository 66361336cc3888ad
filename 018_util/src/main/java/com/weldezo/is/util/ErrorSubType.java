package com.weldezo.is.util;

import org.jetbrains.annotations.NotNull;

/**
 * Kinds of a request's error that the server may treat apart from the rest; the config key names
 * the request attribute that marks a request failing with it.
 */
public enum ErrorSubType {
    /**
     * The file of a static content record is missing (its value: the file's path).
     */
    MISSING_STATIC_CONTENT_ERROR("MissingStaticContentError");

    @NotNull
    private final String configKey;

    ErrorSubType(@NotNull String configKey) {
        this.configKey = configKey;
    }

    @NotNull
    public String getConfigKey() {
        return configKey;
    }
}
