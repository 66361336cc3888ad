/*
 * Forwards each Sleng command to one target Sleng that is fixed at construction, keeping the
 * operands unchanged and in the same order, and adds no behaviour of its own. Every forwarding
 * method reaches the target through getDelegee rather than the field. A subclass can therefore
 * change one command by overriding it, or reroute every command by overriding getDelegee. Wherever
 * a method declares ImageAccessException, a failure in the target propagates unchanged. The target
 * is the only state the class holds, so all layer, base and render-state bookkeeping lives there.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.sleng.ir.MapSlotEnum;
import com.weldezo.is.sleng.ir.Material;
import com.weldezo.is.sleng.ir.ObjectSelFailEnum;
import com.weldezo.is.sleng.ir.RenderView;
import com.weldezo.is.sleng.ir.Texture;
import com.weldezo.is.sleng.ir.VisibilityEnum;
import com.weldezo.is.util.Size;

import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * Passes every command on to another Sleng. Subclasses override the commands they change.
 */
public class SlengDelegate implements Sleng {

    /**
     * Set once by the constructor and never reassigned, so every command from one instance reaches
     * the same target unless a subclass overrides getDelegee.
     */
    private final Sleng delegee;

    /**
     * The reference is stored as given; no command is sent to the target here, so the first call
     * on the target is whatever command the caller issues first.
     */
    public SlengDelegate(@NotNull final Sleng delegee) {
        this.delegee = delegee;
    }

    /**
     * The Sleng that receives the next command.
     */
    @NotNull
    protected Sleng getDelegee() {
        // Each forwarding method below calls this getter instead of reading the field, so an
        // override here redirects all of them at once, including commands the subclass does not
        // override itself.
        return delegee;
    }

    @Override
    public void dispose() {
        // Disposal is passed on and nothing else is released, because the target is the only thing
        // this object holds.
        getDelegee().dispose();
    }

    @Override
    public void debug() {
        getDelegee().debug();
    }

    @Override
    public void addHotSpot(final HotSpot hotSpot) {
        // The HotSpot reference is handed over as is; no copy is made here, so the target sees the
        // caller's object.
        getDelegee().addHotSpot(hotSpot);
    }

    @Override
    public void comment(final String comment) {
        getDelegee().comment(comment);
    }

    @Override
    public void setViewProps(@NotNull final ViewProps viewProps) {
        // Like the other property setters here, this one declares no checked exception, so a
        // subclass override cannot add ImageAccessException to it.
        getDelegee().setViewProps(viewProps);
    }

    @Override
    public void setJpegSize(final int jpegSize) {
        getDelegee().setJpegSize(jpegSize);
    }

    @Override
    public void setJpegProgressiveScanType(final JpegProgressiveScanEnum scanType) {
        getDelegee().setJpegProgressiveScanType(scanType);
    }

    @Override
    public void setColormapped(final boolean doColormapped) {
        getDelegee().setColormapped(doColormapped);
    }

    @Override
    public void setDigimarcProps(final DigimarcId digimarcId, final DigimarcInfo digimarcInfo) {
        getDelegee().setDigimarcProps(digimarcId, digimarcInfo);
    }

    @Override
    public void setQuantizeColorProps(final QuantizeColorPaletteTypeEnum palette,
                                      final QuantizeColorDitherEnum dither,
                                      final int numColors,
                                      final QuantizeColorSet colorList) {
        // All four quantize settings go over in one call in the declared order (palette, dither,
        // count, colour list), so the target receives them together rather than one at a time.
        getDelegee().setQuantizeColorProps(palette, dither, numColors, colorList);
    }

    @Override
    public void setDefaultOutputProfiles(@NotNull final ColorProfileSet profiles) {
        getDelegee().setDefaultOutputProfiles(profiles);
    }

    /**
     * Unlike the setters above, this one declares ImageAccessException, and a failure raised by
     * the target reaches the caller unwrapped.
     */
    @Override
    public void setColorSpace(@NotNull final ColorSpace colorSpace) throws ImageAccessException {
        getDelegee().setColorSpace(colorSpace);
    }

    @Override
    public void setColorConvertOptions(@NotNull final ColorConvertOptions options) {
        getDelegee().setColorConvertOptions(options);
    }

    @Override
    public void setResamplingSpec(final ResamplingModeEnum resMode, final double resPrefilter) {
        // The mode and the prefilter value are forwarded together, so a subclass that overrides
        // this sees both in one call.
        getDelegee().setResamplingSpec(resMode, resPrefilter);
    }

