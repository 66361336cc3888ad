package com.weldezo.is.sleng;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The resMode= value: the resampling mode of the view.
 */
public class ResModeSpec implements Serializable {
    @NotNull
    public final ResamplingModeEnum resamplingMode;

    public ResModeSpec(@NotNull ResamplingModeEnum resamplingMode) {
        this.resamplingMode = resamplingMode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResModeSpec && ((ResModeSpec) o).resamplingMode == resamplingMode;
    }

    @Override
    public int hashCode() {
        return resamplingMode.hashCode();
    }

    @Override
    public String toString() {
        return resamplingMode.toString();
    }
}
