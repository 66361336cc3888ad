/*
 * Runs the image commands of a sleng program against a stack of layers and a stack of base
 * rectangles, and keeps per-engine output settings for the final encode. Most commands read or
 * replace the layer at offset 0 of layerStack. They convert their coordinates through
 * toGlobalPoint, toGlobalRect, toGlobalDimension or toGlobal against the base at offset 0, then
 * reset coordMode to DEFAULT, so norm, aspectNorm and physical affect only the next command. The
 * rs* and ir* commands build and configure one RenderState, which irApplyRenderState applies once
 * and createImageAccess hands over together with the color-converted top layer. Embedded code runs
 * in a child Engine, and its converted top layer is cached into this one.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.sleng.ir.MapSlotEnum;
import com.weldezo.is.sleng.ir.Material;
import com.weldezo.is.sleng.ir.ObjectSelFailEnum;
import com.weldezo.is.sleng.ir.RenderState;
import com.weldezo.is.sleng.ir.RenderView;
import com.weldezo.is.sleng.ir.Texture;
import com.weldezo.is.sleng.ir.VisibilityEnum;
import com.weldezo.is.util.ConversionUtil;
import com.weldezo.is.util.Dimension2D;
import com.weldezo.is.util.ExtendRect;
import com.weldezo.is.util.GeometryUtil;
import com.weldezo.is.util.Location;
import com.weldezo.is.util.ObjectUtil;
import com.weldezo.is.util.Rect;
import com.weldezo.is.util.Scale;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.weldezo.is.sleng.ColorSpaceEnum.CMYK;
import static com.weldezo.is.sleng.ColorSpaceEnum.RGB;
import static com.weldezo.is.sleng.FitModeEnum.FIT;
import static com.weldezo.is.sleng.JpegProgressiveScanEnum.AUTO;
import static com.weldezo.is.sleng.ResamplingModeEnum.BICUBIC;
import static com.weldezo.is.sleng.ResponseFormatEnum.PNG;
import static com.weldezo.is.sleng.ResponseFormatEnum.PNG8;
import static com.weldezo.is.sleng.ScaleEnum.LIMIT_SIZE;
import static com.weldezo.is.sleng.ScaleEnum.SCALE_DOWN;
import static com.weldezo.is.sleng.ScaleEnum.SCALE_UNCONSTRAINED;
import static com.weldezo.is.util.Rect.emptyRect;
import static com.weldezo.is.util.Rect.rect;
import static com.weldezo.is.util.Size.size;
import static com.weldezo.is.util.callbacks.Option.none;
import static com.weldezo.is.util.callbacks.Option.some;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;

/**
 * An Engine is an object that encapsulates an image surface plus all the raster functions that act on this surface - skews,
 * blurs, warps, etc.
 */
public class Engine implements Sleng {

    /**
     * Reference rectangles that the coordinate conversions measure against; offset 0 is the
     * current base, and the commands below push, replace, copy and drop entries.
     */
    private final BaseStack baseStack = new BaseStack();
    /**
     * Creates the layers that the open* and ir* commands push, and also the render state and the
     * profile info that setColorSpace reads.
     */
    private final LayerFactory layerFactory;
    /**
     * Layers being edited; offset 0 is the one nearly every command reads, and callers name deeper
     * entries with positive offsets that the methods negate.
     */
    private final LayerStack layerStack = new LayerStack();
    /**
     * Shared with engines made by createNewEngine and createEmbedLayer; it supplies contexts for
     * openFxg and is passed to Layer.cache in embed.
     */
    private final @NotNull FXGServer fxgServer;

    /**
     * Set by rsCreateRenderState, configured by the rs* commands, and reset to none by
     * createImageAccess when it hands the state over; dispose releases it only while it is still
     * held here.
     */
    private @NotNull Option<RenderState> renderState = none();
    /**
     * True once irApplyRenderState has run; the rs* asserts require false, so configuration must
     * finish before apply, and only a new rsCreateRenderState clears it.
     */
    private boolean renderStateApplied = false;

    /**
     * Passed to openURL layers and to every child engine.
     */
    private final CacheEnum cacheSetting;

    /**
     * Which conversion the next command applies to its coordinates, one of the constants below;
     * nearly every command resets it to DEFAULT after using it.
     */
    private int coordMode = DEFAULT;

    /**
     * Holds the working and output color spaces, default profiles and convert options; merge and
     * rsCreateTexture convert to its working profile, getColorConvertedLayer to its output space.
     */
    private final ColorProcessor colorProcessor = new ColorProcessor();

    /**
     * Set together with resPrefilter by setResamplingSpec; every layer scale receives both, while
     * affine and rotate receive only the mode.
     */
    private @NotNull ResamplingModeEnum resamplingMode = BICUBIC;
    private double resPrefilter;

    /**
     * Bottom entry of baseStack, inserted once by the constructor.
     */
    private final Rect globalRect = emptyRect();

    /**
     * Coordinate modes. NORMALIZED multiplies by the base width and height, ASPECTNORMALIZED by
     * width / (width / height), which is the base height, on both axes. GLOBAL skips adding the
     * base origin, and PHYSICAL converts like DEFAULT, changing only rsMoveDecal.
     */
    private static final int DEFAULT = 0;
    private static final int NORMALIZED = 1;
    private static final int GLOBAL = 2;
    private static final int ASPECTNORMALIZED = 3;
    private static final int PHYSICAL = 4;

    /**
     * Output settings read by createImageAccess and getSize; both dereference viewProps, so
     * setViewProps must run before either.
     */
    private @Nullable ViewProps viewProps = null;
    private @Nullable DigimarcId digimarcId = null;
    private @Nullable DigimarcInfo digimarcInfo = null;
    private @Nullable QuantizeSpec quantizeSpec = null;

    /**
     * JPEG encoder settings, forwarded unchanged to Layer.getImageAccess.
     */
    private int jpegSize;
    private JpegProgressiveScanEnum scanType = AUTO;

    /**
     * Forwarded to getImageAccess; set only by setColormapped.
     */
    private boolean doColormapped;

    public Engine(final @NotNull LayerFactory theLayerFactory, final @NotNull FXGServer theFxgServer, final CacheEnum theCacheSetting) {
        layerFactory = theLayerFactory;
        fxgServer = theFxgServer;
        cacheSetting = theCacheSetting;
        // Must come before any command runs, because toGlobalPoint and the other conversions call
        // baseStack.get(0) without checking for an empty stack.
        baseStack.insert(globalRect);
        resPrefilter = 0.0;
    }

    /**
     * Returns a fresh engine sharing only the factory, server and cache setting; its stacks,
     * coordinate mode, color processor and output settings start from their defaults.
     */
    public Engine createNewEngine() {
        return new Engine(layerFactory, fxgServer, cacheSetting);
    }

    /**
     * Releases the remaining layers and, if createImageAccess has not taken it, the render state.
     */
    @Override
    public void dispose() {
        layerStack.dispose();
        if (renderState.isDefined()) {
            renderState.get().dispose();
        }
    }

    /**
     * The caller's offset is negated before it reaches layerStack, the same convention cloneLayer,
     * createBase and peekLayer use.
     */
    @Override
    public void setLayer(final int offset) {
        layerStack.setLayer(-offset);
    }

    /**
     * Pushes a duplicate of the layer at the caller's offset; unlike dup, it leaves coordMode
     * unchanged.
     */
    @Override
    public void cloneLayer(final int offset) throws ImageAccessException {
        layerStack.insert(layerStack.get(-offset).duplicate());
    }

    @Override
    public void dup() throws ImageAccessException {
        layerStack.insert(layerStack.get(0).duplicate());
        coordMode = DEFAULT;
    }

    @Override
    public void swap() {
        layerStack.swap();
        coordMode = DEFAULT;
    }

    @Override
    public void drop() throws ImageAccessException {
        // The removed layer is disposed at once rather than returned.
        layerStack.remove().dispose();
        coordMode = DEFAULT;
    }

    @Override
    public void openBase() {
        // Pushes the current top layer's rect as the new base, so later normalized coordinates are
        // measured against that layer.
        Rect rect = layerStack.get(0).getRect();
        baseStack.insert(rect);
        coordMode = DEFAULT;
    }

    @Override
    public void norm() {
        coordMode = NORMALIZED;
    }

    @Override
    public void aspectNorm() {
        coordMode = ASPECTNORMALIZED;
    }

    @Override
    public void physical() {
        coordMode = PHYSICAL;
    }

    @Override
    public void dropBase() {
        baseStack.remove();
        coordMode = DEFAULT;
    }