    @Override
    public void peekLayer(final int offset) {
        // Layer offsets are passed through without range checks; whether an offset is valid is
        // decided by the target's layer stack, because this class keeps none.
        getDelegee().peekLayer(offset);
    }

    @Override
    public void setLayer(final int offset) {
        getDelegee().setLayer(offset);
    }

    @Override
    public void cloneLayer(final int offset) throws ImageAccessException {
        // Of the layer commands, only cloneLayer can raise ImageAccessException; peekLayer and
        // setLayer declare none, so overrides of those must not throw it.
        getDelegee().cloneLayer(offset);
    }

    @Override
    public void loadBase(final int offset) {
        // The base commands with an offset forward it unchanged, and the argument-free base
        // commands below forward nothing. Since the base stack exists only in the target, pushes
        // and pops must still be balanced there.
        getDelegee().loadBase(offset);
    }

    @Override
    public void storeBase(final int offset) {
        getDelegee().storeBase(offset);
    }

    @Override
    public void alignBase(final int offset) {
        getDelegee().alignBase(offset);
    }

    @Override
    public void createBase(final int offset) {
        getDelegee().createBase(offset);
    }

    @Override
    public void pushBase() {
        getDelegee().pushBase();
    }

    @Override
    public void popBase() {
        getDelegee().popBase();
    }

    @Override
    public void openBase() {
        getDelegee().openBase();
    }

    @Override
    public void dropBase() {
        getDelegee().dropBase();
    }

    @Override
    public void norm() {
        // norm, aspectNorm and physical take no operands and declare no checked exception.
        getDelegee().norm();
    }

    @Override
    public void aspectNorm() {
        getDelegee().aspectNorm();
    }

    @Override
    public void physical() {
        getDelegee().physical();
    }

    @Override
    public void dup() throws ImageAccessException {
        // The stack operations dup and drop may raise ImageAccessException from the target, but
        // swap declares none.
        getDelegee().dup();
    }

    @Override
    public void drop() throws ImageAccessException {
        getDelegee().drop();
    }

    @Override
    public void swap() {
        getDelegee().swap();
    }

    @Override
    public void extractAlpha() throws ImageAccessException {
        getDelegee().extractAlpha();
    }

    @Override
    public void removeAlpha() throws ImageAccessException {
        getDelegee().removeAlpha();
    }

    @Override
    public void embed(final byte[] code,
                      final CacheStorageEnum cacheStorage,
                      final boolean cachePyramidLevels) throws ImageAccessException {
        // The embedded code array is passed by reference and is not interpreted here; running it,
        // caching it and using the pyramid-level flag are left to the target.
        getDelegee().embed(code, cacheStorage, cachePyramidLevels);
    }

    @Override
    public void openImage(final String path) throws ImageAccessException {
        // There are two openImage overloads, and each forwards to the same overload on the target.
        // A subclass that wants to see every open by path must therefore override both.
        getDelegee().openImage(path);
    }

    @Override
    public void openImage(final String path, final int width, final int height) throws ImageAccessException {
        getDelegee().openImage(path, width, height);
    }

    @Override
    public void openURL(final URL url, final boolean validation) throws ImageAccessException {
        // The URL object and the validation flag are forwarded as given; fetching and checking
        // happen only in the target.
        getDelegee().openURL(url, validation);
    }

    @Override
    public void openSolid(final double width,
                          final double height,
                          final ColorSpec layerColor) throws ImageAccessException {
        getDelegee().openSolid(width, height, layerColor);
    }

    @Override
    public void insertLayer(final Layer layer) {
        // insertLayer declares no checked exception, unlike the other open and insert commands
        // around it.
        getDelegee().insertLayer(layer);
    }

    @Override
    public void openText(final Size size,
                         final ColorSpec layerColor,
                         final ColorSpec bgColor,
                         final Text text,
                         final TextAttrSpec attr,
                         final PathAttrSpec pathAttr,
                         final ColorProfileSet inputProfiles,
                         final double xScale,
                         final double yScale) throws ImageAccessException {
        // All nine openText operands are forwarded positionally, so adding a parameter here
        // requires the same position in the target's signature.
        getDelegee().openText(size, layerColor, bgColor, text, attr, pathAttr, inputProfiles, xScale, yScale);
    }

    @Override
    public void openFxg(@NotNull final String path,
                        @NotNull final String query,
                        @NotNull final byte[] versionKey) throws ImageAccessException {
        // The versionKey array is forwarded by reference together with the path and query strings.
        getDelegee().openFxg(path, query, versionKey);
    }

