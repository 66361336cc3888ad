package com.weldezo.is.sleng;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The catalog's default image mode setting: how the default image stands in for a missing one.
 */
public class DefaultImageModeSpec implements Serializable {
    @NotNull
    public final DefaultImageModeEnum defaultImageMode;

    public DefaultImageModeSpec(@NotNull DefaultImageModeEnum defaultImageMode) {
        this.defaultImageMode = defaultImageMode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DefaultImageModeSpec && ((DefaultImageModeSpec) o).defaultImageMode == defaultImageMode;
    }

    @Override
    public int hashCode() {
        return defaultImageMode.hashCode();
    }

    @Override
    public String toString() {
        return defaultImageMode.toString();
    }
}