    /**
     * Replaces the top base with a copy of another entry; the offset is resolved after the top has
     * been removed.
     */
    @Override
    public void loadBase(final int offset) {
        baseStack.remove();
        Rect rect = baseStack.get(-offset);
        baseStack.insert(rect);
        coordMode = DEFAULT;
    }

    /**
     * Copies the top base into the slot at -offset - 1, one deeper than loadBase's -offset,
     * because here the top entry is still on the stack.
     */
    @Override
    public void storeBase(final int offset) {
        Rect rect = baseStack.get(0);
        baseStack.set(-offset - 1, rect);
    }

    /**
     * Keeps the removed top base's size but takes the origin from the entry at the given offset
     * (read after the removal), then pushes the combined rect.
     */
    @Override
    public void alignBase(final int offset) {
        Rect rect0 = baseStack.remove();
        Rect rect = baseStack.get(-offset);
        baseStack.insert(rect(rect.location(), rect0.size()));
    }

    /**
     * Replaces the top base with the rect of the layer at the caller's offset instead of pushing a
     * new entry.
     */
    @Override
    public void createBase(final int offset) {
        Rect rect = layerStack.get(-offset).getRect();
        baseStack.remove();
        baseStack.insert(rect);
        coordMode = DEFAULT;
    }

    /**
     * Duplicates the top base, so a later popBase returns to it.
     */
    @Override
    public void pushBase() {
        baseStack.insert(baseStack.get(0));
    }

    @Override
    public void popBase() {
        baseStack.remove();
    }

    /**
     * Each open* command places the new layer at the base origin converted in the current mode,
     * then pushes it, so it becomes the target of the following commands.
     */
    @Override
    public void openImage(String filename) throws ImageAccessException {
        Layer layer = layerFactory.createImageLayer(filename, false);

        Point2D.Double pos = toGlobalPoint(0.0, 0.0);
        layer.move(pos.x, pos.y);

        layerStack.insert(layer);
        coordMode = DEFAULT;
    }

    /**
     * Same placement as openImage; density and dpiThreshold go only to the factory.
     */
    @Override
    public void openImage(String filename, int density, int dpiThreshold) throws ImageAccessException {
        final Point2D.Double pos = toGlobalPoint(0.0, 0.0);
        Layer layer = layerFactory.createImageLayer(density, dpiThreshold, filename);
        layer.move(pos.x, pos.y);
        layerStack.insert(layer);
        coordMode = DEFAULT;
    }

    /**
     * Runs the embedded sleng code in a child engine, caches the data on the resulting layer,
     * places the layer at the base origin and pushes it.
     */
    @Override
    public void embed(final byte[] data, final CacheStorageEnum storType, final boolean useAlpha) throws ImageAccessException {
        Point2D.Double pos = toGlobalPoint(0.0, 0.0);

        Layer layer = createEmbedLayer(data);
        layer.cache(data, storType, useAlpha, fxgServer);
        layer.move(pos.x, pos.y);
        layerStack.insert(layer);
        // With zero margins, extend still rounds the new layer's width and height up to whole
        // numbers before its crop, and it throws if either rounded size is not positive.
        extend(0.0, 0.0, 0.0, 0.0);
        coordMode = DEFAULT;
    }

    /**
     * Caching behaviour comes from cacheSetting; overwrite is passed through to the factory.
     */
    @Override
    public void openURL(final URL url, final boolean overwrite) throws ImageAccessException {
        final Point2D.Double pos = toGlobalPoint(0.0, 0.0);
        Layer layer = layerFactory.createImageLayer(url, cacheSetting, overwrite);
        layer.move(pos.x, pos.y);
        layerStack.insert(layer);
        coordMode = DEFAULT;

    }

    @Override
    public void openSolid(final double width, final double height, final ColorSpec layerColor) throws ImageAccessException {
        // A zero width or height falls back to the top layer's extent through toGlobalRect; for
        // example, openSolid(0, 50, c) over a 300-wide top layer makes a 300-wide solid starting
        // at that layer's x.
        final Rectangle2D.Double rect = toGlobalRect(0.0, 0.0, width, height);
        // The color is resolved against the output color space before the layer is created.
        final Layer layer = layerFactory.createSolidColorLayer(rect.width, rect.height, colorProcessor.resolveOutputColor(layerColor));
        layer.move(rect.x, rect.y);
        layerStack.insert(layer);
        coordMode = DEFAULT;
    }

    /**
     * Takes a caller-built layer as it is, with no positioning.
     */
    @Override
    public void insertLayer(final Layer layer) {
        layerStack.insert(layer);
        coordMode = DEFAULT;
    }

    @Override
    public void openText(final Size sizeSpec,
                         final ColorSpec layerColor,
                         final ColorSpec bgColor,
                         final Text textArgsSet,
                         final TextAttrSpec attrs,
                         final PathAttrSpec pathAttrs,
                         final ColorProfileSet inputProfiles,
                         final double xPpi,
                         final double yPpi) throws ImageAccessException {

        // location is the converted base origin; the layer is centered on it below when a width
        // was given.
        final Point2D.Double location = toGlobalPoint(0.0, 0.0);
        // toGlobalDimension replaces a zero side with the top layer's size; the next two lines put
        // the zero back so that the factory receives the request for automatic sizing. For
        // example, a 0 x 0 spec reaches the factory as 0 x 0 rather than as the top layer's size.
        Dimension2D.Double size = toGlobalDimension(sizeSpec.width, sizeSpec.height);
        size.width = sizeSpec.width == 0.0 ? 0.0 : size.width;
        size.height = sizeSpec.height == 0.0 ? 0.0 : size.height;

        // Zero width with a positive height is rejected with code 10; zero for both, or any given
        // width, continues.
        if (size.width == 0.0 && size.height > 0) {
            throw new ImageAccessException(10,
                                           "auto-sizing text width is not supported when height is greater than 0",
                                           null);
        }

        final Layer layer = layerFactory.createTextLayer(size(size),
                                                         colorProcessor.resolveOutputColor(layerColor),
                                                         colorProcessor.resolveOutputColor(bgColor),
                                                         textArgsSet,
                                                         attrs,
                                                         pathAttrs,
                                                         colorProcessor,
                                                         inputProfiles,
                                                         xPpi,
                                                         yPpi);
        // Centers the text layer on location; for example, a 200 x 40 layer with location (500,
        // 300) moves to (400, 280). When the width was 0, the layer keeps the position the factory
        // gave it.
        if (sizeSpec.width != 0.0) {
            Rect rect = layer.getRect();
            layer.move(location.x - rect.width / 2.0, location.y - rect.height / 2.0);
        }
        layerStack.insert(layer);
        coordMode = DEFAULT;
    }

    /**
     * Create a FXG layer from a FXG file and optional parameters.
     */
    @Override
    public void openFxg(@NotNull String id, @NotNull String fxgName, @NotNull byte[] fxgBytes) throws ImageAccessException {
        // Looks up the context by id and name, builds the layer in the resolved working color
        // space, then places it like the other open commands.
        final FXGContext ctx = fxgServer.getContext(id, fxgName);
        final Layer layer = layerFactory.createFxgLayer(ctx, id, fxgName, colorProcessor.getResolvedWorkingColorSpace());
        final Point2D.Double pos = toGlobalPoint(0.0, 0.0);
        layer.move(pos.x, pos.y);
        layerStack.insert(layer);
        coordMode = DEFAULT;
    }

    /**
     * Create a SVG layer with an optional size, underlying SVG file, and optional parameters.
     */
    @Override
    public void openSvg(double width,
                        double height,
                        final String svgId,
                        final byte[] data,
                        final double xPpi,
                        final double yPpi) throws ImageAccessException {
        // A zero width or height takes the top layer's extent through toGlobalRect, and the layer
        // moves to the converted rect's origin.
        final Rectangle2D.Double rect = toGlobalRect(0.0, 0.0, width, height);
        Layer layer = layerFactory.createSvgLayer(rect.width, rect.height, svgId, data, xPpi, yPpi);
        layer.move(rect.x, rect.y);
        layerStack.insert(layer);
        coordMode = DEFAULT;
    }

    /**
     * Picks the profile registered for the top layer's color space; a null or empty entry, or a
     * layer that already has profile info, leaves the layer untouched.
     */
    @Override
    public void setDefaultInputProfiles(final @NotNull ColorProfileSet profiles) throws ImageAccessException {
        Layer layerObject = layerStack.get(0);
        ColorSpaceEnum cm = layerObject.getColorSpace();

        String newProfile = profiles.get(cm);
        if (newProfile != null && newProfile.length() != 0) {
            // An existing profile takes precedence over the defaults.
            if (layerObject.getProfileInfo().isDefined()) {
                return;
            }
            layerObject.setProfile(newProfile);
        }
    }