    @Override
    public void openSvg(final double width,
                        final double height,
                        final String svgId,
                        final byte[] document,
                        final double xScale,
                        final double yScale) throws ImageAccessException {
        // The SVG bytes are passed by reference along with the id and both scale factors, in
        // declared order.
        getDelegee().openSvg(width, height, svgId, document, xScale, yScale);
    }

    @Override
    public void setDefaultInputProfiles(@NotNull final ColorProfileSet profiles) throws ImageAccessException {
        // Input-profile and resolution settings declare ImageAccessException, unlike the
        // output-profile and colour-convert setters, so a failure in the target reaches the caller
        // here.
        getDelegee().setDefaultInputProfiles(profiles);
    }

    @Override
    public void setInputProfile(final String profile) throws ImageAccessException {
        getDelegee().setInputProfile(profile);
    }

    @Override
    public void setResolution(final double resolution) throws ImageAccessException {
        getDelegee().setResolution(resolution);
    }

    @Override
    public void clip(@NotNull final String path,
                     final boolean invert,
                     final double xScale,
                     final double yScale) throws ImageAccessException {
        // clip and clipNamedPath both carry an invert flag, which is passed on untouched. The path
        // string and the NamedPaths object go over as the same references.
        getDelegee().clip(path, invert, xScale, yScale);
    }

    @Override
    public void clipNamedPath(@NotNull final NamedPaths namedPaths,
                              final boolean invert) throws ImageAccessException {
        getDelegee().clipNamedPath(namedPaths, invert);
    }

    @Override
    public void cropNamedPath(@NotNull final NamedPaths namedPaths) throws ImageAccessException {
        getDelegee().cropNamedPath(namedPaths);
    }

    @Override
    public void crop(final double x,
                     final double y,
                     final double width,
                     final double height,
                     final boolean subPixel) throws ImageAccessException {
        // The subPixel flag travels with the rectangle; this class does no rounding of its own.
        getDelegee().crop(x, y, width, height, subPixel);
    }

    @Override
    public void cropToContent() throws ImageAccessException {
        getDelegee().cropToContent();
    }

    @Override
    public void cropUnion(final boolean subPixel) throws ImageAccessException {
        getDelegee().cropUnion(subPixel);
    }

    @Override
    public void extend(final double left,
                       final double up,
                       final double right,
                       final double down) throws ImageAccessException {
        // The four margins are forwarded in the order left, up, right, down.
        getDelegee().extend(left, up, right, down);
    }

    @Override
    public void scale(final double xScale, final double yScale) throws ImageAccessException {
        // This is one of three scale overloads (two factors, one factor, target size with modes).
        // Each forwards only to its own overload, so a subclass must override all three to
        // intercept every scale.
        getDelegee().scale(xScale, yScale);
    }

    @Override
    public void affine(final double a11,
                       final double a12,
                       final double a13,
                       final double d,
                       final double tx,
                       final double ty) throws ImageAccessException {
        // The six coefficients are forwarded in parameter order a11, a12, a13, d, tx, ty, with no
        // matrix checks or normalisation here.
        getDelegee().affine(a11, a12, a13, d, tx, ty);
    }

    @Override
    public void perspective(@NotNull final PerspectiveQuad quad,
                            @NotNull final String renderSettings,
                            final boolean allowPrescaling,
                            final boolean preserveAnchor) throws ImageAccessException {
        // The quad, the render-settings string and both flags reach the target unchanged.
        getDelegee().perspective(quad, renderSettings, allowPrescaling, preserveAnchor);
    }

    @Override
    public void blur(final double radius) throws ImageAccessException {
        getDelegee().blur(radius);
    }

    @Override
    public void addNoise(final int amount,
                         final NoiseDistributionEnum distribution,
                         final boolean grayscale) throws ImageAccessException {
        // The amount stays an int and is forwarded as is; the distribution enum and the grayscale
        // flag go with it.
        getDelegee().addNoise(amount, distribution, grayscale);
    }

    @Override
    public void dilate(final double radius) throws ImageAccessException {
        getDelegee().dilate(radius);
    }

    @Override
    public void dilateMask(final double radius,
                           final boolean useSameRadiusAtAllScales) throws ImageAccessException {
        // dilateMask adds a flag to the radius that plain dilate lacks; the two are separate
        // commands on the target.
        getDelegee().dilateMask(radius, useSameRadiusAtAllScales);
    }

    @Override
    public void colorBalance(final double red,
                             final double green,
                             final double blue) throws ImageAccessException {
        getDelegee().colorBalance(red, green, blue);
    }

