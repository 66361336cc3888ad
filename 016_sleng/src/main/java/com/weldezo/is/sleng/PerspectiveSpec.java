package com.weldezo.is.sleng;

import org.jetbrains.annotations.NotNull;

/**
 * The perspective= value: the quadrilateral the layer is mapped onto and the image server's render
 * settings for the transform.
 */
public final class PerspectiveSpec {
    @NotNull
    private final PerspectiveQuad quad;
    @NotNull
    private final String renderSettings;

    @NotNull
    public static PerspectiveSpec perspectiveSpec(@NotNull PerspectiveQuad quad, @NotNull String renderSettings) {
        return new PerspectiveSpec(quad, renderSettings);
    }

    @NotNull
    public PerspectiveQuad getQuad() {
        return quad;
    }

    @NotNull
    public String getRenderSettings() {
        return renderSettings;
    }

    @Override
    public String toString() {
        return quad + (renderSettings.isEmpty() ? "" : "," + renderSettings);
    }

    private PerspectiveSpec(@NotNull PerspectiveQuad quad, @NotNull String renderSettings) {
        this.quad = quad;
        this.renderSettings = renderSettings;
    }
}