    @Override
    public void setInputProfile(final String filename) throws ImageAccessException {
        Layer layerObject = layerStack.get(0);
        layerObject.setProfile(filename);
    }

    @Override
    public void setResolution(final double dpi) throws ImageAccessException {
        layerStack.get(0).setResolution(dpi);
    }

    /**
     * The points string and resolutions go to the layer unconverted, and coordMode is neither
     * consulted nor reset, as in the two named-path methods below.
     */
    @Override
    public void clip(final @NotNull String points, final boolean invert, final double xPpi, final double yPpi) throws ImageAccessException {
        layerStack.get(0).clip(points, invert, xPpi, yPpi);
    }

    @Override
    public void clipNamedPath(final @NotNull NamedPaths namedPaths, final boolean invert) throws ImageAccessException {
        layerStack.get(0).clipNamedPath(namedPaths, invert);
    }

    @Override
    public void cropNamedPath(final @NotNull NamedPaths namedPaths) throws ImageAccessException {
        layerStack.get(0).cropNamedPath(namedPaths);
    }

    @Override
    public void extractAlpha() throws ImageAccessException {
        layerStack.get(0).extractAlpha();
        coordMode = DEFAULT;
    }

    @Override
    public void removeAlpha() throws ImageAccessException {
        layerStack.get(0).removeAlpha();
        coordMode = DEFAULT;
    }

    /**
     * Coordinates go through toGlobalRect, so a zero width or height keeps the layer's full extent
     * and position on that axis; for example, crop(10, 20, 0, 50) in DEFAULT mode keeps the full
     * width from the layer's own x and 50 rows from base y + 20.
     */
    @Override
    public void crop(final double x, final double y, final double w, final double h, final boolean spp) throws ImageAccessException {
        final Rectangle2D.Double rect = toGlobalRect(x, y, w, h);

        Layer layerObject = layerStack.get(0);
        layerObject.crop(rect.x, rect.y, rect.width, rect.height, spp);
        coordMode = DEFAULT;
    }

    /**
     * Unlike crop, this leaves coordMode as it was.
     */
    @Override
    public void cropToContent() throws ImageAccessException {
        Layer layerObject = layerStack.get(0);
        layerObject.cropToContent();
    }

    /**
     * Crops the top layer to the union of its own rect and the rect of the layer at offset -1; the
     * second layer stays on the stack, and coordMode is not reset.
     */
    @Override
    public void cropUnion(final boolean spp) throws ImageAccessException {
        Layer layer0 = layerStack.get(0);
        Layer layer1 = layerStack.get(-1);

        Rect r0 = layer0.getRect();
        Rect r1 = layer1.getRect();

        Rect rect = r0.union(r1);

        layer0.crop(rect.x,
                    rect.y,
                    rect.width,
                    rect.height,
                    spp);
    }

    /**
     * Takes the factors from computeScaleFactors and applies them by scaleMode.
     * SCALE_UNCONSTRAINED always scales, and any mode scales when both factors shrink. SCALE_DOWN
     * clamps each factor to 1, and LIMIT_SIZE otherwise leaves the layer as it is. For example,
     * factors 2 and 0.5 under SCALE_DOWN become 1 and 0.5.
     */
    @Override
    public void scale(final double w, final double h, final FitModeEnum fitMode, final ScaleEnum scaleMode) throws ImageAccessException {

        Scale scales = computeScaleFactors(w, h, fitMode);

        final double xscale = scales.getXScale();
        final double yscale = scales.getYScale();
        Layer layer = layerStack.get(0);
        if (scaleMode == SCALE_UNCONSTRAINED || (xscale < 1.0 && yscale < 1.0)) {

            layer.scale(xscale, yscale, resamplingMode, resPrefilter);
        }
        else if (scaleMode == SCALE_DOWN) {
            double xscale1 = xscale > 1.0 ? 1.0 : xscale;
            double yscale1 = yscale > 1.0 ? 1.0 : yscale;

            layer.scale(xscale1, yscale1, resamplingMode, resPrefilter);
        }
        else {
            assert scaleMode == LIMIT_SIZE;
        }

        coordMode = DEFAULT;
    }

    /**
     * Rescales the image into the specified width/height defined by the RAR parameter,
     * then crops it to that size.
     */
    @Override
    public void scaleWithRAR(double w, double h, double rar, final ScaleEnum scaleMode) throws ImageAccessException {
        // The missing side is derived from rar, and the target width becomes w * originalRAR /
        // rar. For example, a 300 x 200 layer (originalRAR 1.5) with w = 0, h = 100 and rar = 2
        // gives w = 200, targetWidth = 150 and targetHeight = 100.
        final Layer layer = layerStack.get(0);
        final Rect rect = layer.getRect();
        final double originalRAR = rect.width / rect.height;
        double targetWidth, targetHeight;
        if (w == 0.0) {
            w = h * rar;
            targetWidth = w * originalRAR / rar;
            targetHeight = h;
        }
        else if (h == 0.0) {
            h = w / rar;
            targetWidth = w * originalRAR / rar;
            targetHeight = h;
        }
        else {
            // With both sides given, h * originalRAR / rar * (w / h) reduces to w * originalRAR /
            // rar, the same target width as the one-sided branches.
            double calculatedAspectRatio = w / h;
            targetWidth = h * originalRAR / rar * calculatedAspectRatio;
            targetHeight = h;
        }

        // Converted in the current coordMode; a zero target side becomes the layer's own size,
        // which gives a factor of 1 on that axis.
        Dimension2D.Double sz = toGlobalDimension(targetWidth, targetHeight);
        assert rect.width != 0.0 && rect.height != 0.0;
        final double xscale = sz.width / rect.width;
        final double yscale = sz.height / rect.height;

        // Only SCALE_UNCONSTRAINED resizes here; the other modes go straight to the crop.
        if (scaleMode == SCALE_UNCONSTRAINED) {
            layer.scale(xscale, yscale, resamplingMode, resPrefilter);
        }
        else if (scaleMode != SCALE_DOWN) {
            assert scaleMode == LIMIT_SIZE;
        }
        // Crops to w x h from the base origin while coordMode still holds the caller's mode; crop
        // is what resets it.
        crop(0.0, 0.0, w, h, false);
        coordMode = DEFAULT;
    }

    @Override
    public void extend(final double l, final double t, final double r, final double b) throws ImageAccessException {
        Layer layerObject = layerStack.get(0);
        Rect rect = layerObject.getRect();
        //make dimensions integer before the extend math
        rect = Rect.rect(rect.location(), rect.size().ceil());

        // Margins are converted as sizes, so they are scaled but not offset by the base origin.
        // The grown width and height must stay positive: a 100-wide layer with l = -60 and r = -40
        // gives 0 and fails with code 10.
        Size leftTop = toGlobal(Size.size(l, t));
        Size rightBottom = toGlobal(Size.size(r, b));
        if (rect.width + leftTop.width + rightBottom.width <= 0.0) {
            throw new ImageAccessException(10,
                                           "extend command results in negative image width",
                                           null);
        }
        if (rect.height + rightBottom.height + leftTop.height <= 0.0) {
            throw new ImageAccessException(10,
                                           "extend command results in negative image height",
                                           null);
        }

        // The rect from Rect.extend is rejected if it is empty, with its width and height attached
        // as exception properties.
        final Rect rect1 = rect.extend(leftTop, rightBottom);

        if (rect1.isEmpty()) {
            final ImageAccessException e = new ImageAccessException(10, "extend", null);
            e.setProperty("width", String.valueOf(rect1.width));
            e.setProperty("height", String.valueOf(rect1.height));
            throw e;
        }

        // The layer is cropped to the extended rect, so the margins reach the layer through the
        // same Layer.crop call that crop uses.
        layerObject.crop(rect1.x,
                         rect1.y,
                         rect1.width,
                         rect1.height,
                         false);
        coordMode = DEFAULT;
    }

    /**
     * Applies the factors directly, with no coordinate conversion and no fit mode.
     */
    @Override
    public void scale(final double xscale, final double yscale) throws ImageAccessException {
        Layer layer = layerStack.get(0);
        layer.scale(xscale, yscale, resamplingMode, resPrefilter);
        coordMode = DEFAULT;
    }

