/*
 * Applies pixel and colour operations to a layer by sending request messages to the image server,
 * each addressed to the buffer's view id. Each operation first fetches the buffer through
 * getBuffer. It then calls apply when sending the message is all it needs to do, or calls applyOp
 * directly when it must also update the buffer's own record afterwards, such as its profile,
 * profile info or dpi. Merge, mask, clip and cropToContent turn rects from the layer, its buffer
 * or another layer into offsets between coordinate systems. getImageAccess crops to the layer's
 * rect, then hands out the buffer with the output settings applied.
 */
package com.weldezo.is.sleng.ipp;

import com.weldezo.is.ipp.messages.IppMat3x2;
import com.weldezo.is.ipp.messages.OutMessage;
import com.weldezo.is.ipp.messages.ReqImageOpBlur;
import com.weldezo.is.ipp.messages.ReqImageOpBrightnessContrast;
import com.weldezo.is.ipp.messages.ReqImageOpClip;
import com.weldezo.is.ipp.messages.ReqImageOpClipNamedPath;
import com.weldezo.is.ipp.messages.ReqImageOpColorBalance;
import com.weldezo.is.ipp.messages.ReqImageOpColorConvert;
import com.weldezo.is.ipp.messages.ReqImageOpColorize;
import com.weldezo.is.ipp.messages.ReqImageOpDilate;
import com.weldezo.is.ipp.messages.ReqImageOpExtractAlpha;
import com.weldezo.is.ipp.messages.ReqImageOpHls;
import com.weldezo.is.ipp.messages.ReqImageOpInvert;
import com.weldezo.is.ipp.messages.ReqImageOpMask;
import com.weldezo.is.ipp.messages.ReqImageOpMerge;
import com.weldezo.is.ipp.messages.ReqImageOpNoise;
import com.weldezo.is.ipp.messages.ReqImageOpOpacity;
import com.weldezo.is.ipp.messages.ReqImageOpRemoveAlpha;
import com.weldezo.is.ipp.messages.ReqImageOpRenderState;
import com.weldezo.is.ipp.messages.ReqImageOpSetProfile;
import com.weldezo.is.ipp.messages.ReqImageOpSetResolution;
import com.weldezo.is.ipp.messages.ReqImageOpSharpen;
import com.weldezo.is.ipp.messages.ReqImageOpUnsharpMask;
import com.weldezo.is.sleng.BlendModeEnum;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorConvertOptions;
import com.weldezo.is.sleng.ColorProfileInfo;
import com.weldezo.is.sleng.ColorSpaceEnum;
import com.weldezo.is.sleng.CompEnum;
import com.weldezo.is.sleng.DigimarcId;
import com.weldezo.is.sleng.DigimarcInfo;
import com.weldezo.is.sleng.ImageAccess;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.JpegProgressiveScanEnum;
import com.weldezo.is.sleng.Layer;
import com.weldezo.is.sleng.MergeOrderEnum;
import com.weldezo.is.sleng.NamedPaths;
import com.weldezo.is.sleng.NoiseDistributionEnum;
import com.weldezo.is.sleng.QuantizeSpec;
import com.weldezo.is.sleng.ViewProps;
import com.weldezo.is.sleng.ipp.ir.IppRenderState;
import com.weldezo.is.sleng.ir.RenderMaskEnum;
import com.weldezo.is.sleng.ir.RenderState;
import com.weldezo.is.util.Rect;
import com.weldezo.is.util.callbacks.Option;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The layer of the LAYER factory: a view of the image server whose geometry
 * RectLayerUsingImageServerAccess keeps, with the fill colour and the pixel ops the image server
 * does on the view (ops that change nothing, such as a blur of radius 0, are not sent).
 */
class IppLayer extends RectLayerUsingImageServerAccess {

    IppLayer(@NotNull IppImageServer imageServer, @NotNull IppImageAccess imageAccess) {
        super(imageServer, imageAccess);
    }

    /**
     * Used only by duplicate, this pairs the source layer's geometry, copied by the superclass,
     * with the buffer passed in.
     */
    private IppLayer(@NotNull IppLayer src, @NotNull IppImageAccess newImageAccess) {
        super(src, newImageAccess);
    }

    @NotNull
    @Override
    public Layer duplicate() throws ImageAccessException {
        // The duplicate gets the copy of this layer's buffer, so later ops on it are sent to that
        // copy's view id, not to this layer's.
        return new IppLayer(this, getBuffer().copy());
    }

