/*
 * Represents a layer that has no pixels and holds only a list of hot-spot areas inside a bounding
 * rectangle. The geometric layer operations apply the same change to the rectangle and to every
 * hot spot, so the hot spots stay in the layer's coordinate space: move, crop, scale, rotate,
 * perspective and merge. The color, filter and mask operations do nothing. The image-access
 * methods throw UnsupportedOperationException. New hot spots are placed relative to the
 * rectangle's origin and clipped to it. crop and merge clip the existing hot spots through
 * cropHotSpots and drop any that fall outside.
 */
package com.weldezo.is.sleng.ipp;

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
import com.weldezo.is.sleng.PerspectiveTransform;
import com.weldezo.is.sleng.QuantizeSpec;
import com.weldezo.is.sleng.ResamplingModeEnum;
import com.weldezo.is.sleng.ViewProps;
import com.weldezo.is.sleng.ir.RenderMaskEnum;
import com.weldezo.is.sleng.ir.RenderState;
import com.weldezo.is.util.ConversionUtil;
import com.weldezo.is.util.Location;
import com.weldezo.is.util.Rect;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.callbacks.Option;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HotSpotLayer implements Layer {

    /**
     * Hot spots in layer coordinates. The geometric operations mutate these objects in place, and
     * getHotSpots hands this same list to callers.
     */
    private final List<HotSpot> hotSpots;
    /**
     * Layer bounds, which also serve as the clip region for hot spots. Every geometric operation
     * assigns a new Rect here instead of changing the old one.
     */
    private Rect rect;

    /**
     * Starts with an empty hot-spot list. The copy constructor delegates here and then fills the
     * list.
     */
    private HotSpotLayer(double x, double y, double width, double height) {
        this.hotSpots = new ArrayList<HotSpot>();
        this.rect = Rect.rect(x, y, width, height);
    }

    HotSpotLayer(@NotNull SizeInt size) {
        hotSpots = new ArrayList<HotSpot>();
        rect = Rect.rect(size);
    }

    HotSpotLayer(@NotNull Size size) {
        hotSpots = new ArrayList<HotSpot>();
        rect = Rect.rect(size);
    }

    /**
     * The new list holds copies of the source layer's hot spots, as the geometric operations change
     * them in place.
     */
    HotSpotLayer(HotSpotLayer layer) {
        this(layer.rect.x, layer.rect.y, layer.rect.width, layer.rect.height);
        for (HotSpot hotSpot : layer.hotSpots) {
            hotSpots.add(new HotSpot(hotSpot));
        }
    }

    /** {@inheritDoc} */
    @NotNull
    public Layer duplicate() {
        return new HotSpotLayer(this);
    }

    /** {@inheritDoc} */
    public void dispose() {
        // nop
    }

    /** {@inheritDoc} */
    @Override
    @NotNull
    public Rect getRect() {
        // Builds a new Rect from the field's values, so the caller never receives the field object
        // itself.
        return Rect.rect(rect.x, rect.y, rect.width, rect.height);
    }

    /** {@inheritDoc} */
    @NotNull
    public Rect getImageRect() {
        // Not supported, because no pixel data backs this layer.
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    @NotNull
    public ImageAccess getImageAccess() {
        // Not supported for the same reason as getImageRect.
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @NotNull
    public ImageAccess getImageAccess(@NotNull ViewProps viewProps, int jpegQuality, JpegProgressiveScanEnum progressiveScanType, boolean deinterlacingEnabled, @Nullable DigimarcId restrictDigimarcIdTo, @Nullable DigimarcInfo restrictDigimarcInfoTo, @Nullable QuantizeSpec quantizeSpec, @NotNull Option<RenderState> renderState) {
        // Not supported; none of the view or encoding arguments are read.
        throw new UnsupportedOperationException();
    }

    /**
     * The argument is modified before it is stored: it either receives an area or is translated
     * and clipped. The caller's object therefore changes too.
     */
    public void addHotSpot(@NotNull HotSpot hotspot) {
        if (hotspot.isDefault()) {
            // A default hot spot covers the whole layer rectangle.
            hotspot.setArea(new Area(ConversionUtil.toRectangleDouble(rect)));
        } else {
            // Hot-spot coordinates arrive relative to the layer origin. With the rect at (100,
            // 50), an area at (0, 0) moves to (100, 50) and is then clipped to the rect.
            hotspot.transform(AffineTransform.getTranslateInstance(rect.x, rect.y));
            Area clip = new Area(ConversionUtil.toRectangleDouble(rect));
            Area area = hotspot.getArea();
            // A non-default hot spot must already carry an area, or the intersect below fails.
            assert area != null;
            area.intersect(clip);
        }
        hotSpots.add(hotspot);
    }

    @NotNull
    public List<HotSpot> getHotSpots() {
        // Returns the live list, not a copy, so additions or removals by the caller change this
        // layer.
        return hotSpots;
    }

    /** {@inheritDoc} */
    public void setFillColor(@NotNull Color color) {
        // nop
    }

    /** {@inheritDoc} */
    public void move(double dx, double dy) {
        // Translates the hot spots by the distance from the current origin to (dx, dy). With the
        // rect at (10, 10), move(30, 40) shifts every hot spot by (20, 30).
        transformHotSpots(AffineTransform.getTranslateInstance(dx - rect.x, dy - rect.y));
        rect = rect.move(dx, dy);
    }

    /** {@inheritDoc} */
    public void crop(double x, double y, double width, double height, boolean loose) throws IppAccessException {
        // Width and height must be positive; this is checked only when assertions are enabled.
        assert width > 0;
        assert height > 0;
        // Hot spots are clipped against the new rectangle, given in the same coordinates as rect,
        // before rect is replaced. Hot spots that do not overlap it are removed.
        cropHotSpots(x, y, width, height);
        rect = Rect.rect(x, y, width, height);
    }

    /** {@inheritDoc} */
    public void scale(double hFactor, double vFactor, ResamplingModeEnum resMode, double blurSharpen) throws IppAccessException {
        // Both rect and hot spots are scaled about (0, 0). With hFactor 2, a hot spot at x = 10
        // moves to x = 20 and doubles in width.
        rect = rect.scale(hFactor, vFactor);
        transformHotSpots(AffineTransform.getScaleInstance(hFactor, vFactor));
    }

    /** {@inheritDoc} */
    public void rotate(double angleInDegrees, ResamplingModeEnum resMode) throws IppAccessException {
        // Converts degrees to radians, so 90 becomes π/2.
        double angle = angleInDegrees / 180 * Math.PI;

        // Hot spots rotate about (0, 0). The corner formulas below apply the same rotation to the
        // rectangle.
        transformHotSpots(AffineTransform.getRotateInstance(angle));
        double cosRotAngle = Math.cos(angle);
        // With the sine negated, the formulas below become the standard rotation (x·cos − y·sin,
        // x·sin + y·cos), which matches getRotateInstance.
        double sinRotAngle = -Math.sin(angle);

        // At 90° (cos ≈ 0, sinRotAngle = −1), the rect (0, 0, 10, 20) has corners that map to (0,
        // 0), (0, 10), (−20, 0) and (−20, 10).
        Location p1 = Location.location(rect.x * cosRotAngle + rect.y * sinRotAngle, rect.y * cosRotAngle - rect.x * sinRotAngle);
        Location p2 = Location.location((rect.x + rect.width) * cosRotAngle + rect.y * sinRotAngle, rect.y * cosRotAngle - (rect.x + rect.width) * sinRotAngle);
        Location p3 = Location.location(rect.x * cosRotAngle + (rect.y + rect.height) * sinRotAngle, (rect.y + rect.height) * cosRotAngle - rect.x * sinRotAngle);
        Location p4 = Location.location((rect.x + rect.width) * cosRotAngle + (rect.y + rect.height) * sinRotAngle, (rect.y + rect.height) * cosRotAngle - (rect.x + rect.width) * sinRotAngle);
        // The new rect is built from all four rotated corners, so it covers the rotated layer.
        rect = Rect.rect(new Location[]{p1, p2, p3, p4});
    }

    /** {@inheritDoc} */
    public void perspective(@NotNull PerspectiveQuad perspectiveQuad, @NotNull String resamplingProps, boolean tighten) throws ImageAccessException {
        final List<Location> points = perspectiveQuad.getPoints();
        // The transform maps the current rect onto the quad's points. It is built before rect is
        // replaced.
        PerspectiveTransform tm = PerspectiveTransform.perspectiveTransform(points, rect);
        for (HotSpot hotSpot : hotSpots) {
            hotSpot.transform(tm);
        }
        // The rect is rebuilt from the quad points themselves.
        rect = Rect.rect(points);
    }

    /** {@inheritDoc} */
    public void mask(@NotNull Layer mask, boolean reverse) throws IppAccessException {
        // nop
    }

    /** {@inheritDoc} */
    public void merge(@NotNull Layer with, @NotNull MergeOrderEnum mergeOrder, @NotNull BlendModeEnum blendMode, boolean useSourceLayerPosition) throws IppAccessException {
        // Only another HotSpotLayer is accepted; any other Layer fails the cast. The hot-spot
        // objects are added as they are, not copied.
        hotSpots.addAll(((HotSpotLayer) with).hotSpots);
        // The combined list is clipped to this layer's rect. Hot spots from either layer that lie
        // outside it are removed.
        cropHotSpots(rect.x, rect.y, rect.width, rect.height);
    }

    /** {@inheritDoc} */
    public void extractAlpha() {
        // nop
    }

    /** {@inheritDoc} */
    public void removeAlpha() {
        // nop
    }

    /** {@inheritDoc} */
    public void blur(double radius) throws IppAccessException {
        // nop
    }

    /** {@inheritDoc} */
    public void addNoise(int amount, NoiseDistributionEnum noiseDistribution, boolean monochrome) throws IppAccessException {
        // nop
    }

    /** {@inheritDoc} */
    public void dilate(double radius) throws IppAccessException {
        // nop
    }

    /** {@inheritDoc} */
    public void dilateMask(double radius, boolean gaussian) throws IppAccessException {
        // nop
    }

    /** {@inheritDoc} */
    public void cache(@NotNull byte[] key, @NotNull CacheStorageEnum storage, boolean exportMipMap, @NotNull FXGServer arg) {
        // nop
    }

    /** {@inheritDoc} */
    public void colorBalance(double hue, double chroma, double value, boolean clipped) throws IppAccessException {
        // nop
    }

    /** {@inheritDoc} */
    public void colorize(@NotNull Color color, boolean ignoreLightness, double baseBias) throws IppAccessException {
        // nop
    }

    /** {@inheritDoc} */
    public void colorize2(@NotNull Color color) throws IppAccessException {
        // nop
    }

    /** {@inheritDoc} */
    public void brightnessContrast(double value, double power) throws IppAccessException {
        // nop
    }

    /** {@inheritDoc} */
    public void contrast(double value) throws IppAccessException {
        // nop
    }

    /** {@inheritDoc} */
    public void blurSharpen(double value) throws IppAccessException {
        // nop
    }

    /** {@inheritDoc} */
    public void opacity(double value) throws IppAccessException {
        // nop
    }

    /** {@inheritDoc} */
    public void hls(double h, double l, double s) throws IppAccessException {
        // nop
    }

    /** {@inheritDoc} */
    public void sharpen(double radius) throws IppAccessException {
        // nop
    }

    /** {@inheritDoc} */
    public void unsharpMask(double noiseReduction, double amount, double threshold, boolean rgb, boolean adaptive) throws IppAccessException {
        // nop
    }

    /** {@inheritDoc} */
    public void invert(@NotNull CompEnum component) throws IppAccessException {
        // nop
    }

    @NotNull
    public ColorSpaceEnum getColorSpace() {
        // Always RGB, since colorConvert does nothing here.
        return ColorSpaceEnum.RGB;
    }

    /** {@inheritDoc} */
    @NotNull
    public ColorProfileInfo getProfileInfo() {
        // Creates a new RGB profile object on each call.
        return new ColorProfileInfo(ColorSpaceEnum.RGB);
    }

    /** {@inheritDoc} */
    public void colorConvert(@NotNull ColorSpaceEnum colorSpace) throws ImageAccessException {
        // nop
    }

    /** {@inheritDoc} */
    public void colorConvert(@NotNull String profile, @NotNull ColorConvertOptions options) {
        // nop
    }

    /** {@inheritDoc} */
    public void associateProfile() {
        // nop
    }

    /** {@inheritDoc} */
    public void affine(double scaleX, double shearY, double shearX, double scaleY, double translateX, double translateY, ResamplingModeEnum resMode) throws ImageAccessException {
        // nop
    }

    /** {@inheritDoc} */
    public void setProfile(@NotNull String resourceName) throws ImageAccessException {
        // nop
    }

    /** {@inheritDoc} */
    public void setResolution(double dpi) {
        // NOP
    }

    /** {@inheritDoc} */
    public void clip(@NotNull String xmlPath, boolean centerOfGravity, double hPadding, double vPadding) {
        // nop
    }

    /** {@inheritDoc} */
    public void clipNamedPath(@NotNull NamedPaths namedPaths, boolean centerOfGravity) throws ImageAccessException {
        // nop
    }

    public void cropNamedPath(@NotNull NamedPaths namedPaths) throws ImageAccessException {
        // Always throws, because this layer cannot track the geometry change.
        throw new UnsupportedOperationException("cropping to named path effects geometry in ways unknown to the Platform Server");
    }

    public void cropToContent() throws ImageAccessException {
        // nop
    }

    public void irApplyRenderState(@NotNull RenderState renderState, double pixelWidth, double pixelHeight, @NotNull Option<String> requestedCamera, @NotNull Option<RenderMaskEnum> requestedMaskType) throws ImageAccessException {
        // nop
    }

    @Override
    @NotNull
    public String toString() {
        // Prints the rect as HotSpot[x,y,width,height].
        return "HotSpot[" + rect.x + ',' + rect.y + ',' + rect.width + ',' + rect.height + ']';
    }

    /**
     * Applies tm to every hot spot in place. The caller updates rect separately.
     */
    private void transformHotSpots(AffineTransform tm) {
        for (HotSpot hotSpot : hotSpots) {
            hotSpot.transform(tm);
        }
    }

    private void cropHotSpots(double x, double y, double width, double height) {
        // The same rectangle serves both for the overlap test and as the clip shape.
        Area clip = new Area(new Rectangle2D.Double(x, y, width, height));
        // An explicit iterator is used so that hot spots can be removed while the loop runs.
        for (Iterator<HotSpot> i = hotSpots.iterator(); i.hasNext(); ) {
            HotSpot hotSpot = i.next();
            Area area = hotSpot.getArea();
            assert area != null;
            // A hot spot that overlaps the rectangle is cut down to it. One with no overlap is
            // removed instead of being left with an empty area.
            if (area.intersects(x, y, width, height)) {
                area.intersect(clip);
            } else {
                i.remove();
            }
        }
    }
}
