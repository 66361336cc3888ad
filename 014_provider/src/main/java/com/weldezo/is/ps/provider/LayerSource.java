package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.LayerSourceEnum;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A src= or mask= value: a catalog image id, or a source embedded in the request.
 */
public abstract class LayerSource implements Serializable {
    @NotNull
    private final String value;
    @NotNull
    private final LayerSourceEnum type;

    protected LayerSource(@NotNull String value, @NotNull LayerSourceEnum type) {
        this.value = value;
        this.type = type;
    }

    @NotNull
    public String getValue() {
        return value;
    }

    @NotNull
    public LayerSourceEnum getType() {
        return type;
    }

    @Override
    public String toString() {
        return value;
    }
}