    /**
     * The colour of the pixels that crops beyond the buffer and rotations add.
     */
    @Override
    public void setFillColor(@NotNull Color color) {
        fillColor = color;
    }

    /**
     * The buffer is cropped to the layer's rect and takes the output settings.
     */
    @NotNull
    @Override
    public ImageAccess getImageAccess(@NotNull ViewProps viewProps, int jpegSize, JpegProgressiveScanEnum progressiveScanType,
                                      boolean doColormapped, @Nullable DigimarcId digimarcId, @Nullable DigimarcInfo digimarcInfo,
                                      @Nullable QuantizeSpec quantizeSpec, @NotNull Option<RenderState> renderState) throws ImageAccessException {
        final Rect rect = getRect();
        // Cropping to the layer's own rect before setting the output props makes the returned
        // buffer's view match the layer's geometry.
        crop(rect.x, rect.y, rect.width, rect.height, false);
        final IppImageAccess image = getBuffer();
        image.setViewProps(viewProps);
        image.setJpegSize(jpegSize);
        image.setJpegProgressiveScanType(progressiveScanType);
        image.setColormapped(doColormapped);
        // Digimarc props are set only when both the id and the info are given; either one alone is
        // ignored.
        if (digimarcId != null && digimarcInfo != null) {
            image.setDigimarcProps(digimarcId, digimarcInfo);
        }
        // A null quantize spec leaves the buffer's quantize settings as they were.
        if (quantizeSpec != null) {
            image.setQuantizeColorProps(quantizeSpec);
        }
        // The loop body runs only when the Option holds a render state, and the cast requires that
        // state to be an IppRenderState.
        for (RenderState state : renderState) {
            image.setRenderState((IppRenderState) state);
        }
        return image;
    }

    /**
     * The other layer's buffer is placed where it lies over this one's; order and blend mode are
     * sent as 0x0002xxxx codes in their enum order.
     */
    @Override
    public void merge(@NotNull Layer layer, @NotNull MergeOrderEnum order, @NotNull BlendModeEnum blendMode, boolean subPixel)
            throws ImageAccessException {
        final IppImageAccess image = getBuffer();
        final IppLayer source = (IppLayer) layer;
        final IppImageAccess sourceImage = source.getBuffer();
        final Rect rect = getPaintedRect();
        final Rect sourceRect = source.getPaintedRect();
        // The offset is the source's painted origin minus this layer's, e.g. a source at (30,20)
        // over this layer at (10,5) gives (20,15).
        double x = sourceRect.x - rect.x;
        double y = sourceRect.y - rect.y;
        // Math.round rounds halves up, so 12.5 becomes 13 and -12.5 becomes -12.
        if (!subPixel) {
            x = Math.round(x);
            y = Math.round(y);
        }
        // Because the codes are 0x00020000 plus the ordinal, reordering MergeOrderEnum or
        // BlendModeEnum changes what is sent; a blend mode with ordinal 2 sends 0x00020002.
        image.applyOp(new ReqImageOpMerge(0, image.getViewId(), sourceImage.getViewId(), x, y,
                                          0x00020000 + order.ordinal(), 0x00020000 + blendMode.ordinal(), 0));
    }

    @Override
    public void opacity(double amount) throws ImageAccessException {
        // The test is exact, so only an amount of exactly 1 is skipped; 0.9999 is still sent.
        if (amount != 1) {
            apply(new ReqImageOpOpacity(0, getBuffer().getViewId(), amount, 0));
        }
    }

    /**
     * The mask's buffer is placed where it lies over this one's, as in merge.
     */
    @Override
    public void mask(@NotNull Layer layer, boolean invert) throws ImageAccessException {
        final IppImageAccess image = getBuffer();
        final IppLayer mask = (IppLayer) layer;
        final IppImageAccess maskImage = mask.getBuffer();
        final Rect rect = getPaintedRect();
        final Rect maskRect = mask.getPaintedRect();
        // Unlike in merge, the offset here is never rounded, so fractional painted origins are
        // passed through as they are.
        image.applyOp(new ReqImageOpMask(0, image.getViewId(), maskImage.getViewId(), maskRect.x - rect.x,
                                         maskRect.y - rect.y, invert, 0));
    }

