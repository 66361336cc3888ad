/*
 * Presents an image held by an image server as a layer. It keeps a layer rect in layer
 * coordinates, plus a bufferOffset from that rect's origin to the buffer's origin. Equal-factor
 * scales are only collected in deferredScale, and synch() resamples the buffer once before any
 * step that reads or changes pixels. Rotate, affine, non-uniform scale and cropNamedPath send a
 * request message to the buffer's view through imageAccess.applyOp. Crop and perspective build an
 * op from the buffer's ImageState, run it on imageServer and store the returned state back into
 * imageAccess. Every such path calls synch first, so buffer geometry is read at current scale.
 */
package com.weldezo.is.sleng.ipp;

import com.weldezo.is.ipp.messages.IppMat3x2;
import com.weldezo.is.ipp.messages.IppPixel;
import com.weldezo.is.ipp.messages.OutMessage;
import com.weldezo.is.ipp.messages.ReqImageOpAffine;
import com.weldezo.is.ipp.messages.ReqImageOpCropNamedPath;
import com.weldezo.is.ipp.messages.ReqImageOpRotate;
import com.weldezo.is.ipp.messages.ReqImageOpScaleWithPrefilter;
import com.weldezo.is.sleng.BlendModeEnum;
import com.weldezo.is.sleng.CacheStorageEnum;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorConvertOptions;
import com.weldezo.is.sleng.ColorProfileInfo;
import com.weldezo.is.sleng.ColorSpaceEnum;
import com.weldezo.is.sleng.CompEnum;
import com.weldezo.is.sleng.DigimarcId;
import com.weldezo.is.sleng.DigimarcInfo;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.HotSpot;
import com.weldezo.is.sleng.ImageAccess;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.JpegProgressiveScanEnum;
import com.weldezo.is.sleng.Layer;
import com.weldezo.is.sleng.MergeOrderEnum;
import com.weldezo.is.sleng.NamedPaths;
import com.weldezo.is.sleng.NoiseDistributionEnum;
import com.weldezo.is.sleng.PerspectiveQuad;
import com.weldezo.is.sleng.QuantizeSpec;
import com.weldezo.is.sleng.ResamplingModeEnum;
import com.weldezo.is.sleng.ViewProps;
import com.weldezo.is.sleng.ipp.operations.CropOp;
import com.weldezo.is.sleng.ipp.operations.ImageState;
import com.weldezo.is.sleng.ipp.operations.PerspectiveTransformOp;
import com.weldezo.is.sleng.ipp.operations.SlengOp;
import com.weldezo.is.sleng.ir.RenderMaskEnum;
import com.weldezo.is.sleng.ir.RenderState;
import com.weldezo.is.util.ConversionUtil;
import com.weldezo.is.util.GeometryUtil;
import com.weldezo.is.util.Location;
import com.weldezo.is.util.MathUtil;
import com.weldezo.is.util.Rect;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.callbacks.Option;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.weldezo.is.sleng.ColorSpaceEnum.RGB;
import static com.weldezo.is.sleng.ResamplingModeEnum.BILINEAR;
import static com.weldezo.is.sleng.ipp.LayerUtil.IPP_RESAMPLE_TYPE_MAP;
import static com.weldezo.is.sleng.ipp.Util.toIppPixel;
import static com.weldezo.is.util.GeometryUtil.translate;
import static com.weldezo.is.util.Rect.rect;
import static com.weldezo.is.util.Size.size;
import static java.lang.Math.PI;

public class RectLayerUsingImageServerAccess implements Layer {

    /**
     * Runs CropOp and PerspectiveTransformOp and returns the resulting ImageState; duplicates get
     * the same server.
     */
    @NotNull
    private final IppImageServer imageServer;
    /**
     * Starts as Color.CLEAR. It is converted by toIppPixel as the background for rotate and affine
     * requests, and is passed to CropOp for uncovered areas.
     */
    @NotNull
    Color fillColor = Color.CLEAR;
    /**
     * The pixel buffer: its view id addresses the direct requests, and its state is replaced after
     * server-side ops.
     */
    @NotNull
    private IppImageAccess imageAccess;

