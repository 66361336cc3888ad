package com.weldezo.is.ps.provider.defs;

import com.weldezo.is.util.RectInt;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A rect= value: the tile's rectangle in pixels of the image scaled by scale.
 */
public final class TileRect implements Serializable {
    @NotNull
    public final RectInt rect;
    public final double scale;

    @NotNull
    public static TileRect tileRect(@NotNull RectInt rect, double scale) {
        return new TileRect(rect, scale);
    }

    private TileRect(@NotNull RectInt rect, double scale) {
        this.rect = rect;
        this.scale = scale;
    }

    @Override
    public String toString() {
        return rect + (scale == 1.0 ? "" : "," + scale);
    }
}