    /**
     * Only the translation is converted to global coordinates, base origin included; the linear
     * part a, b, c, d is passed as given.
     */
    @Override
    public void affine(final double a, final double b, final double c, final double d, final double tx, final double ty) throws ImageAccessException {
        Point2D.Double pos = toGlobalPoint(tx, ty);
        Layer layer = layerStack.get(0);
        layer.affine(a, b, c, d, pos.x, pos.y, resamplingMode);
        coordMode = DEFAULT;
    }

    @Override
    @SuppressWarnings("JavadocReference")
    public void perspective(final @NotNull PerspectiveQuad quad,
                            final @NotNull String renderSettings,
                            final boolean growToFit,
                            final boolean centerAlign) throws ImageAccessException {
        //convert perspective commands points in terms of source image
        List<Location> points = toGlobal(quad.getPoints());

        // With centerAlign, the transform is built from the converted points and the layer rect,
        // and every point is shifted by the opposite of where (0, 0) lands, so the origin maps
        // back to (0, 0). For example, if (0, 0) maps to (12, -5), all points move by (-12, 5).
        Layer layerObject = layerStack.get(0);
        if (centerAlign) {
            final Rect rect = layerObject.getRect();
            final PerspectiveTransform transform = PerspectiveTransform.perspectiveTransform(points, rect);
            //Mapping from transformed 0,0 anchor to the actual location 
            final Location t = transform.transformLocation(0.0, 0.0);
            //Straighten out the anchor point by offsetting all points  
            points = GeometryUtil.translate(size(-t.x, -t.y), points);
        }
        PerspectiveQuad transformedQuadInSrc = new PerspectiveQuad(points);
        layerObject.perspective(transformedQuadInSrc, renderSettings, growToFit);
        coordMode = DEFAULT;
    }

    @Override
    public void blur(double r) throws ImageAccessException {
        // The radius goes through scaleRadius, so a normalized radius is relative to the base
        // size; dilate, dilateMask, sharpen and both unsharp masks do the same.
        r = scaleRadius(r);
        Layer layer = layerStack.get(0);
        layer.blur(r);

        coordMode = DEFAULT;
    }

    @Override
    public void addNoise(final int noise, final NoiseDistributionEnum noiseDist, final boolean isMono) throws ImageAccessException {
        layerStack.get(0).addNoise(noise, noiseDist, isMono);
        coordMode = DEFAULT;
    }

    @Override
    public void dilate(double r) throws ImageAccessException {
        r = scaleRadius(r);
        Layer layer = layerStack.get(0);
        layer.dilate(r);
        coordMode = DEFAULT;
    }

    @Override
    public void dilateMask(double r, final boolean origRadius) throws ImageAccessException {
        r = scaleRadius(r);
        Layer layer = layerStack.get(0);
        layer.dilateMask(r, origRadius);
        coordMode = DEFAULT;
    }

    @Override
    public void colorBalance(final double red, final double green, final double blue) throws ImageAccessException {
        layerStack.get(0).colorBalance(red, green, blue, true);
        coordMode = DEFAULT;
    }

    @Override
    public void colorize(final Color color, final boolean brightness, final double alpha) throws ImageAccessException {
        layerStack.get(0).colorize(color, brightness, alpha);
        coordMode = DEFAULT;
    }

    @Override
    public void colorize2(final Color color) throws ImageAccessException {
        layerStack.get(0).colorize2(color);
        coordMode = DEFAULT;
    }

    @Override
    public void brightnessContrast(final double brightness, final double contrast) throws ImageAccessException {
        layerStack.get(0).brightnessContrast(brightness, contrast);
        coordMode = DEFAULT;
    }

    @Override
    public void contrast(final double i) throws ImageAccessException {
        layerStack.get(0).contrast(i);
        coordMode = DEFAULT;
    }

    @Override
    public void blurSharpen(final double blurSharpen) throws ImageAccessException {
        layerStack.get(0).blurSharpen(blurSharpen);
        coordMode = DEFAULT;
    }

    @Override
    public void hls(final double hue, final double levels, final double saturation) throws ImageAccessException {
        layerStack.get(0).hls(hue, levels, saturation);
        coordMode = DEFAULT;
    }

    @Override
    public void sharpen(double r) throws ImageAccessException {
        r = scaleRadius(r);
        layerStack.get(0).sharpen(r);
        coordMode = DEFAULT;
    }

    /**
     * Same as unsharpMaskSameRadius with useSameParametersAtAllScales set to false.
     */
    @Override
    public void unsharpMask(final double amount, double r, final double threshold, final boolean softMask) throws ImageAccessException {
        r = scaleRadius(r);
        layerStack.get(0).unsharpMask(amount, r, threshold, softMask, false);
        coordMode = DEFAULT;
    }

    @Override
    public void unsharpMaskSameRadius(final double amount, double r, final double threshold, final boolean softMask,
                                      boolean useSameParametersAtAllScales) throws ImageAccessException {
        r = scaleRadius(r);
        layerStack.get(0).unsharpMask(amount, r, threshold, softMask, useSameParametersAtAllScales);
        coordMode = DEFAULT;
    }

    @Override
    public void rotate(final double theta) throws ImageAccessException {
        Layer layer = layerStack.get(0);
        Rect rect = layer.getRect();
        // The layer is moved to its position minus the converted base origin before rotating, and
        // afterwards to the rotated rect's position plus that origin; scale(double) below follows
        // the same pattern around its scale.
        Point2D.Double pos = toGlobalPoint(0.0, 0.0);
        layer.move(rect.x - pos.x, rect.y - pos.y);
        layer.rotate(theta, resamplingMode);

        rect = layer.getRect();
        layer.move(rect.x + pos.x, rect.y + pos.y);
        coordMode = DEFAULT;
    }

    @Override
    public void scale(final double f) throws ImageAccessException {
        Layer layer = layerStack.get(0);
        Rect rect = layer.getRect();
        Point2D.Double pos = toGlobalPoint(0.0, 0.0);
        layer.move(rect.x - pos.x, rect.y - pos.y);
        layer.scale(f, f, resamplingMode, resPrefilter);

        rect = layer.getRect();
        layer.move(rect.x + pos.x, rect.y + pos.y);
        coordMode = DEFAULT;
    }

    /**
     * The offset is converted as a point, so in DEFAULT mode the layer receives the base origin
     * plus (xof, yof).
     */
    @Override
    public void move(final double xof, final double yof) {
        Point2D.Double pos = toGlobalPoint(xof, yof);
        Layer layer = layerStack.get(0);
        layer.move(pos.x, pos.y);
        coordMode = DEFAULT;
    }

    @Override
    public void merge(@NotNull MergeOrderEnum order, final @NotNull BlendModeEnum blendMode, final boolean dispose) throws ImageAccessException {
        // op is the layer removed from offset 0 and base is the layer beneath it; op is disposed
        // in finally whether or not the merge succeeds, and whatever the dispose flag says.
        Layer op = layerStack.remove();
        try {
            Layer base = layerStack.get(0);
            String workingProfile = colorProcessor.getResolvedWorkingColorSpace().getProfile();
            // When a working profile exists and the two layers' profiles differ, both are
            // converted to it before blending; with no working profile they merge as they are.
            if (workingProfile != null && !op.getProfileInfo().matches(base.getProfileInfo())) {
                op.colorConvert(workingProfile, colorProcessor.getConvertOptions());
                base.colorConvert(workingProfile, colorProcessor.getConvertOptions());
            }
            base.merge(op, order, blendMode, dispose);
            coordMode = DEFAULT;
        }
        finally {
            op.dispose();
        }
    }

    @Override
    public void invert(final CompEnum comp) throws ImageAccessException {
        layerStack.get(0).invert(comp);
        coordMode = DEFAULT;
    }

    /**
     * Removes the top layer as the mask, applies it to the layer beneath, and disposes the mask in
     * finally whatever the outcome.
     */
    @Override
    public void mask(final boolean invertMask) throws ImageAccessException {
        Layer mslayer = layerStack.remove();
        try {
            Layer layerObject = layerStack.get(0);
            layerObject.mask(mslayer, invertMask);
            coordMode = DEFAULT;
        }
        finally {
            mslayer.dispose();
        }
    }

    @Override
    public void opacity(final double opacity) throws ImageAccessException {
        layerStack.get(0).opacity(opacity);
        coordMode = DEFAULT;
    }

    ///iRender model

    @Override
    public void fillColor(final Color color) {
        layerStack.get(0).setFillColor(color);
        coordMode = DEFAULT;
    }

