package com.weldezo.is.sleng;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The catalog's scale mode setting.
 */
public class ScaleModeSpec implements Serializable {
    @NotNull
    public final ScaleModeEnum scaleMode;

    public ScaleModeSpec(@NotNull ScaleModeEnum scaleMode) {
        this.scaleMode = scaleMode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScaleModeSpec && ((ScaleModeSpec) o).scaleMode == scaleMode;
    }

    @Override
    public int hashCode() {
        return scaleMode.hashCode();
    }

    @Override
    public String toString() {
        return scaleMode.toString();
    }
}
