package com.weldezo.is.ps.provider.defs;

import com.weldezo.is.sleng.Color;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The op_colorize= value: the colour, whether the brightness is adjusted to it, and the contrast.
 */
public final class ColorizeSpec implements Serializable {
    @NotNull
    public final Color color;
    public final boolean adjustBrightness;
    public final double contrast;

    public ColorizeSpec(@NotNull Color color, boolean adjustBrightness, double contrast) {
        this.color = color;
        this.adjustBrightness = adjustBrightness;
        this.contrast = contrast;
    }

    @Override
    public String toString() {
        return color.toHexString() + "," + (adjustBrightness ? 1 : 0) + "," + contrast;
    }
}