    /**
     * Besides pushing the vignette like the other open commands do, this makes the vignette's
     * color space and profile path the working color space for later merges and textures.
     */
    @Override
    public void irOpenVignette(final @NotNull String vignette) throws ImageAccessException {
        Layer coordinateLayer = layerFactory.createIrVignetteLayer(vignette);

        Point2D.Double pos = toGlobalPoint(0.0, 0.0);
        coordinateLayer.move(pos.x, pos.y);
        // push it on top of layer stack
        layerStack.insert(coordinateLayer); // layer stack non-empty

        ColorProfileInfo coordProfileInfo = coordinateLayer.getProfileInfo();
        colorProcessor.setWorkingColorSpace(new ColorSpace(coordProfileInfo.getColorSpace(), coordProfileInfo.getFilePath()));
        coordMode = DEFAULT;
    }

    // If we don't have a vigRGB then we need to rectify that here
    @Override
    public void irSetDefaultVignetteProfile(final @NotNull String vignetteICCProfile) throws ImageAccessException {
        Layer layer = layerStack.get(0); // layer stack non-empty
        // Only a vignette without its own profile gets the default, and in that case a plain RGB
        // output space is also bound to that profile.
        if (!layer.getProfileInfo().isDefined()) {
            layer.setProfile(vignetteICCProfile);
            if (colorProcessor.getResolvedOutputColorSpace().isPlainRGB()) {
                colorProcessor.setOutputColorSpace(new ColorSpace(RGB, vignetteICCProfile));
            }
        }

        // Independently of the branch above, a working space that has no profile becomes RGB with
        // the default profile.
        ColorSpace workingColorSpace = colorProcessor.getWorkingColorSpace().orNull();
        assert workingColorSpace != null : "Expect irOpenVignette to set the working color space";
        if (workingColorSpace.getProfile() == null) {
            colorProcessor.setWorkingColorSpace(new ColorSpace(RGB, vignetteICCProfile));
        }

        coordMode = DEFAULT;
    }

    @Override
    public void irOpenImage(final @NotNull String uriString) throws ImageAccessException {
        Point2D.Double pos = toGlobalPoint(0.0, 0.0);
        Layer layer = layerFactory.createImageLayer(uriString, false);
        layer.move(pos.x, pos.y);
        // push it on top of layer stack
        layerStack.insert(layer); // layer stack non-empty
        coordMode = DEFAULT;
    }

    @Override
    public void irApplyRenderState(final @NotNull RenderView renderView) throws ImageAccessException {
        assert  renderState.isDefined() && !renderStateApplied;

        Layer vignetteLayer = layerStack.get(0); // get the vignette - layer stack non-empty
        // width and height start as the vignette width and 0; a zero height later makes
        // computeScaleFactors scale uniformly by the width ratio, so with neither scale nor size
        // the factor is 1.
        Size size = vignetteLayer.getRect().size();

        double width = size.width;
        double height = 0;
        // pick the min
        if (renderView.scale.isDefined()) {
            double oneX = renderView.scale.get();
            width = size.width * oneX;
        }
        else if (renderView.size.isDefined()) {
            Size targetSize = renderView.size.get();
            // With both target sides, the smaller ratio decides which side is kept. For example, a
            // 1000 x 500 vignette and a 400 x 400 target give 0.4 and 0.8, so width becomes 400
            // and height 0.
            if (targetSize.width > 0 && targetSize.height > 0) {  // have both so pick by min scale
                double xScale = targetSize.width / size.width;    // both non-zero
                double yScale = targetSize.height / size.height;  // both non-zero
                width = xScale < yScale ? targetSize.width : 0;   // pick xScale
                height = xScale < yScale ? 0 : targetSize.height; // pick yScale
            }
            else if (targetSize.width > 0) {                           // have width only
                width = targetSize.width;                              // just use width
            }
            else if (targetSize.height > 0) {                          // have height only
                // Height only: a zero width makes computeScaleFactors use the height ratio. A
                // target with no positive side keeps the vignette width.
                width = 0;
                height = targetSize.height;                            // just use height
            }
        }

        // The render state is applied for the chosen target, then the layer is scaled to it with
        // FIT and SCALE_UNCONSTRAINED, which can also enlarge it. renderStateApplied then blocks
        // any further rs* edits.
        vignetteLayer.irApplyRenderState(renderState.get(), width, height, renderView.camera, renderView.mask);
        scale(width, height, FIT, SCALE_UNCONSTRAINED);
        renderStateApplied = true;
        coordMode = DEFAULT;
    }

    /**
     * Builds the render state from the top layer, which the rs* methods treat as the vignette; the
     * isEmpty assert runs only when assertions are enabled.
     */
    @Override
    public void rsCreateRenderState() throws ImageAccessException {
         assert renderState.isEmpty() : "RenderState already created";
        Layer vignetteLayer = layerStack.get(0); // layer stack non-empty
        renderState = some(layerFactory.createRenderState(vignetteLayer));
        renderStateApplied = false;
        coordMode = DEFAULT;
    }

    @Override
    public void rsSelectDefaultObject() throws ImageAccessException {
        // Every rs* configuration method asserts a created but not yet applied render state; like
        // all Java asserts, these checks run only with assertions enabled.
        assert renderState.isDefined() && !renderStateApplied;
        renderState.get().selectDefaultObject();
        coordMode = DEFAULT;
    }

    @Override
    public void rsSelectObject(final @NotNull String obj, final @NotNull ObjectSelFailEnum fail) throws ImageAccessException {
        assert renderState.isDefined() && !renderStateApplied;
        renderState.get().selectObject(obj, fail);
        coordMode = DEFAULT;
    }

    /**
     * x and y are passed as integers without coordinate conversion, together with the top layer.
     */
    @Override
    public void rsSelectObjectXY(final int x, final int y, final int zDepth, final @NotNull ObjectSelFailEnum fail) throws ImageAccessException {
        assert renderState.isDefined() && !renderStateApplied;
        Layer vignetteLayer = layerStack.get(0); // layer stack non-empty
        renderState.get().selectObjectXY(vignetteLayer, x, y, zDepth, fail);
        coordMode = DEFAULT;
    }

    @Override
    public void rsCreateMaterial(final @NotNull String name) throws ImageAccessException {
        assert renderState.isDefined() && !renderStateApplied;
        renderState.get().createMaterial(name);
        coordMode = DEFAULT;
    }

    @Override
    public void rsLoadTemplateDefault(final @NotNull Material material) throws ImageAccessException {
        assert renderState.isDefined() && !renderStateApplied;
        Layer vignetteLayer = layerStack.get(0); // layer stack non-empty
        renderState.get().loadTemplateDefault(vignetteLayer, material);
        coordMode = DEFAULT;
    }

    /**
     * The named vignette is opened as a temporary layer only for this lookup and is disposed in
     * finally, never pushed; the three load methods below do the same.
     */
    @Override
    public void rsLoadTemplateName(final @NotNull String vignette, final @NotNull String name) throws ImageAccessException {
        assert renderState.isDefined() && !renderStateApplied;
        Layer vignetteLayer = layerFactory.createIrVignetteLayer(vignette);

        try {
            renderState.get().loadTemplateName(vignetteLayer, name);
        }
        finally {
            vignetteLayer.dispose();
        }
        coordMode = DEFAULT;
    }

    @Override
    public void rsLoadTemplateId(final @NotNull String vignette, final int id) throws ImageAccessException {
        assert renderState.isDefined() && !renderStateApplied;
        Layer vignetteLayer = layerFactory.createIrVignetteLayer(vignette);

        try {
            renderState.get().loadTemplateId(vignetteLayer, id);
        }
        finally {
            vignetteLayer.dispose();
        }
        coordMode = DEFAULT;
    }

    @Override
    public void rsLoadMaterialName(final @NotNull String vignette, final @NotNull String name) throws ImageAccessException {
        assert renderState.isDefined() && !renderStateApplied;
        Layer vignetteLayer = layerFactory.createIrVignetteLayer(vignette);

        try {
            renderState.get().loadMaterialName(vignetteLayer, name);
        }
        finally {
            vignetteLayer.dispose();
        }
        coordMode = DEFAULT;
    }

    @Override
    public void rsLoadMaterialId(final @NotNull String vignette, final int id) throws ImageAccessException {
        assert renderState.isDefined() && !renderStateApplied;
        Layer vignetteLayer = layerFactory.createIrVignetteLayer(vignette);

        try {
            renderState.get().loadMaterialId(vignetteLayer, id);
        }
        finally {
            vignetteLayer.dispose();
        }
        coordMode = DEFAULT;
    }

