/*
 * RectLayer models only a layer's geometry: it keeps an integer rectangle inside a RectImageAccess
 * and applies moves, crops, scales, rotations and warps to it, while the pixel and colour
 * operations do nothing. Moves and uniform scales are deferred in scale, xOfs and yOfs, and
 * getRect reports the stored rectangle scaled and then shifted by them. synch folds that pending
 * state into the image access and resets it. Every method that returns or changes the image access
 * directly calls synch first, so it always works on the current geometry.
 */
package com.weldezo.is.sleng.ipp;

import com.weldezo.is.ipp.messages.IppRect;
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
import com.weldezo.is.util.RectInt;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.callbacks.Option;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A degenerate implementation of Layer based on a {@link RectImageAccess} image access.
 */
public class RectLayer implements Layer {
  /**
   * One static list is returned by getHotSpots for every instance; addHotSpot ignores its
   * argument, so nothing here ever adds to it.
   */
  private static final List<HotSpot> HOTSPOTS = new ArrayList<>();

  private final RectImageAccess imageAccess;
  /**
   * Pending uniform scale not yet pushed into imageAccess; 1.0 means none is pending.
   */
  private double scale;
  /**
   * Pending translation, added after scaling in getRect and rounded to whole pixels by synch.
   */
  private double xOfs;
  private double yOfs;

  RectLayer(@NotNull SizeInt size) {
    this(RectInt.rectInt(size));
  }

  RectLayer(@NotNull Size size) {
    this(RectInt.rectInt(size.roundToInt()));
  }

  RectLayer(double x, double y, double width, double height) {
    this(Rect.rect(x, y, width, height).roundToInt());
  }

  RectLayer(@NotNull RectInt r) {
    imageAccess = new RectImageAccess(r);
    // Offsets start at 0 and scale at 1, so getRect initially equals r.
    scale = 1.0;
  }

  RectLayer(RectLayer src) {
    // Syncing first moves the source's pending state into its image access, so the copy carries
    // the full geometry and the fields copied below are the reset values 1.0 and 0.
    src.synch();
    imageAccess = src.imageAccess.copy();
    scale = src.scale;
    xOfs = src.xOfs;
    yOfs = src.yOfs;
  }

  @NotNull
  public Layer duplicate() {
    return new RectLayer(this);
  }

  @NotNull
  public List<HotSpot> getHotSpots() {
    return HOTSPOTS;
  }

  public void move(double x, double y) {
    Rect rect = getRect();

    // Shifts the offsets by the gap between the target and the current top-left; e.g. a rect at
    // (10,20) moved to (15,5) adds 5 to xOfs and -15 to yOfs.
    xOfs += x - rect.x;
    yOfs += y - rect.y;
  }

  @Override
  @NotNull
  public Rect getRect() {
    RectInt rect = imageAccess.getRect();

    // Offsets are added after scaling, which is why scale() multiplies them by the factor.
    return Rect.rect(rect).scale(scale).translate(xOfs, yOfs);
  }

  @NotNull
  public Rect getImageRect() {
    throw new UnsupportedOperationException("getImageRect");
  }

  @Override
  @NotNull
  public ImageAccess getImageAccess() {
    // Synced so callers see an access that already includes any pending scale and offset.
    synch();
    return imageAccess;
  }

  @NotNull
  public ImageAccess getImageAccess(@NotNull ViewProps viewProps, int jpegSize, JpegProgressiveScanEnum progressiveScanType, boolean doColormapped, @Nullable DigimarcId digimarcId, @Nullable
      DigimarcInfo digimarcInfo, @Nullable QuantizeSpec quantizeSpec, @NotNull Option<RenderState> renderState) {
    // All view, encoding and render arguments are ignored.
    return getImageAccess();
  }