    @Override
    public void colorize(final Color color,
                         final boolean adjustBrightness,
                         final double contrast) throws ImageAccessException {
        // There are two colour commands, and colorize2 takes only the colour, while colorize also
        // carries the brightness flag and the contrast value.
        getDelegee().colorize(color, adjustBrightness, contrast);
    }

    @Override
    public void colorize2(final Color color) throws ImageAccessException {
        getDelegee().colorize2(color);
    }

    @Override
    public void brightnessContrast(final double brightness,
                                   final double contrast) throws ImageAccessException {
        getDelegee().brightnessContrast(brightness, contrast);
    }

    @Override
    public void contrast(final double contrast) throws ImageAccessException {
        getDelegee().contrast(contrast);
    }

    @Override
    public void blurSharpen(final double blurSharpen) throws ImageAccessException {
        getDelegee().blurSharpen(blurSharpen);
    }

    @Override
    public void hls(final double hue,
                    final double lightness,
                    final double saturation) throws ImageAccessException {
        getDelegee().hls(hue, lightness, saturation);
    }

    @Override
    public void sharpen(final double amount) throws ImageAccessException {
        getDelegee().sharpen(amount);
    }

    @Override
    public void unsharpMask(final double amount,
                            final double radius,
                            final double threshold,
                            final boolean lightnessOnly) throws ImageAccessException {
        // unsharpMask and unsharpMaskSameRadius remain distinct commands; the second forwards a
        // fifth flag after the same four operands.
        getDelegee().unsharpMask(amount, radius, threshold, lightnessOnly);
    }

    @Override
    public void unsharpMaskSameRadius(final double amount,
                                      final double radius,
                                      final double threshold,
                                      final boolean lightnessOnly,
                                      final boolean useSameParametersAtAllScales) throws ImageAccessException {
        getDelegee().unsharpMaskSameRadius(amount, radius, threshold, lightnessOnly, useSameParametersAtAllScales);
    }

    @Override
    public void rotate(final double angle) throws ImageAccessException {
        getDelegee().rotate(angle);
    }

    @Override
    public void scale(final double factor) throws ImageAccessException {
        getDelegee().scale(factor);
    }

    @Override
    public void scale(final double width,
                      final double height,
                      final FitModeEnum fitMode,
                      final ScaleEnum scaleMode) throws ImageAccessException {
        getDelegee().scale(width, height, fitMode, scaleMode);
    }

    @Override
    public void scaleWithRAR(final double width,
                             final double height,
                             final double rar,
                             final ScaleEnum mode) throws ImageAccessException {
        getDelegee().scaleWithRAR(width, height, rar, mode);
    }

    @Override
    public void move(final double xOfs, final double yOfs) {
        // move declares no checked exception, unlike the other geometry commands around it, so an
        // override cannot throw ImageAccessException.
        getDelegee().move(xOfs, yOfs);
    }

    @Override
    public void invert(final CompEnum comp) throws ImageAccessException {
        getDelegee().invert(comp);
    }

    @Override
    public void merge(@NotNull final MergeOrderEnum order,
                      @NotNull final BlendModeEnum blend,
                      final boolean subPixel) throws ImageAccessException {
        // The order, the blend mode and the subPixel flag are forwarded together; which layers
        // merge is decided by the target's stack.
        getDelegee().merge(order, blend, subPixel);
    }

    @Override
    public void mask(final boolean invert) throws ImageAccessException {
        getDelegee().mask(invert);
    }

    @Override
    public void opacity(final double opacity) throws ImageAccessException {
        getDelegee().opacity(opacity);
    }

    @Override
    public void fillColor(final Color color) {
        // fillColor declares no checked exception.
        getDelegee().fillColor(color);
    }

    @Override
    public void irOpenVignette(@NotNull final String vignette) throws ImageAccessException {
        // The ir commands forward their single operand and may raise ImageAccessException from the
        // target.
        getDelegee().irOpenVignette(vignette);
    }

    @Override
    public void irSetDefaultVignetteProfile(@NotNull final String profile) throws ImageAccessException {
        getDelegee().irSetDefaultVignetteProfile(profile);
    }

    @Override
    public void irOpenImage(@NotNull final String image) throws ImageAccessException {
        getDelegee().irOpenImage(image);
    }

    @Override
    public void irApplyRenderState(@NotNull final RenderView renderView) throws ImageAccessException {
        getDelegee().irApplyRenderState(renderView);
    }