    /**
     * Product of equal-factor scales not yet applied to the pixels; rect already includes them.
     * For example, scale(2,2) then scale(1.5,1.5) leaves 3 here until synch resamples once.
     */
    private double deferredScale;
    /**
     * Overwritten by each scale call, so synch resamples the whole pending factor with the most
     * recent prefilter and mode.
     */
    private double resPrefilter;
    @NotNull
    private ResamplingModeEnum resMode;
    /**
     * Position and size of the layer in layer coordinates, already including any deferred scale.
     */
    @NotNull
    private Rect rect;
    // offset of #rect.location() relatively to <b>imageAccess</b> 0:0
    @NotNull
    private Size bufferOffset;

    /**
     * Shared by every instance and handed out directly by getHotSpots.
     */
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    private static final List<HotSpot> HOTSPOTS = new ArrayList<HotSpot>();

    /**
     * The layer covers the whole buffer at 0:0 with zero offset; deferredScale 1 means nothing is
     * pending.
     */
    RectLayerUsingImageServerAccess(@NotNull IppImageServer imageServer, @NotNull IppImageAccess imageAccess) {
        this.imageServer = imageServer;
        this.imageAccess = imageAccess;
        rect = rect(imageAccess.getSize());
        bufferOffset = Size.zeroSize();
        deferredScale = 1;
        resPrefilter = 0;
        resMode = BILINEAR;
    }

    /**
     * The given rect's location becomes bufferOffset and the layer is placed at 0:0 with that
     * rect's size. For example, buffer 100x80 and rect (10,5,50,40) give rect (0,0,50,40) with
     * offset (10,5). The assert requires the buffer size to contain the rect size.
     */
    RectLayerUsingImageServerAccess(@NotNull IppImageServer imageServer, @NotNull IppImageAccess imageAccess, @NotNull Rect rect) {
        assert imageAccess.getSize().contains(rect.size()) : imageAccess.getSize() + ", " + rect;
        this.imageServer = imageServer;
        this.imageAccess = imageAccess;
        this.rect = new Rect(0, 0, rect.width, rect.height);
        bufferOffset = new Size(rect.x, rect.y);
        deferredScale = 1;
        resPrefilter = 0;
        resMode = BILINEAR;
    }

    /**
     * Takes src's geometry and resampling settings as they are; the rect and offset objects are
     * assigned, not rebuilt.
     */
    RectLayerUsingImageServerAccess(@NotNull RectLayerUsingImageServerAccess src, @NotNull IppImageAccess newImageAccess) {
        this.imageServer = src.imageServer;
        this.imageAccess = newImageAccess;
        this.deferredScale = src.deferredScale;
        this.rect = src.rect;
        this.resPrefilter = src.resPrefilter;
        this.resMode = src.resMode;
        this.bufferOffset = src.bufferOffset;
    }

    @NotNull
    public Layer duplicate() throws ImageAccessException {
        // After synch, this layer's deferredScale is 1, so the copy carries no pending factor and
        // its copied buffer is already at current scale.
        synch();
        IppImageAccess newImageAccess = imageAccess.copy();
        return new RectLayerUsingImageServerAccess(this, newImageAccess);
    }

    @NotNull
    public List<HotSpot> getHotSpots() {
        return HOTSPOTS;
    }

    public void move(double x, double y) {
        // Only the layer moves; bufferOffset is relative to rect, so the buffer moves with it.
        rect = rect.move(x, y);
    }

    @NotNull
    @Override
    public Rect getRect() {
        return rect;
    }