  public void crop(double x, double y, double width, double height, boolean subPixel) throws ImageAccessException {
    assert width > 0.0;
    assert height > 0.0;

    synch();

    // Rejects sizes that cannot be rounded into an int before any rounding takes place.
    if (width > Integer.MAX_VALUE || width < Integer.MIN_VALUE || height > Integer.MAX_VALUE || height < Integer.MIN_VALUE) {
      throw new ImageAccessException(10, "crop rectangle out of range",
          new IllegalArgumentException());
    }

    // A size that rounds to 0 (e.g. 0.4) becomes 1, so the crop never produces an empty rectangle.
    int w = Math.round(width) == 0L ? 1 : ConversionUtil.roundToInt(width);
    int h = Math.round(height) == 0L ? 1 : ConversionUtil.roundToInt(height);

    RectInt rect = imageAccess.getRect();

    // Returns without touching the access when the rounded crop already equals the current
    // rectangle.
    if (rect.x == ConversionUtil.roundToInt(x) && rect.y == ConversionUtil.roundToInt(y) && rect.width == w && rect.height == h) {
      return;
    }

    // The crop origin is relative to the current top-left: a rect at (100,50) cropped at (120,60)
    // gives offset (20,10), and the moveTo below then places the result at absolute (120,60).
    IppRect ippRect = new IppRect(ConversionUtil.roundToInt(x - rect.x), ConversionUtil.roundToInt(y - rect.y), w, h);
    imageAccess.applyCrop(ippRect);
    imageAccess.moveTo(ConversionUtil.roundToInt(x), ConversionUtil.roundToInt(y));
  }

  public void scale(double xFactor, double yFactor, ResamplingModeEnum resMode, double prefilter) {
    // A uniform factor is deferred by folding it into scale and the offsets. Unequal factors
    // cannot be kept as one number, so the pending state is synced and the scale is applied at
    // once.
    if (xFactor == yFactor) {
      scale *= xFactor;
      xOfs *= xFactor;
      yOfs *= yFactor;
    } else {
      synch();
      doScale(xFactor, yFactor);
    }
  }

  public void rotate(double angle, ResamplingModeEnum resMode) {
    synch();

    // Captured before applyRotate, because the corners below are computed from the rectangle as it
    // was before rotating.
    Rect rect = getRect();

    imageAccess.applyRotate(angle);

    // The angle is in degrees; each corner is rotated and the smallest x and y give the new
    // top-left. E.g. at 90° (cos about 0, sin -1) a rect (0,0,10,20) has corners (0,0), (0,10),
    // (-20,0) and (-20,10), so the layer moves to (-20,0).
    double cos = Math.cos(angle / 180.0 * Math.PI);
    double sin = -Math.sin(angle / 180.0 * Math.PI);

    double x1 = rect.x * cos + rect.y * sin;
    double y1 = rect.y * cos - rect.x * sin;
    double x2 = (rect.x + rect.width) * cos + rect.y * sin;
    double y2 = rect.y * cos - (rect.x + rect.width) * sin;
    double x3 = rect.x * cos + (rect.y + rect.height) * sin;
    double y3 = (rect.y + rect.height) * cos - rect.x * sin;
    double x4 = (rect.x + rect.width) * cos + (rect.y + rect.height) * sin;
    double y4 = (rect.y + rect.height) * cos - (rect.x + rect.width) * sin;

    double x = Math.min(x1, Math.min(x2, Math.min(x3, x4)));
    double y = Math.min(y1, Math.min(y2, Math.min(y3, y4)));

    move(x, y);
  }

  public void affine(double a, double b, double c, double d, double tx, double ty, ResamplingModeEnum resMode) {
    synch();

    // Unlike rotate and perspective, no move follows; the position is whatever applyAffine leaves
    // in the access.
    imageAccess.applyAffine(a, b, c, d, tx, ty);
  }

  public void perspective(@NotNull PerspectiveQuad quad, @NotNull String renderSettings, boolean allowPrescaling)
      throws ImageAccessException {
    synch();

    Rect rect = getRect();

    imageAccess.applyPerspective(quad);

    // The transform is built from the quad points and the rectangle taken before the warp; mapping
    // (-x,-y) through it gives the anchor, and its negation becomes the new top-left.
    PerspectiveTransform xform = PerspectiveTransform.perspectiveTransform(quad.getPoints(), rect);

    Location newAnchor = xform.transformLocation(-rect.x, -rect.y);

    move(-newAnchor.x, -newAnchor.y);
  }

  /**
   * From here on the methods leave the layer unchanged, except cropNamedPath, which throws.
   */
  public void dispose() {
  }

  public void addHotSpot(@NotNull HotSpot hotSpot) {
  }

  public void setFillColor(@NotNull Color color) {
  }

  public void extractAlpha() {
  }

  public void removeAlpha() {
  }

  public void blur(double radius) {
  }

  public void addNoise(int amount, NoiseDistributionEnum distribution, boolean grayscale) {
  }