    @Override
    public void rsSetMaterialProps(final @NotNull Material props) throws ImageAccessException {
        assert renderState.isDefined() && !renderStateApplied;
        renderState.get().setMaterialProps(props);
        coordMode = DEFAULT;
    }

    @Override
    public void rsMoveDecal(final double x, final double y) throws ImageAccessException {
        assert renderState.isDefined() && !renderStateApplied;
        Layer vignetteLayer = layerStack.get(0); // layer stack non-empty
        // This flag is the only place where coordMode PHYSICAL changes behaviour; x and y
        // otherwise pass through unconverted.
        renderState.get().moveDecal(vignetteLayer, x, y, coordMode == PHYSICAL);
        coordMode = DEFAULT;
    }

    @Override
    public void rsApplyMap(final @NotNull MapSlotEnum slot, final @NotNull MapSlotEnum remap, final @NotNull Color color, final @NotNull Color bgc) throws ImageAccessException {
        assert renderState.isDefined() && !renderStateApplied;
        renderState.get().applyMap(slot, remap, color, bgc);
        coordMode = DEFAULT;
    }

    @Override
    public void rsCreateTexture(final @NotNull String name) throws ImageAccessException {
        assert renderState.isDefined() && !renderStateApplied;
        // The top layer becomes the texture. It is removed, converted to the working profile if
        // its profile differs from the vignette now on top, handed to the render state, and
        // disposed in finally.
        Layer layer = layerStack.remove();
        try {
            Layer vignetteLayer = layerStack.get(0);
            ColorProfileInfo vignetteProfileInfo = vignetteLayer.getProfileInfo();
            String workingProfile = colorProcessor.getResolvedWorkingColorSpace().getProfile();
            if (workingProfile != null && !layer.getProfileInfo().matches(vignetteProfileInfo)) {
                layer.colorConvert(workingProfile, colorProcessor.getConvertOptions());
            }
            renderState.get().createTexture(name, layer);
        }
        finally {
            layer.dispose();
        }
        coordMode = DEFAULT;
    }

    @Override
    public void rsSetTextureAnchor(final double x, final double y) throws ImageAccessException {
        assert renderState.isDefined() && !renderStateApplied;
        Size s = renderState.get().getActiveTextureSize().get();
        double sx = x;
        double sy = y;
        // NORMALIZED anchors are relative to the active texture's center: x = (x + 0.5) * width,
        // so -0.5 gives 0 and 0.5 the full width, and 0 on a 200-wide texture gives 100. Other
        // modes pass pixels through.
        if (coordMode == NORMALIZED) {
            sx = (x + 0.5) * s.width;
            sy = (y + 0.5) * s.height;
        }
        renderState.get().setTextureAnchor(sx, sy);
        coordMode = DEFAULT;
    }

    /**
     * Passes the resolution with zero width and height; rsSetTextureModelSize makes the same call
     * with zero dpi.
     */
    @Override
    public void rsSetTextureResolution(final double dpi) throws ImageAccessException {
        assert dpi > 0.0;
        assert renderState.isDefined() && !renderStateApplied;
        renderState.get().setTextureModelSize(0.0, 0.0, dpi);
        coordMode = DEFAULT;
    }

    @Override
    public void rsSetTextureModelSize(double w, double h) throws ImageAccessException {
        assert w > 0 || h > 0;
        assert renderState.isDefined() && !renderStateApplied;
        Size s = renderState.get().getActiveTextureSize().get();
        // A non-positive side is derived from the active texture's aspect; a 300 x 200 texture
        // with w = 0 and h = 10 gives w = 15.
        if (w <= 0.0) {
            w = s.width * h / s.height;
        }
        else if (h <= 0.0) {
            h = s.height * w / s.width;
        }

        renderState.get().setTextureModelSize(w, h, 0.0);
        coordMode = DEFAULT;
    }

    @Override
    public void rsSetTextureProps(final @NotNull Texture props) throws ImageAccessException {
        assert renderState.isDefined() && !renderStateApplied;
        renderState.get().setTextureProps(props);
        coordMode = DEFAULT;
    }

    @Override
    public void rsApplyTexture(final @NotNull MapSlotEnum slot) throws ImageAccessException {
        assert renderState.isDefined() && !renderStateApplied;
        renderState.get().applyTexture(slot);
        coordMode = DEFAULT;
    }

    @Override
    public void rsApplyMaterial(final int instanceId) throws ImageAccessException {
        assert renderState.isDefined() && !renderStateApplied;
        renderState.get().applyMaterial(instanceId);
        coordMode = DEFAULT;
    }

    @Override
    public void rsShowAllObjects() throws ImageAccessException {
        assert renderState.isDefined() && !renderStateApplied;
        renderState.get().showAllObjects();
        coordMode = DEFAULT;
    }

    @Override
    public void rsChangeObjectVisibility(final @NotNull VisibilityEnum visibility) throws ImageAccessException {
        assert renderState.isDefined() && !renderStateApplied;
        renderState.get().changeObjectVisibility(visibility);
        coordMode = DEFAULT;
    }

    /**
     * Seeded from an earlier render state; unlike the no-argument form, it leaves coordMode
     * unchanged.
     */
    @SuppressWarnings({"JavaDoc"})
    public void rsCreateRenderState(final @NotNull RenderState previousRenderState) throws ImageAccessException {
        assert renderState.isEmpty() : "RenderState already created";
        Layer vignetteLayer = layerStack.get(0); // layer stack non-empty
        renderState = some(layerFactory.createRenderState(vignetteLayer, previousRenderState));
        renderStateApplied = false;
    }

    /**
     * Reads the selection from the held render state, so it must be called before
     * createImageAccess releases that state.
     */
    @SuppressWarnings({"JavaDoc"})
    public @NotNull Option<String> getLastSelectedObject() {
        assert renderState.isDefined() : "RenderState not created";
        return renderState.get().getSelectedObject();
    }

    ///end iRender model

    @Override
    public void debug() {
        // Does nothing beyond resetting the coordinate mode, like comment below.
        coordMode = DEFAULT;
    }

    @Override
    public void addHotSpot(final HotSpot h) {
        // Adds the hot spot to the top layer without converting it or resetting coordMode.
        Layer layerObject = layerStack.get(0);
        layerObject.addHotSpot(h);
    }

    @Override
    public void comment(String comment) {
        coordMode = DEFAULT;
    }

    @Override
    public void setViewProps(final @NotNull ViewProps vp) {
        viewProps = vp;
        coordMode = DEFAULT;
    }

    @Override
    public void setJpegSize(final int size) {
        jpegSize = size;
    }

    @Override
    public void setJpegProgressiveScanType(JpegProgressiveScanEnum value) {
        scanType = value;
    }

    @Override
    public void setColormapped(final boolean value) {
        doColormapped = value;
    }

    @Override
    public void setDigimarcProps(final DigimarcId watermarkId, final DigimarcInfo otherArgs) {
        // Stores both watermark arguments for getImageAccess; each call replaces the previous
        // pair.
        digimarcId = watermarkId;
        digimarcInfo = otherArgs;
        coordMode = DEFAULT;
    }

    @Override
    public void setQuantizeColorProps(final QuantizeColorPaletteTypeEnum type,
                                      final QuantizeColorDitherEnum quantizeColorDither,
                                      final int colorCount,
                                      final QuantizeColorSet quantizeColorSet) {
        // Builds a quantization spec from the four arguments; each call replaces the previous
        // spec.
        quantizeSpec = new QuantizeSpec.Builder()
            .setPaletteType(type)
            .setDither(quantizeColorDither)
            .setColorCount(colorCount)
            .setQuantizationTable(quantizeColorSet)
            .getProduct();
        coordMode = DEFAULT;
    }

    @Override
    public void setDefaultOutputProfiles(final @NotNull ColorProfileSet profiles) {
        colorProcessor.setDefaultOutputProfiles(profiles);
    }

    @Override
    public void setColorSpace(final @NotNull ColorSpace colorSpace) throws ImageAccessException {
        String colorSpaceProfile = colorSpace.getProfile();
        ColorSpaceEnum colorModel = colorSpace.getColorModel();
        // A given profile decides the color model through the factory's profile info, overriding
        // whatever model colorSpace carried; without a profile, the space is used as given and
        // must name a model.
        if (colorSpaceProfile != null) {
            // Interpolate color model from the profile
            ColorProfileInfo profileInfo = layerFactory.getProfileInfo(colorSpaceProfile);
            colorProcessor.setOutputColorSpace(new ColorSpace(profileInfo.getColorSpace(), colorSpaceProfile));
        }
        else {
            assert colorModel != null : "Color model required when no color profile is provided";
            colorProcessor.setOutputColorSpace(colorSpace);
        }
    }

