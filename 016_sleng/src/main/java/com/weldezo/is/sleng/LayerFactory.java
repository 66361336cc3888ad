/*
 * Turns each kind of source into a Layer: a file path, a URL, a solid colour, text, an FXG
 * document, an SVG document or an IR vignette. A RenderState is made from a vignette layer, either
 * fresh or carrying over a previous state. Every failure is reported as an ImageAccessException.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.sleng.ir.RenderState;
import com.weldezo.is.util.Size;

import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the layers an Engine works on; each opening command of SLENG ends here.
 */
public interface LayerFactory {

    /**
     * Opens the image at a path. The validation flag is passed through to the implementation.
     */
    @NotNull
    Layer createImageLayer(@NotNull String path, boolean validation) throws ImageAccessException;

    @NotNull
    Layer createImageLayer(int density, int dpiThreshold, @NotNull String path) throws ImageAccessException;

    /**
     * The URL form also takes a CacheEnum setting for the fetched image.
     */
    @NotNull
    Layer createImageLayer(@NotNull URL url, @NotNull CacheEnum cacheSetting, boolean validation)
            throws ImageAccessException;

    @NotNull
    Layer createSolidColorLayer(double width, double height, @NotNull Color color) throws ImageAccessException;

    /**
     * A zero width or height sizes the layer to its text.
     */
    @NotNull
    Layer createTextLayer(@NotNull Size size, @NotNull Color color, @NotNull Color bgColor, @NotNull Text text,
                          @NotNull TextAttrSpec attributes, @NotNull PathAttrSpec pathAttributes,
                          @NotNull ColorProcessor colorProcessor, @NotNull ColorProfileSet inputProfiles,
                          double xScale, double yScale) throws ImageAccessException;

    @NotNull
    Layer createFxgLayer(@NotNull FXGContext context, @NotNull String id, @NotNull String name,
                         @NotNull ColorSpace colorSpace) throws ImageAccessException;

    /**
     * The SVG document arrives as raw bytes with its id, a target size and x and y scale factors.
     */
    @NotNull
    Layer createSvgLayer(double width, double height, @NotNull String svgId, @NotNull byte[] document,
                         double xScale, double yScale) throws ImageAccessException;

    @NotNull
    Layer createIrVignetteLayer(@NotNull String vignette) throws ImageAccessException;

    /**
     * Starts a render state with no previous state. The overload below starts from an earlier
     * state instead.
     */
    @NotNull
    RenderState createRenderState(@NotNull Layer vignetteLayer) throws ImageAccessException;

    /**
     * A render state that starts from the selections and materials of a previous one.
     */
    @NotNull
    RenderState createRenderState(@NotNull Layer vignetteLayer, @NotNull RenderState previousRenderState)
            throws ImageAccessException;

    /**
     * Looks up profile details by profile string, without needing a layer.
     */
    @NotNull
    ColorProfileInfo getProfileInfo(@NotNull String profile) throws ImageAccessException;
}