  public void dilate(double radius) {
  }

  public void dilateMask(double radius, boolean useSameRadiusAtAllScales) {
  }

  public void cache(@NotNull byte[] embedCode, @NotNull CacheStorageEnum cacheStorage, boolean cachePyramidLevels,
                    @NotNull FXGServer fxgServer) {
  }

  public void colorBalance(double red, double green, double blue, boolean preserveLuminosity) {
  }

  public void colorize(@NotNull Color color, boolean adjustBrightness, double contrast) {
  }

  public void colorize2(@NotNull Color color) {
  }

  public void brightnessContrast(double brightness, double contrast) {
  }

  public void contrast(double contrast) {
  }

  public void blurSharpen(double blurSharpen) {
  }

  public void opacity(double amount) {
  }

  public void hls(double hue, double lightness, double saturation) {
  }

  public void sharpen(double radius) {
  }

  public void unsharpMask(double amount, double radius, double threshold, boolean lightnessOnly,
                          boolean useSameParametersAtAllScales) {
  }

  public void invert(@NotNull CompEnum component) {
  }

  @NotNull
  public ColorSpaceEnum getColorSpace() {
    // Always reports RGB, since the colorConvert methods do nothing.
    return ColorSpaceEnum.RGB;
  }

  @NotNull
  public ColorProfileInfo getProfileInfo() {
    return new ColorProfileInfo(ColorSpaceEnum.RGB);
  }

  public void colorConvert(@NotNull ColorSpaceEnum colorSpace) {
  }

  public void colorConvert(@NotNull String dstProfile, @NotNull ColorConvertOptions colorConvertOptions) {
  }

  public void associateProfile() {
  }

  public void setProfile(@NotNull String profilePath) {
  }

  public void setResolution(double resolution) {
  }

  public void merge(@NotNull Layer layer, @NotNull MergeOrderEnum order, @NotNull BlendModeEnum blend, boolean subPixel) {
  }

  public void mask(@NotNull Layer layer, boolean invert) {
  }

  public void clip(@NotNull String path, boolean invert, double xScale, double yScale) {
  }

  public void clipNamedPath(@NotNull NamedPaths namedPaths, boolean invert) throws ImageAccessException {
  }

  public void cropNamedPath(@NotNull NamedPaths namedPaths) throws ImageAccessException {
    throw new UnsupportedOperationException(
        "cropping to named path effects geometry in ways unknown to the Platform Server");
  }

  public void cropToContent() throws ImageAccessException {
  }

  public void irApplyRenderState(@NotNull RenderState renderState, double width, double height,
                                 @NotNull Option<String> camera, @NotNull Option<RenderMaskEnum> mask) throws
      ImageAccessException {
  }

  private void synch() {
    // The scale is applied before the offsets because getRect adds the offsets after scaling.
    if (scale != 1.0) {
      doScale(scale, scale);
      scale = 1.0;
    }

    // Offsets are rounded to whole pixels, e.g. xOfs 2.6 moves the rect by 3, so any fractional
    // part is dropped when the offsets reset.
    int xOfs = ConversionUtil.roundToInt(this.xOfs);
    int yOfs = ConversionUtil.roundToInt(this.yOfs);
    RectInt rect = imageAccess.getRect();
    imageAccess.moveTo(rect.x + xOfs, rect.y + yOfs);
    this.xOfs = 0.0;
    this.yOfs = 0.0;
  }

  private void doScale(double xFactor, double yFactor) {
    imageAccess.applyScale(xFactor, yFactor);
    // Reads the rectangle after applyScale and moves its origin to the scaled position. For a
    // negative factor the far edge is used: xFactor -1 with x 10 and width 30 gives x = 40 × -1 =
    // -40.
    RectInt rect = imageAccess.getRect();
    double x = (xFactor < 0.0 ? rect.x + rect.width : rect.x) * xFactor;
    double y = (yFactor < 0.0 ? rect.y + rect.height : rect.y) * yFactor;
    imageAccess.moveTo(ConversionUtil.roundToInt(x), ConversionUtil.roundToInt(y));
  }

  @Override
  @NotNull
  public String toString() {
    return "RectLayer{" +
        "imageAccess=" + imageAccess +
        ", scale=" + scale +
        ", xOfs=" + xOfs +
        ", yOfs=" + yOfs +
        '}';
  }
}
