package com.weldezo.is.ir.provider.defs;

import com.weldezo.is.provider.FmtSpec;
import com.weldezo.is.provider.JpegQualitySpec;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.FitModeEnum;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.ResponseFormatEnum;
import com.weldezo.is.sleng.ScaleEnum;
import com.weldezo.is.sleng.Sleng;
import com.weldezo.is.sleng.ViewProps;
import com.weldezo.is.sleng.ir.RenderView;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.callbacks.Option;

import org.jetbrains.annotations.NotNull;

/**
 * The output of an image rendering request: format, JPEG quality and background, and the size
 * (width and height in pixels, 0 for none) or the scale (a factor of the vignette's size) it is
 * rendered at.
 */
public class View {
  @NotNull
  private final FmtSpec fmt;
  @NotNull
  private final JpegQualitySpec quality;
  @NotNull
  private final Color bgColor;
  private final int width;
  private final int height;
  @NotNull
  private final Option<Double> scale;

  public static class Builder implements Factory<View> {
    @NotNull
    public FmtSpec fmt;
    @NotNull
    public JpegQualitySpec quality;
    @NotNull
    public Color bgColor;
    public int width;
    public int height;
    @NotNull
    public Option<Double> scale = Option.none();

    public Builder(@NotNull FmtSpec fmt, @NotNull JpegQualitySpec quality, @NotNull Color bgColor) {
      this.fmt = fmt;
      this.quality = quality;
      this.bgColor = bgColor;
    }

    @NotNull
    @Override
    public View getProduct() {
      return new View(this);
    }
  }

  @NotNull
  public Builder getBuilder() {
    Builder result = new Builder(fmt, quality, bgColor);
    result.width = width;
    result.height = height;
    result.scale = scale;
    return result;
  }

  @NotNull
  public ResponseFormatEnum getResponseFormat() {
    return fmt.format;
  }

  /**
   * The output settings, written before the image is opened.
   */
  public void generateSleng(@NotNull Sleng sleng, boolean doComments) {
    if (doComments) {
      sleng.comment("view " + this);
    }
    sleng.setViewProps(ViewProps.viewPropsBuilder()
        .format(fmt.format)
        .encoding(fmt.encoding)
        .hasAlpha(fmt.hasAlpha)
        .jpegQuality(quality.getQuality())
        .downsampleChroma(quality.isDownsampleChroma())
        .bgColor(bgColor)
        .getProduct());
  }

  /**
   * Brings an opened image (not a vignette, which its render view sizes) to the view's scale or
   * size.
   */
  public void generatePostSleng(@NotNull Sleng sleng, boolean doComments) throws ImageAccessException {
    if (doComments) {
      sleng.comment("view size");
    }
    if (scale.isDefined()) {
      sleng.scale(scale.get());
    } else if (width > 0 || height > 0) {
      sleng.scale(width, height, FitModeEnum.FIT, ScaleEnum.SCALE_UNCONSTRAINED);
    }
  }

  /**
   * How the render state of a vignette is rendered: at the view's scale, else within its size.
   */
  @NotNull
  public RenderView getRenderView() {
    RenderView.Builder builder = new RenderView.Builder();
    builder.scale = scale;
    if (scale.isEmpty() && (width > 0 || height > 0)) {
      builder.size = Option.some(Size.size(width, height));
    }
    return builder.getProduct();
  }

  @Override
  public String toString() {
    return "fmt=" + fmt + ",qlt=" + quality + ",bgc=" + bgColor.toHexString() + ",size=" + width + 'x' + height
        + ",scale=" + scale;
  }

  private View(@NotNull Builder builder) {
    fmt = builder.fmt;
    quality = builder.quality;
    bgColor = builder.bgColor;
    width = builder.width;
    height = builder.height;
    scale = builder.scale;
  }
}