    @Override
    public void setColorConvertOptions(final @NotNull ColorConvertOptions options) {
        colorProcessor.setConvertOptions(options);
    }

    @Override
    public void setResamplingSpec(final ResamplingModeEnum resamplingMode, final double xp) {
        // The prefilter value reaches every later layer scale.
        this.resamplingMode = resamplingMode;
        this.resPrefilter = xp;
    }

    @Override
    public void peekLayer(final int offset) {
        // Removes the layer at the caller's offset and inserts it again, so it becomes the layer
        // at offset 0 that the following commands act on.
        Layer layer = layerStack.remove(-offset);
        layerStack.insert(layer);
    }

    @NotNull
    public ImageAccess createImageAccess() throws ImageAccessException {
        // The top layer leaves the stack here, already converted to the output color space, so
        // this method must dispose it on every failure path.
        Layer layerObject = getColorConvertedLayer();
        try {
            // PNG and PNG8 do not carry CMYK data, so that combination fails with code 21 after
            // the conversion.
            if ((viewProps.format == PNG || viewProps.format == PNG8) && layerObject.getColorSpace() == CMYK ) {
                throw new ImageAccessException(21, "CMYK colorspace not supported with PNG format", null);
            }

            layerObject.associateProfile();
            // The render state goes to the image access and is cleared here, so dispose() on this
            // engine no longer releases it.
            Option<RenderState> temp = renderState;
            renderState = none();
            return layerObject.getImageAccess(viewProps,
                                              jpegSize,
                                              scanType,
                                              doColormapped,
                                              digimarcId,
                                              digimarcInfo,
                                              quantizeSpec,
                                              temp);
          }
        catch (ImageAccessException e) {
            // ImageAccessException, Error and RuntimeException are each caught, so every exception
            // the try block can raise disposes the removed layer before it propagates.
            layerObject.dispose();
            throw e;
        }
        catch (Error e) {
            layerObject.dispose();
            throw e;
        }
        catch (RuntimeException e) {
            layerObject.dispose();
            throw e;
        }
    }

    @NotNull
    public List<HotSpot> getHotSpots() {
        Layer layerObject = layerStack.get(0);
        return layerObject.getHotSpots();
    }

    @NotNull
    public SizeInt getSize() throws ImageAccessException {
        Layer layerObject = layerStack.get(0);
        // Measures by building an image access for the top layer in place: the layer stays on the
        // stack, no output color conversion is done, and the render state is passed without being
        // cleared.
        ImageAccess ia = layerObject.getImageAccess(ObjectUtil.notNull(viewProps),
                                                    jpegSize,
                                                    scanType,
                                                    doColormapped,
                                                    digimarcId,
                                                    digimarcInfo,
                                                    quantizeSpec,
                                                    renderState);
        return ia.getSize();
    }

    @Override
    @NotNull
    public String toString() {
        return layerStack.toString();
    }

    /**
     * Package-level accessors that expose the two stacks and their current indexes.
     */
    Iterator <Layer> getLayers() {
        return layerStack.iterator();
    }

    Iterator <Rect> getBases() {
        return baseStack.iterator();
    }

    int getLayerIndex() {
        return layerStack.getIndex();
    }

    int getBaseIndex() {
        return baseStack.getIndex();
    }

    Rectangle2D.Double getBase(final int offset) {
        // offset is an absolute index; subtracting the current index turns it into the relative
        // offset that baseStack.get expects, so index 3 with offset 1 reads get(-2).
        Rect rect = baseStack.get(offset - baseStack.getIndex());
        return ConversionUtil.toRectangleDouble(rect);
    }
    
    Rectangle2D.Double toGlobalRect(double x, double y, double width, double height) {
        Rect r = baseStack.get(0);
        // NORMALIZED scales by the base width and height; for example, a 400 x 200 base at (50,
        // 10) turns (0.5, 0.5, 0.25, 0.25) into (250, 110, 100, 50) once the origin is added
        // below.
        if (coordMode == NORMALIZED) {
            x *= r.width;
            y *= r.height;

            width *= r.width;
            height *= r.height;
        }
        else if (coordMode == ASPECTNORMALIZED) {
            double ar = r.width / r.height;
            x *= r.width / ar;
            y *= r.height;
            width *= r.width / ar;
            height *= r.height;
        }
        // Every mode except GLOBAL adds the base origin.
        if (coordMode != GLOBAL) {
            x += r.x;
            y += r.y;
        }
        // A zero width or height stands for the top layer's extent on that axis, and the position
        // on that axis then comes from the layer rather than from the converted x or y. With an
        // empty layer stack, the zero is kept.
        if (width * height == 0.0 && !layerStack.isEmpty()) {
            Rect layerRect = layerStack.get(0).getRect();
            if (width == 0.0) {
                width = layerRect.width;
                x = layerRect.x;
            }
            if (height == 0.0) {
                height = layerRect.height;
                y = layerRect.y;
            }
        }

        return new Rectangle2D.Double(x, y, width, height);
    }

    /**
     * Margins are distances, so they are scaled as in toGlobalRect but never offset by the base
     * origin, and zero stays zero.
     */
    ExtendRect toGlobalExtend(double left, double up, double right, double down) {
        if (coordMode == NORMALIZED) {
            Rect baseRect = baseStack.get(0);
            left *= baseRect.width;
            right *= baseRect.width;
            up *= baseRect.height;
            down *= baseRect.height;
        }
        else if (coordMode == ASPECTNORMALIZED) {
            Rect baseRect = baseStack.get(0);
            double ar = baseRect.width / baseRect.height;
            left *= baseRect.width / ar;
            right *= baseRect.width / ar;
            up *= baseRect.height;
            down *= baseRect.height;
        }

        return new ExtendRect(left,
                              up,
                              right,
                              down);
    }

    /**
     * Sizes are scaled only, with no origin offset and no zero substitution, unlike
     * toGlobalDimension.
     */
    private Size toGlobal(final @NotNull Size size) {
        if (coordMode == NORMALIZED) {
            final Rect baseRect = baseStack.get(0);
            return size(size.width * baseRect.width,
                        size.height * baseRect.height);
        }
        else if (coordMode == ASPECTNORMALIZED) {
            final Rect baseRect = baseStack.get(0);
            double ar = baseRect.width / baseRect.height;
            return size(size.width * baseRect.width / ar,
                        size.height * baseRect.height);
        }
        else {
            return size;
        }
    }

    /**
     * Converts both corners as locations, so the result carries the base offset and its size is
     * scaled between the two corners.
     */
    @NotNull
    private Rect toGlobal(final @NotNull Rect rect) {
        final Location location = rect.location();
        //Scale from the perspective of asset dimensions
        final Location upperLeft = toGlobal(location);
        final Location lowerRight = toGlobal(location.add(rect.size()));
        return rect(upperLeft, lowerRight);
    }

    /**
     * Converts each location in the collection's iteration order.
     */
    @NotNull
    public List<Location> toGlobal(final @NotNull Collection<Location> locations) {
        List<Location> result = CollectionUtil.list(locations.size());
        for (Location location : locations) {
            result.add(toGlobal(location));
        }
        return result;
    }

    /**
     * Same arithmetic as toGlobalPoint, returning a Location.
     */
    @NotNull
    private Location toGlobal(final @NotNull Location location) {
        double x = location.x;
        double y = location.y;
        Rect r = baseStack.get(0);
        if (coordMode == NORMALIZED) {
            x *= r.width;
            y *= r.height;
        }
        else if (coordMode == ASPECTNORMALIZED) {
            double ar = r.width / r.height;
            x *= r.width / ar;
            y *= r.height;
        }
        if (coordMode != GLOBAL) {
            x += r.x;
            y += r.y;
        }

        return Location.location(x, y);
    }

    /**
     * The open commands call this with (0, 0), which yields the base origin in every mode except
     * GLOBAL, where it yields (0, 0).
     */
    Point2D.Double toGlobalPoint(double x, double y) {
        Rect r = baseStack.get(0);
        if (coordMode == NORMALIZED) {
            x *= r.width;
            y *= r.height;
        }
        else if (coordMode == ASPECTNORMALIZED) {
            double ar = r.width / r.height;
            x *= r.width / ar;
            y *= r.height;
        }
        if (coordMode != GLOBAL) {
            x += r.x;
            y += r.y;
        }
        return new Point2D.Double(x, y);
    }