    @Override
    public void extractAlpha() throws ImageAccessException {
        apply(new ReqImageOpExtractAlpha(0, getBuffer().getViewId(), 0));
    }

    @Override
    public void removeAlpha() throws ImageAccessException {
        apply(new ReqImageOpRemoveAlpha(0, getBuffer().getViewId(), 0));
    }

    /**
     * The component is sent as its CompEnum ordinal.
     */
    @Override
    public void invert(@NotNull CompEnum component) throws ImageAccessException {
        apply(new ReqImageOpInvert(0, getBuffer().getViewId(), component.ordinal(), 0));
    }

    @Override
    public void blur(double radius) throws ImageAccessException {
        if (radius != 0) {
            apply(new ReqImageOpBlur(0, getBuffer().getViewId(), radius, 0));
        }
    }

    @Override
    public void sharpen(double amount) throws ImageAccessException {
        if (amount != 0) {
            apply(new ReqImageOpSharpen(0, getBuffer().getViewId(), amount, 0));
        }
    }

    @Override
    public void unsharpMask(double amount, double radius, double threshold, boolean lightnessOnly,
                            boolean useSameParametersAtAllScales) throws ImageAccessException {
        // Unlike blur and sharpen, this has no zero check, so it is sent even with amount 0.
        apply(new ReqImageOpUnsharpMask(0, getBuffer().getViewId(), amount, radius, threshold, lightnessOnly,
                                        useSameParametersAtAllScales, 0));
    }

    @Override
    public void hls(double hue, double lightness, double saturation) throws ImageAccessException {
        // Sent on every call, with no check for zero values.
        apply(new ReqImageOpHls(0, getBuffer().getViewId(), hue, lightness, saturation, 0));
    }

    @Override
    public void brightnessContrast(double brightness, double contrast) throws ImageAccessException {
        apply(new ReqImageOpBrightnessContrast(0, getBuffer().getViewId(), brightness, contrast, 0));
    }

    @Override
    public void colorBalance(double red, double green, double blue, boolean preserveLuminosity) throws ImageAccessException {
        apply(new ReqImageOpColorBalance(0, getBuffer().getViewId(), red, green, blue, preserveLuminosity, 0));
    }

    @Override
    public void colorize(@NotNull Color color, boolean adjustBrightness, double contrast) throws ImageAccessException {
        apply(new ReqImageOpColorize(0, getBuffer().getViewId(), Util.toIppPixel(color), adjustBrightness, contrast, 0));
    }

    /**
     * colorize without brightness adjustment or contrast.
     */
    @Override
    public void colorize2(@NotNull Color color) throws ImageAccessException {
        apply(new ReqImageOpColorize(0, getBuffer().getViewId(), Util.toIppPixel(color), false, 0, 0));
    }

    /**
     * The distribution is sent as its NoiseDistributionEnum ordinal.
     */
    @Override
    public void addNoise(int amount, @NotNull NoiseDistributionEnum distribution, boolean grayscale) throws ImageAccessException {
        if (amount != 0) {
            apply(new ReqImageOpNoise(0, getBuffer().getViewId(), amount, distribution.ordinal(), grayscale, 0));
        }
    }

    @Override
    public void dilate(double radius) throws ImageAccessException {
        if (radius != 0) {
            // The same request as dilateMask, with both of its flags set to false.
            apply(new ReqImageOpDilate(0, getBuffer().getViewId(), radius, false, false, 0));
        }
    }

    @Override
    public void dilateMask(double radius, boolean useSameRadiusAtAllScales) throws ImageAccessException {
        if (radius != 0) {
            // Here the first flag is true, and the second comes from the caller.
            apply(new ReqImageOpDilate(0, getBuffer().getViewId(), radius, true, useSameRadiusAtAllScales, 0));
        }
    }

    /**
     * The image server renders the render state into the view, for an output of width by height.
     */
    @Override
    public void irApplyRenderState(@NotNull RenderState renderState, double width, double height,
                                   @NotNull Option<String> camera, @NotNull Option<RenderMaskEnum> mask)
            throws ImageAccessException {
        // The render state is sent by its server-side id. An absent camera is sent as null, and an
        // absent mask as the ordinal of RenderMaskEnum.NONE.
        apply(new ReqImageOpRenderState(0, getBuffer().getViewId(), ((IppRenderState) renderState).getRenderStateId(),
                                        width, height, camera.orNull(), mask.getOrElse(RenderMaskEnum.NONE).ordinal(), 0));
    }

