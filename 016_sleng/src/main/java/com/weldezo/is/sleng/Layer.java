package com.weldezo.is.sleng;

import com.weldezo.is.sleng.ir.RenderMaskEnum;
import com.weldezo.is.sleng.ir.RenderState;
import com.weldezo.is.util.Disposable;
import com.weldezo.is.util.Rect;
import com.weldezo.is.util.callbacks.Option;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One image of the Engine's layer stack, placed in global coordinates. Each command of the Engine
 * edits the top layer through these methods; a LayerFactory makes them.
 */
public interface Layer extends Disposable {

    @NotNull
    Layer duplicate() throws ImageAccessException;

    /**
     * The layer's extent in global coordinates.
     */
    @NotNull
    Rect getRect();

    /**
     * The part of the layer that holds pixels, relative to the layer's origin.
     */
    @NotNull
    Rect getImageRect();

    @NotNull
    ImageAccess getImageAccess() throws ImageAccessException;

    /**
     * The pixels with the output settings applied; the render state, if any, passes to the result.
     */
    @NotNull
    ImageAccess getImageAccess(@NotNull ViewProps viewProps, int jpegSize, JpegProgressiveScanEnum scanType,
                               boolean doColormapped, @Nullable DigimarcId digimarcId,
                               @Nullable DigimarcInfo digimarcInfo, @Nullable QuantizeSpec quantizeSpec,
                               @NotNull Option<RenderState> renderState) throws ImageAccessException;

    void addHotSpot(@NotNull HotSpot hotSpot);

    @NotNull
    List<HotSpot> getHotSpots();

    void setFillColor(@NotNull Color color);

    /**
     * Places the layer's origin at x, y.
     */
    void move(double x, double y);

    void crop(double x, double y, double width, double height, boolean subPixel) throws ImageAccessException;

    void scale(double xFactor, double yFactor, @NotNull ResamplingModeEnum resMode, double prefilter)
            throws ImageAccessException;

    void rotate(double angle, @NotNull ResamplingModeEnum resMode) throws ImageAccessException;

    void affine(double a, double b, double c, double d, double tx, double ty, @NotNull ResamplingModeEnum resMode)
            throws ImageAccessException;

    void perspective(@NotNull PerspectiveQuad quad, @NotNull String renderSettings, boolean allowPrescaling)
            throws ImageAccessException;

    void mask(@NotNull Layer mask, boolean invert) throws ImageAccessException;

    void merge(@NotNull Layer layer, @NotNull MergeOrderEnum order, @NotNull BlendModeEnum blendMode, boolean subPixel)
            throws ImageAccessException;

    void extractAlpha() throws ImageAccessException;

    void removeAlpha() throws ImageAccessException;

    void blur(double radius) throws ImageAccessException;

    void addNoise(int amount, @NotNull NoiseDistributionEnum distribution, boolean grayscale)
            throws ImageAccessException;

    void dilate(double radius) throws ImageAccessException;

    void dilateMask(double radius, boolean useSameRadiusAtAllScales) throws ImageAccessException;

    /**
     * Keeps the layer made by embedded code under that code as key.
     */
    void cache(@NotNull byte[] embedCode, @NotNull CacheStorageEnum cacheStorage, boolean cachePyramidLevels,
               @NotNull FXGServer fxgServer) throws ImageAccessException;

    void colorBalance(double red, double green, double blue, boolean preserveLuminosity) throws ImageAccessException;

    void colorize(@NotNull Color color, boolean adjustBrightness, double contrast) throws ImageAccessException;

    void colorize2(@NotNull Color color) throws ImageAccessException;

    void brightnessContrast(double brightness, double contrast) throws ImageAccessException;

    void contrast(double contrast) throws ImageAccessException;

    void blurSharpen(double blurSharpen) throws ImageAccessException;

    void opacity(double opacity) throws ImageAccessException;

    void hls(double hue, double lightness, double saturation) throws ImageAccessException;

    void sharpen(double radius) throws ImageAccessException;

    void unsharpMask(double amount, double radius, double threshold, boolean lightnessOnly,
                     boolean useSameParametersAtAllScales) throws ImageAccessException;

    void invert(@NotNull CompEnum comp) throws ImageAccessException;

    @NotNull
    ColorSpaceEnum getColorSpace();

    @NotNull
    ColorProfileInfo getProfileInfo();

    void colorConvert(@NotNull ColorSpaceEnum colorSpace) throws ImageAccessException;

    void colorConvert(@NotNull String profile, @NotNull ColorConvertOptions options) throws ImageAccessException;

    /**
     * Makes the layer's profile the one written with the output.
     */
    void associateProfile() throws ImageAccessException;

    void setProfile(@NotNull String profile) throws ImageAccessException;

    void setResolution(double dpi) throws ImageAccessException;

    void clip(@NotNull String path, boolean invert, double xScale, double yScale) throws ImageAccessException;

    void clipNamedPath(@NotNull NamedPaths namedPaths, boolean invert) throws ImageAccessException;

    void cropNamedPath(@NotNull NamedPaths namedPaths) throws ImageAccessException;

    void cropToContent() throws ImageAccessException;

    /**
     * Renders the vignette of this layer with the render state at the given pixel size, a zero
     * dimension following the other.
     */
    void irApplyRenderState(@NotNull RenderState renderState, double width, double height,
                            @NotNull Option<String> camera, @NotNull Option<RenderMaskEnum> mask)
            throws ImageAccessException;
}