    /**
     * Scales like toGlobal(Size), then replaces a zero side with the top layer's size, without any
     * origin offset; in DEFAULT mode, (0, 80) over a 640 x 480 layer gives 640 x 80.
     */
    Dimension2D.Double toGlobalDimension(double width, double height) {
        if (coordMode == NORMALIZED) {
            Rect r = baseStack.get(0);
            width *= r.width;
            height *= r.height;
        }
        else if (coordMode == ASPECTNORMALIZED) {
            Rect r = baseStack.get(0);
            double ar = r.width / r.height;
            width *= r.width / ar;
            height *= r.height;
        }
        if (width * height == 0.0 && !layerStack.isEmpty()) {
            Rect layerRect = layerStack.get(0).getRect();
            width = width == 0.0 ? layerRect.width : width;
            height = height == 0.0 ? layerRect.height : height;
        }

        return new Dimension2D.Double(width, height);
    }
    
    
    /**
     * Scales only, without the zero substitution that toGlobalDimension performs.
     */
    @Deprecated
    Dimension2D.Double toGlobalResize(double w, double h) {
        Size size = toGlobal(size(w, h));
        return new Dimension2D.Double(size.width, size.height);
    }
    
    /**
     * NORMALIZED radii scale by the square root of the base area, so a 400 x 100 base with radius
     * 0.01 gives 0.01 x 200 = 2. ASPECTNORMALIZED uses sqrt(height x height), which is the base
     * height. Other modes return the radius unchanged.
     */
    double scaleRadius(double radius) {
        if (coordMode == NORMALIZED) {
            Rect baseRect = baseStack.get(0);
            return radius * sqrt(baseRect.width * baseRect.height);
        }   
        else if (coordMode == ASPECTNORMALIZED) {
            Rect baseRect = baseStack.get(0);
            double ar = baseRect.width / baseRect.height;
            return radius * sqrt(baseRect.width / ar * baseRect.height);
        }    
        else {
            return radius;
        }    
    }

    /**
     * Computes, without applying it, the top layer rect grown by the converted margins; a layer at
     * (0, 0) sized 100 x 50 with margins of 10 on each side gives (-10, -10, 120, 70). A
     * non-positive width or height throws code 10 with both values attached.
     */
    Rect scaleExtend(double l, double t, double r, double b) throws ImageAccessException {
        ExtendRect globalExtendRect = toGlobalExtend(l, t, r, b);
        l = globalExtendRect.getLeft();
        t = globalExtendRect.getUp();
        r = globalExtendRect.getRight();
        b = globalExtendRect.getDown();

        Layer layerObject = layerStack.get(0);
        Rect rect = layerObject.getRect();
        double x = rect.x - l;
        double y = rect.y - t;
        double w = rect.width + r + l;
        double h = rect.height + b + t;
        if (w <= 0.0 || h <= 0.0) {
            final ImageAccessException e = new ImageAccessException(10, "extend", null);
            e.setProperty("width", String.valueOf(w));
            e.setProperty("height", String.valueOf(h));
            throw e;
        }
        return new Rect(x, y, w, h);
    }

    /** Remove the top layer and convert it to the resolved output color model or profile.  The layer is disposed if the profile conversion fails. */
    private Layer getColorConvertedLayer() throws ImageAccessException {
        // top layer gets removed and converted for output
        Layer layerObject = layerStack.remove();
        // A profile takes precedence over the color model; the model alone triggers a conversion
        // only when it differs from the layer's current color space.
        final ColorSpace outputColorSpace = colorProcessor.getResolvedOutputColorSpace();
        if (outputColorSpace.getProfile() != null) {
            try {
                // The layer is already off the stack here, so each failure path disposes it before
                // rethrowing.
                layerObject.colorConvert(outputColorSpace.getProfile(), colorProcessor.getConvertOptions());
            }
            catch (ImageAccessException e) {
                layerObject.dispose();
                throw e;
            }
            catch (Error e) {
                layerObject.dispose();
                throw e;
            }
            catch (RuntimeException e) {
                layerObject.dispose();
                throw e;
            }
        }
        else if (layerObject.getColorSpace() != outputColorSpace.getColorModel()) {
            try {
                layerObject.colorConvert(outputColorSpace.getColorModel());
            }
            catch (ImageAccessException e) {
                layerObject.dispose();
                throw e;
            }
            catch (Error e) {
                layerObject.dispose();
                throw e;
            }
            catch (RuntimeException e) {
                layerObject.dispose();
                throw e;
            }
        }
        return layerObject;
    }

    /** Create an imported code cache layer.  Caller is responsible for disposing the returned Layer. */
    private Layer createEmbedLayer(final byte[] data) throws ImageAccessException {
        // The child engine is configured so that its output is this engine's working space:
        // default output profiles from the working profiles, output color space from the resolved
        // working space, and the same convert options.
        Engine embedEngine = new Engine(layerFactory, fxgServer, cacheSetting);
        SlengCodeInterpreter interpreter = new SlengCodeInterpreter(embedEngine);
        try {
            embedEngine.setDefaultOutputProfiles(colorProcessor.getWorkingProfiles());
            embedEngine.setColorSpace(colorProcessor.getResolvedWorkingColorSpace());
            embedEngine.setColorConvertOptions(colorProcessor.getConvertOptions());
            // Runs the embedded program, then takes the child's top layer converted to that
            // working space; getColorConvertedLayer has already removed the layer from the child's
            // stack when the finally disposes the child.
            interpreter.run(new ByteArrayInputStream(data));

            return embedEngine.getColorConvertedLayer();
        }
        catch (IOException e) {
            // The data is read from an in-memory stream; an IOException from the interpreter is
            // rethrown unchecked as an AssertionError.
            throw new AssertionError(e);
        }
        finally {
            embedEngine.dispose();
        }
    }

    Scale computeScaleFactors(double w, double h, final FitModeEnum fitMode) {
        final Size size = toGlobal(size(w, h));
        Layer layer = layerStack.get(0);
        Rect lr = layer.getRect();
        assert lr.width != 0.0 && lr.height != 0.0;
        // Per-axis ratios of target size to layer size; a 400 x 200 layer with a 100 x 100 target
        // gives 0.25 and 0.5.
        Size r = Engine.ratio(size, lr.size());
        // A zero requested side means scaling uniformly by the other side's ratio; the check uses
        // the raw argument, which toGlobal keeps at zero anyway.
        if (w == 0.0) {
            return new Scale(r.height, r.height);
        }
        if (h == 0.0) {
            return new Scale(r.width, r.width);
        }
        // FIT and CONSTRAIN take the smaller ratio (0.25 in the example) and CROP and WRAP the
        // larger (0.5). STRETCH keeps both ratios, HFIT and VFIT use one ratio for both axes, and
        // HSTRETCH and VSTRETCH scale one axis and leave the other at 1.
        switch (fitMode) {
            case FIT: {
                double x = min(r.width, r.height);
                return new Scale(x, x);
            }
            case CROP: {
                double x = max(r.width, r.height);
                return new Scale(x, x);
            }
            case STRETCH:
                return new Scale(r.width, r.height);
            case HFIT:
                return new Scale(r.width, r.width);
            case VFIT:
                return new Scale(r.height, r.height);
            case HSTRETCH:
                return new Scale(r.width, 1.0);
            case VSTRETCH:
                return new Scale(1.0, r.height);
            case CONSTRAIN: {
                double x = min(r.width, r.height);
                return new Scale(x, x);
            }
            case WRAP: {
                double x = max(r.width, r.height);
                return new Scale(x, x);
            }
        }
        // Reached only for a fit mode constant not listed in the switch.
        throw new AssertionError("unrecognized fit mode");
    }

    @NotNull
    private static Size ratio(final @NotNull Size s1, final @NotNull Size s2) {
        return size(ratio(s1.width, s2.width),
                    ratio(s1.height, s2.height));
    }

    /**
     * Amount taken off the numerator when a plain division rounds up.
     */
    private static final double FP_TOLERANCE = 1.0e-10;

    /**
     * Returns d1 / d2, recomputed as (d1 - FP_TOLERANCE) / d2 whenever r * d2 comes out above d1,
     * to keep upward rounding from producing a scaled size larger than the target.
     */
    private static double ratio(final double d1, final double d2) {
        //work around potential floating point rounding issues
        double r = d1 / d2;
        if (r * d2 > d1) {
            r = (d1 - FP_TOLERANCE) / d2;
        }
        return r;
    }

    /**
     * Width and height of the layer at offset 0, for package callers.
     */
    double getTopLayerWidth() {
        return layerStack.get(0).getRect().width;
    }

    double getTopLayerHeight() {
        return layerStack.get(0).getRect().height;
    }

}