    @NotNull
    public Rect getImageRect() {
        // Buffer extent relative to the rect's origin: the location is bufferOffset and the size
        // is the buffer size, with no deferred scale applied.
        final SizeInt size = imageAccess.getSize();
        return new Rect(bufferOffset.width, bufferOffset.height, size.width, size.height);
    }

    @NotNull
    public Rect getPaintedRect() {
        final SizeInt size = imageAccess.getSize();
        // Brings rect back to buffer scale before adding the offset. With deferredScale 1, rect
        // (20,10,100,50), offset (5,0) and buffer 100x50, the result is (25,10,100,50).
        final Rect rect = this.rect.scale(1 / deferredScale);
        return new Rect(rect.x + bufferOffset.width, rect.y + bufferOffset.height, size.width, size.height);
    }

    @NotNull
    @Override
    public ImageAccess getImageAccess() throws ImageAccessException {
        // Callers get pixels with any pending scale already applied.
        synch();
        return imageAccess;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public ImageAccess getImageAccess(@NotNull ViewProps viewProps, int jpegSize, JpegProgressiveScanEnum progressiveScanType,
                                      boolean doColormapped, @Nullable DigimarcId digimarcId, @Nullable DigimarcInfo digimarcInfo,
                                      @Nullable QuantizeSpec quantizeSpec, @NotNull Option<RenderState> renderState) throws ImageAccessException {
        // All view, JPEG, watermark, quantize and render arguments are ignored; the result is the
        // same buffer as the plain overload.
        return getImageAccess();
    }

    public void crop(double x, double y, double width, double height, boolean subPixel) throws ImageAccessException {
        assert width > 0 : width;
        assert height > 0 : height;
        // Widths outside the int range are rejected before ConversionUtil.ceilToInt turns them
        // into ints.
        validateDouble(width, "width");
        validateDouble(height, "height");

        // Needed before computing bufferRect, because the crop coordinates are at layer scale and
        // must match the buffer's scale.
        synch();

        final double bufferWidth;
        final double bufferHeight;

        if (subPixel) {
            bufferWidth = width == 0 ? 1 : width;
            bufferHeight = height == 0 ? 1 : height;
        } else {
            bufferWidth = width == 0 ? 1 : (double) ConversionUtil.ceilToInt(width);
            bufferHeight = height == 0 ? 1 : (double) ConversionUtil.ceilToInt(height);
        }

        // Crop coordinates are in the same space as rect, so they are first made relative to the
        // rect origin and then shifted into buffer space. With rect at (10,10), offset zero and
        // crop(15,12,20.3,8,false), the buffer rect is (5,2,21,8).
        final Rect newRect = rect(x - rect.x, y - rect.y, bufferWidth, bufferHeight);
        Rect bufferRect = newRect.translate(-bufferOffset.width, -bufferOffset.height);
        if (!subPixel) {
            bufferRect = bufferRect.round();
        }
        // rect(imageAccess.getSize()) is the whole buffer at 0:0; a crop that exactly matches it
        // skips the server round trip.
        if (!bufferRect.equals(rect(imageAccess.getSize()))) {
            CropOp op = new CropOp(imageAccess.getState(), bufferRect, fillColor, subPixel);
            imageAccess.setState(imageServer.applyOp(op));
        }

        // After cropping, the buffer origin coincides with the layer origin, so the offset is
        // zero. rect keeps the requested width and height, not the ceiled ones.
        bufferOffset = Size.zeroSize();
        rect = rect(x, y, width, height);
    }

    public void scale(double xFactor, double yFactor, ResamplingModeEnum resMode, double prefilter) throws ImageAccessException {
        resPrefilter = prefilter;
        this.resMode = resMode;
        // Equal factors are only recorded: rect is scaled now so getRect is current, and the
        // pixels wait for synch.
        if (xFactor == yFactor) {
            rect = rect.scale(xFactor, yFactor);
            deferredScale *= xFactor;
        } else {
            // Pending uniform scale is applied first, so scaleImage sees a buffer that matches
            // rect.
            synch();
            // rect must already be scaled when scaleImage runs, because scaleImage divides the
            // factors back out to recover the painted area.
            rect = rect.scale(xFactor, yFactor);
            scaleImage(xFactor, yFactor, prefilter, resMode);
        }
    }

    public void rotate(double angle, ResamplingModeEnum resMode) throws ImageAccessException {
        synch();
        // Both rects are read before the request, because getPaintedRect uses the current buffer
        // size and the buffer size is read again afterwards for the new rect.
        final Rect rect = getRect();
        final Rect paintedRect = getPaintedRect();
        // Angle is in degrees; the resampling mode is mapped by its ordinal through
        // IPP_RESAMPLE_TYPE_MAP.
        final int resampleType = IPP_RESAMPLE_TYPE_MAP[resMode.ordinal()];
        final IppPixel color = toIppPixel(fillColor);
        final OutMessage req = new ReqImageOpRotate(0, imageAccess.getViewId(), color, angle, resampleType, 0);
        imageAccess.applyOp(req);
        // When the buffer exactly fills the layer, the new rect is the origin of the rotated
        // corners combined with the rotated buffer's size.
        if (rect.equals(paintedRect)) {
            // All painted pixels within rect
            final double cos = Math.cos(angle / 180 * PI);
            // With sin negated, x' = x·cos − y·sinθ and y' = y·cos + x·sinθ. For 90° and rect
            // (0,0,10,20), the corners become about (0,0), (0,10), (−20,0) and (−20,10), so the
            // new origin is (−20,0).
            final double sin = -Math.sin(angle / 180 * PI);
            final double x1 = rect.x * cos + rect.y * sin;
            final double y1 = rect.y * cos - rect.x * sin;
            final double x2 = (rect.x + rect.width) * cos + rect.y * sin;
            final double y2 = rect.y * cos - (rect.x + rect.width) * sin;
            final double x3 = rect.x * cos + (rect.y + rect.height) * sin;
            final double y3 = (rect.y + rect.height) * cos - rect.x * sin;
            final double x4 = (rect.x + rect.width) * cos + (rect.y + rect.height) * sin;
            final double y4 = (rect.y + rect.height) * cos - (rect.x + rect.width) * sin;
            final double xMin = MathUtil.min(x1, x2, x3, x4);
            final double yMin = MathUtil.min(y1, y2, y3, y4);
            final SizeInt imageRect = imageAccess.getSize();
            this.rect = rect(xMin, yMin, imageRect.width, imageRect.height);
        } else {
            // Otherwise both rects are rotated by the same transform; the offset is the difference
            // between the ceiled bounding boxes, which keeps the buffer placed relative to the
            // layer.
            final AffineTransform t = AffineTransform.getRotateInstance(angle / 180 * PI);
            final Rect rotatedBufferRect = rect(GeometryUtil.transform(t, paintedRect.vertices())).ceil();
            final Rect rotatedLayerRect = rect(GeometryUtil.transform(t, rect.vertices())).ceil();
            final Size rotatedOffset = size(rotatedBufferRect.x - rotatedLayerRect.x, rotatedBufferRect.y - rotatedLayerRect.y);
            this.rect = rotatedLayerRect;
            this.bufferOffset = rotatedOffset;
        }
    }

    public void affine(double a, double b, double c, double d, double tx, double ty, ResamplingModeEnum resMode) throws ImageAccessException {
        synch();
        // The non-power-of-two interpolation flag is set only for TRILINEAR.
        final boolean interpNonPow2 = resMode == ResamplingModeEnum.TRILINEAR;
        final int resampleType = IPP_RESAMPLE_TYPE_MAP[resMode.ordinal()];
        // The six coefficients go to the request unchanged; only the buffer is transformed by this
        // method.
        final IppMat3x2 mat = new IppMat3x2(a, b, c, d, tx, ty);
        final IppPixel bgColor = toIppPixel(fillColor);
        final OutMessage req = new ReqImageOpAffine(0, imageAccess.getViewId(), bgColor, mat, resampleType, interpNonPow2, 0);
        imageAccess.applyOp(req);
    }

    public void perspective(@NotNull PerspectiveQuad quad, @NotNull String renderSettings, boolean allowPrescaling) throws ImageAccessException {
        synch();
        // Cropping to rect makes the buffer match the layer with zero offset, so the quad's points
        // can be taken as buffer coordinates once shifted.
        crop(rect.x, rect.y, rect.width, rect.height, false);
        final List<Location> points = quad.getPoints();
        // move the quad so it contains (0,0)
        final Location offset = rect(points).location();
        final List<Location> movedPoints = translate(size(-offset.x, -offset.y), points);
        ImageState state = imageAccess.getState();
        SlengOp<ImageState> op = new PerspectiveTransformOp(state, movedPoints, renderSettings, allowPrescaling);
        ImageState imageState = imageServer.applyOp(op);
        imageAccess.setState(imageState);
        // The new layer rect is the quad's bounding box, still at the quad's original position.
        rect = rect(quad.getPoints());
    }

    public void dispose() {
        // Releases only this layer's buffer; a duplicate owns its own copied buffer.
        imageAccess.dispose();
    }

    public void addHotSpot(@NotNull HotSpot hotSpot) {
    }

    public void setFillColor(@NotNull Color color) {
    }

    public void extractAlpha() throws ImageAccessException {

    }

    public void removeAlpha() throws ImageAccessException {

    }

    public void blur(double radius) throws ImageAccessException {

    }

    public void addNoise(int amount, NoiseDistributionEnum distribution, boolean grayscale) throws ImageAccessException {

    }

    public void dilate(double radius) throws ImageAccessException {

    }

    public void dilateMask(double radius, boolean useSameRadiusAtAllScales) throws ImageAccessException {

    }

    public void cache(@NotNull byte[] embedCode, @NotNull CacheStorageEnum cacheStorage, boolean cachePyramidLevels, @NotNull FXGServer fxgServer) {

    }

    public void colorBalance(double red, double green, double blue, boolean preserveLuminosity) throws ImageAccessException {

    }

    public void colorize(@NotNull Color color, boolean adjustBrightness, double contrast) throws ImageAccessException {

    }

    public void colorize2(@NotNull Color color) throws ImageAccessException {

    }

    public void brightnessContrast(double brightness, double contrast) throws ImageAccessException {

    }

    public void contrast(double contrast) {

    }

    public void blurSharpen(double blurSharpen) {

    }

    public void opacity(double amount) throws ImageAccessException {

    }

    public void hls(double hue, double lightness, double saturation) throws ImageAccessException {

    }

    public void sharpen(double radius) throws ImageAccessException {

    }

    public void unsharpMask(double amount, double radius, double threshold, boolean lightnessOnly, boolean useSameParametersAtAllScales) throws ImageAccessException {

    }

    public void invert(@NotNull CompEnum component) throws ImageAccessException {

    }

    @NotNull
    public ColorSpaceEnum getColorSpace() {
        // Reported color space is fixed at RGB, whatever the buffer holds.
        return RGB;
    }

    @NotNull
    public ColorProfileInfo getProfileInfo() {
        return new ColorProfileInfo(RGB);
    }

    public void colorConvert(@NotNull ColorSpaceEnum colorSpace) throws ImageAccessException {

    }

    public void colorConvert(@NotNull String dstProfile, @NotNull ColorConvertOptions colorConvertOptions) throws ImageAccessException {

    }

    public void associateProfile() {

    }

    public void setProfile(@NotNull String profilePath) throws ImageAccessException {

    }

    public void setResolution(double resolution) throws ImageAccessException {

    }

    public void merge(@NotNull Layer layer, @NotNull MergeOrderEnum order, @NotNull BlendModeEnum blend, boolean subPixel) throws ImageAccessException {

    }

    public void mask(@NotNull Layer layer, boolean invert) throws ImageAccessException {

    }

    public void clip(@NotNull String path, boolean invert, double xScale, double yScale) throws ImageAccessException {

    }

    public void clipNamedPath(@NotNull NamedPaths namedPaths, boolean invert) throws ImageAccessException {
    }

    @SuppressWarnings("AccessStaticViaInstance")
    public void cropNamedPath(@NotNull NamedPaths namedPaths) throws ImageAccessException {
        synch();
        // The named paths go to the buffer's view by name only.
        String[] names = namedPaths.toArray();
        OutMessage req = new ReqImageOpCropNamedPath(0, imageAccess.getViewId(), names, 0);
        imageAccess.applyOp(req);
        // The new rect takes its location from bufferOffset and its size from the cropped buffer.
        rect = getImageRect();
    }

    public void cropToContent() throws ImageAccessException {

    }

    @SuppressWarnings("unchecked")
    public void irApplyRenderState(@NotNull RenderState renderState, double width, double height, @NotNull Option<String> camera, @NotNull Option<RenderMaskEnum> mask) throws ImageAccessException {

    }

    private void synch() throws ImageAccessException {
        // Resamples once with the collected factor and the last prefilter and mode, then resets
        // the factor to 1 so the scale is not applied twice.
        if (deferredScale != 1) {
            scaleImage(deferredScale, deferredScale, resPrefilter, resMode);
            deferredScale = 1;
        }
    }

    private void scaleImage(double xFactor, double yFactor, double resPrefilter, ResamplingModeEnum resMode) throws ImageAccessException {
        final SizeInt bufferSize = imageAccess.getSize();
        // Expects rect to be already scaled by these factors; dividing them out gives the rect at
        // the buffer's old scale.
        final Rect unscaledRect = rect.scale(1 / xFactor, 1 / yFactor);
        final Rect paintedRect = new Rect(unscaledRect.x + bufferOffset.width, unscaledRect.y + bufferOffset.height, bufferSize.width, bufferSize.height);
        final boolean interpNonPow2 = resMode == ResamplingModeEnum.TRILINEAR;
        final int resampleType = IPP_RESAMPLE_TYPE_MAP[resMode.ordinal()];
        final OutMessage req = new ReqImageOpScaleWithPrefilter(0, imageAccess.getViewId(), resampleType, xFactor, yFactor, resPrefilter, interpNonPow2, 0);
        imageAccess.applyOp(req);
        // With a zero offset the buffer origin stays on the layer origin, so nothing needs
        // recomputing.
        if ((bufferOffset.width != 0) || (bufferOffset.height != 0)) {
            final AffineTransform t = AffineTransform.getScaleInstance(xFactor, yFactor);
            // Scales the old painted area and takes its ceiled bounding box. With rect at 0:0,
            // offset (4,2) and factor 2, the new offset is (8,4).
            final Rect scaledBufferRect = rect(GeometryUtil.transform(t, paintedRect.vertices())).ceil();
            final Size scaledOffset = size(scaledBufferRect.x - rect.x, scaledBufferRect.y - rect.y);
            this.bufferOffset = scaledOffset;
        }
    }

    @Override
    @NotNull
    public String toString() {
        // Only the buffer and server are shown; the geometry fields are left out.
        return "RectLayer{" +
                "imageAccess=" + imageAccess +
                ", imageServer=" + imageServer +
                '}';
    }

    private static void validateDouble(double value, @NotNull String id) throws ImageAccessException {
        // Bounds are the int range because crop sizes are later converted to ints.
        if ((value > Integer.MAX_VALUE) || (value < Integer.MIN_VALUE)) {
            throw new ImageAccessException(23, id + " is out of range", null);
        }
    }
}