    @Override
    public void rsCreateRenderState() throws ImageAccessException {
        // Like every other method here, the rs commands keep no state locally, so the currently
        // selected object, material and texture exist only in the target.
        getDelegee().rsCreateRenderState();
    }

    @Override
    public void rsSelectDefaultObject() throws ImageAccessException {
        getDelegee().rsSelectDefaultObject();
    }

    @Override
    public void rsSelectObject(@NotNull final String object,
                               @NotNull final ObjectSelFailEnum fail) throws ImageAccessException {
        // The fail enum is forwarded with the object name, so how a failed selection is handled is
        // decided by the target.
        getDelegee().rsSelectObject(object, fail);
    }

    @Override
    public void rsSelectObjectXY(final int x,
                                 final int y,
                                 final int level,
                                 @NotNull final ObjectSelFailEnum fail) throws ImageAccessException {
        // The coordinates and the level are ints and are passed without range checks.
        getDelegee().rsSelectObjectXY(x, y, level, fail);
    }

    @Override
    public void rsCreateMaterial(@NotNull final String name) throws ImageAccessException {
        getDelegee().rsCreateMaterial(name);
    }

    @Override
    public void rsLoadTemplateDefault(@NotNull final Material template) throws ImageAccessException {
        // The Material template reference is forwarded without a copy, so the target receives the
        // caller's object.
        getDelegee().rsLoadTemplateDefault(template);
    }

    @Override
    public void rsLoadTemplateName(@NotNull final String vignette,
                                   @NotNull final String name) throws ImageAccessException {
        getDelegee().rsLoadTemplateName(vignette, name);
    }

    @Override
    public void rsLoadTemplateId(@NotNull final String vignette, final int id) throws ImageAccessException {
        getDelegee().rsLoadTemplateId(vignette, id);
    }

    @Override
    public void rsLoadMaterialName(@NotNull final String vignette,
                                   @NotNull final String name) throws ImageAccessException {
        getDelegee().rsLoadMaterialName(vignette, name);
    }

    @Override
    public void rsLoadMaterialId(@NotNull final String vignette, final int id) throws ImageAccessException {
        getDelegee().rsLoadMaterialId(vignette, id);
    }

    @Override
    public void rsSetMaterialProps(@NotNull final Material props) throws ImageAccessException {
        getDelegee().rsSetMaterialProps(props);
    }

    @Override
    public void rsMoveDecal(final double x, final double y) throws ImageAccessException {
        getDelegee().rsMoveDecal(x, y);
    }

    @Override
    public void rsApplyMap(@NotNull final MapSlotEnum slot,
                           @NotNull final MapSlotEnum remap,
                           @NotNull final Color color,
                           @NotNull final Color bgc) throws ImageAccessException {
        // Both colours and both map slots are forwarded in declared order; the slot and the remap
        // slot are separate enum values.
        getDelegee().rsApplyMap(slot, remap, color, bgc);
    }

    @Override
    public void rsCreateTexture(@NotNull final String name) throws ImageAccessException {
        getDelegee().rsCreateTexture(name);
    }

    @Override
    public void rsSetTextureAnchor(final double x, final double y) throws ImageAccessException {
        getDelegee().rsSetTextureAnchor(x, y);
    }

    @Override
    public void rsSetTextureResolution(final double resolution) throws ImageAccessException {
        getDelegee().rsSetTextureResolution(resolution);
    }

    @Override
    public void rsSetTextureModelSize(final double width, final double height) throws ImageAccessException {
        getDelegee().rsSetTextureModelSize(width, height);
    }

    @Override
    public void rsSetTextureProps(@NotNull final Texture props) throws ImageAccessException {
        // The Texture reference is handed over as is, just as rsSetMaterialProps hands over its
        // Material.
        getDelegee().rsSetTextureProps(props);
    }

    @Override
    public void rsApplyTexture(@NotNull final MapSlotEnum slot) throws ImageAccessException {
        getDelegee().rsApplyTexture(slot);
    }

    @Override
    public void rsApplyMaterial(final int subId) throws ImageAccessException {
        getDelegee().rsApplyMaterial(subId);
    }

    @Override
    public void rsShowAllObjects() throws ImageAccessException {
        getDelegee().rsShowAllObjects();
    }

    @Override
    public void rsChangeObjectVisibility(@NotNull final VisibilityEnum visibility) throws ImageAccessException {
        // The visibility enum value reaches the target unchanged; rsShowAllObjects above is the
        // variant that takes no operand.
        getDelegee().rsChangeObjectVisibility(visibility);
    }
}