    /**
     * A plain conversion to the colour model.
     */
    @Override
    public void colorConvert(@NotNull ColorSpaceEnum colorSpace) throws ImageAccessException {
        final IppImageAccess image = getBuffer();
        // This sends the colour model code from IppColorSpaceMap with no profile, intent 0, and
        // black point compensation and dither both off.
        image.applyOp(new ReqImageOpColorConvert(0, image.getViewId(), IppColorSpaceMap.slengToColorModel(colorSpace), null, 0,
                                                 false, false, 0));
        // The local profile info is replaced only after applyOp returns; if it throws, the old
        // info stays.
        image.setProfileInfo(new ColorProfileInfo(colorSpace));
    }

    @Override
    public void colorConvert(@NotNull String profile, @NotNull ColorConvertOptions options) throws ImageAccessException {
        final IppImageAccess image = getBuffer();
        // This sends model 0 with a profile path and the mapped intent, e.g. RELATIVE_COLORIMETRIC
        // sends 0x00020001.
        image.applyOp(new ReqImageOpColorConvert(0, image.getViewId(), 0, profile, IppRenderIntentMap.slengToIpp(options.getRenderIntent()),
                                                 options.getBlackPointCompensation(), options.getDither(), 0));
        // The buffer records the new profile only after the request returns without an exception.
        image.setProfile(profile);
    }

    /**
     * The view's pixels are in the profile; the image server keeps it with the view, through its
     * copies and conversions, so associateProfile has nothing to send.
     */
    @Override
    public void setProfile(@NotNull String profilePath) throws ImageAccessException {
        final IppImageAccess image = getBuffer();
        // Here the local profile is set before the request, so the buffer holds the new path even
        // if applyOp then throws.
        image.setProfile(profilePath);
        image.applyOp(new ReqImageOpSetProfile(0, image.getViewId(), profilePath, 0));
    }

    @Override
    public void setResolution(double resolution) throws ImageAccessException {
        final IppImageAccess image = getBuffer();
        // The single value is sent for both axes, e.g. 300 gives 300 by 300 dpi, and the buffer's
        // dpi is then set to match.
        image.applyOp(new ReqImageOpSetResolution(0, image.getViewId(), resolution, resolution, 0));
        image.setDpi(resolution, resolution);
    }

    /**
     * The path is in the layer's coordinates, scaled by xScale and yScale.
     */
    @Override
    public void clip(@NotNull String path, boolean invert, double xScale, double yScale) throws ImageAccessException {
        final IppImageAccess image = getBuffer();
        final Rect buffer = getImageRect();
        // The matrix holds xScale and yScale, with a translation of minus the buffer's origin, so
        // a buffer lying at (100,50) in the layer shifts the path by (-100,-50).
        apply(new ReqImageOpClip(0, image.getViewId(), path, invert, new IppMat3x2(xScale, 0, 0, yScale, -buffer.x, -buffer.y), 0));
    }

    @Override
    public void clipNamedPath(@NotNull NamedPaths namedPaths, boolean invert) throws ImageAccessException {
        // The named paths are sent as an array with no transform and no buffer offset, unlike
        // clip.
        apply(new ReqImageOpClipNamedPath(0, getBuffer().getViewId(), namedPaths.toArray(), invert, 0));
    }

    /**
     * The layer is cropped to the bounds of its pixels that are not clear, which stay in place.
     */
    @Override
    public void cropToContent() throws ImageAccessException {
        final IppImageAccess image = getBuffer();
        // The content box is relative to the buffer. Adding the painted origin puts it in layer
        // coordinates, e.g. painted at (10,10) with content at (5,8) sized 40x30 crops at (15,18),
        // 40x30.
        final Rect content = image.getServer().getContentBbox(image);
        final Rect painted = getPaintedRect();
        crop(painted.x + content.x, painted.y + content.y, content.width, content.height, false);
    }

    /**
     * This is the shorthand for ops that need no update to the buffer's own record after sending.
     */
    private void apply(@NotNull OutMessage op) throws ImageAccessException {
        getBuffer().applyOp(op);
    }

    /**
     * The view with any pending scale applied, so that the painted rect is current.
     */
    @NotNull
    private IppImageAccess getBuffer() throws ImageAccessException {
        return (IppImageAccess) getImageAccess();
    }
}
