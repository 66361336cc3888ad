package com.weldezo.is.sleng;

import org.jetbrains.annotations.NotNull;

/**
 * Where the image server finds the source of a layer: a catalog image, an image or vignette of
 * image rendering, or a URL it fetches with the given validation and cache use.
 */
public final class Anchor {

    public enum Type {
        IMAGE,
        IR_IMAGE,
        IR_VIGNETTE,
        URL
    }

    @NotNull
    private final Type type;
    @NotNull
    private final String value;
    private final boolean validation;
    @NotNull
    private final CacheEnum cacheMode;

    public Anchor(@NotNull Type type, @NotNull String value, boolean validation, @NotNull CacheEnum cacheMode) {
        this.type = type;
        this.value = value;
        this.validation = validation;
        this.cacheMode = cacheMode;
    }

    @NotNull
    public Type getType() {
        return type;
    }

    @NotNull
    public String getValue() {
        return value;
    }

    public boolean isValidation() {
        return validation;
    }

    @NotNull
    public CacheEnum getCacheMode() {
        return cacheMode;
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
