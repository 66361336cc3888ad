package com.weldezo.is.sleng;

import com.weldezo.is.sleng.ir.MapSlotEnum;
import com.weldezo.is.sleng.ir.Material;
import com.weldezo.is.sleng.ir.ObjectSelFailEnum;
import com.weldezo.is.sleng.ir.RenderView;
import com.weldezo.is.sleng.ir.Texture;
import com.weldezo.is.sleng.ir.VisibilityEnum;
import com.weldezo.is.util.Size;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

import static com.weldezo.is.util.error.Scaffold.error;

/**
 * Prints each command as one line: its name, then its operands. With printEmbeddedCode the code of
 * an embed command follows it, indented; without it the listing has one line per command, as
 * SlengDebugger needs.
 */
public class SlengPrinter implements Sleng {

    /**
     * Added once for each level of embed nesting. For example, code embedded twice deep starts its
     * lines with four spaces.
     */
    private static final String INDENT = "  ";

    private final PrintWriter out;
    private final boolean printEmbeddedCode;
    /**
     * The prefix put before every line from this printer. It is empty at the top level and grows
     * by INDENT in each nested printer.
     */
    private final String indent;

    public SlengPrinter(@NotNull final PrintWriter out, final boolean printEmbeddedCode) {
        // Public instances always start at the top level; only embed creates indented printers,
        // through the private constructor.
        this(out, printEmbeddedCode, "");
    }

    private SlengPrinter(@NotNull final PrintWriter out, final boolean printEmbeddedCode, @NotNull final String indent) {
        this.out = out;
        this.printEmbeddedCode = printEmbeddedCode;
        this.indent = indent;
    }

    /**
     * The listing of the code, embedded code included.
     */
    @NotNull
    public static String decompileCode(@NotNull final byte[] code) {
        // The StringWriter collects the whole listing in memory, and the writer is flushed before
        // its text is read.
        final StringWriter buffer = new StringWriter();
        final PrintWriter out = new PrintWriter(buffer);
        // The flag is always true here, so embedded code is listed in full, at every depth.
        run(code, new SlengPrinter(out, true));
        out.flush();
        return buffer.toString();
    }

    private static void run(@NotNull final byte[] code, @NotNull final SlengPrinter printer) {
        try {
            // Each call creates a new interpreter over an in-memory stream of the given bytes, and
            // every command it reads comes back to the printer's methods.
            new SlengCodeInterpreter(printer).run(new ByteArrayInputStream(code));
        } catch (IOException e) {
            throw error(e);
        } catch (ImageAccessException e) {
            throw error(e);
        }
    }

    private void print(@NotNull final String command, @NotNull final Object... operands) {
        // Each line starts with the indent, then the name, then the operands, the first after a
        // space and the rest after commas. For example, crop with 1.0, 2.0, 3.0, 4.0, false gives
        // "crop 1.0, 2.0, 3.0, 4.0, false", and a command with no operands prints its name alone.
        final StringBuilder line = new StringBuilder(indent).append(command);
        for (int i = 0; i < operands.length; i++) {
            line.append(i == 0 ? " " : ", ");
            if (operands[i] instanceof String) {
                // quoted, so that an empty string shows
                line.append('"').append(operands[i]).append('"');
            } else if (operands[i] instanceof byte[]) {
                // Arrays print only their size, so a 512-byte code block shows as "512 bytes" and
                // its content is not dumped.
                line.append(((byte[]) operands[i]).length).append(" bytes");
            } else {
                // Other values print through StringBuilder.append(Object). A null operand fails
                // both instanceof tests and prints as null without quotes, so it stays distinct
                // from the quoted string "null".
                line.append(operands[i]);
            }
        }
        out.println(line);
    }

    @Override
    public void dispose() {
        // The writer is flushed but not closed; it stays open for whoever passed it in.
        out.flush();
    }

    @Override
    public void debug() {
        print("debug");
    }

    @Override
    public void addHotSpot(final HotSpot hotSpot) {
        print("addHotSpot", hotSpot);
    }

    @Override
    public void comment(final String comment) {
        // A null comment prints unquoted, and an empty one prints as two quotes.
        print("comment", comment);
    }

    @Override
    public void setViewProps(@NotNull final ViewProps viewProps) {
        print("setViewProps", viewProps);
    }

    @Override
    public void setJpegSize(final int jpegSize) {
        // Ints and booleans print in their plain Java form, and enums print through their
        // toString.
        print("setJpegSize", jpegSize);
    }

    @Override
    public void setJpegProgressiveScanType(final JpegProgressiveScanEnum scanType) {
        print("setJpegProgressiveScanType", scanType);
    }

    @Override
    public void setColormapped(final boolean doColormapped) {
        print("setColormapped", doColormapped);
    }

    @Override
    public void setDigimarcProps(final DigimarcId digimarcId, final DigimarcInfo digimarcInfo) {
        // Compound values such as these properties print through their own toString, so the
        // listing shows whatever that method produces.
        print("setDigimarcProps", digimarcId, digimarcInfo);
    }

    @Override
    public void setQuantizeColorProps(final QuantizeColorPaletteTypeEnum palette,
                                      final QuantizeColorDitherEnum dither,
                                      final int numColors,
                                      final QuantizeColorSet colorList) {
        print("setQuantizeColorProps", palette, dither, numColors, colorList);
    }

    @Override
    public void setDefaultOutputProfiles(@NotNull final ColorProfileSet profiles) {
        print("setDefaultOutputProfiles", profiles);
    }

    @Override
    public void setColorSpace(@NotNull final ColorSpace colorSpace) {
        // No override declares ImageAccessException, because printing never raises it, and Java
        // lets an override drop a checked exception.
        print("setColorSpace", colorSpace);
    }

    @Override
    public void setColorConvertOptions(@NotNull final ColorConvertOptions options) {
        print("setColorConvertOptions", options);
    }

    @Override
    public void setResamplingSpec(final ResamplingModeEnum resMode, final double resPrefilter) {
        print("setResamplingSpec", resMode, resPrefilter);
    }

    @Override
    public void peekLayer(final int offset) {
        print("peekLayer", offset);
    }

    @Override
    public void setLayer(final int offset) {
        print("setLayer", offset);
    }

    @Override
    public void cloneLayer(final int offset) {
        // The offset is printed as given; since the printer keeps no stack, an offset the
        // interpreter would reject still lists normally.
        print("cloneLayer", offset);
    }

    @Override
    public void loadBase(final int offset) {
        print("loadBase", offset);
    }

    @Override
    public void storeBase(final int offset) {
        print("storeBase", offset);
    }

    @Override
    public void alignBase(final int offset) {
        print("alignBase", offset);
    }

    @Override
    public void createBase(final int offset) {
        print("createBase", offset);
    }

    @Override
    public void pushBase() {
        // Base and stack commands without operands print as a bare name.
        print("pushBase");
    }

    @Override
    public void popBase() {
        print("popBase");
    }

    @Override
    public void openBase() {
        print("openBase");
    }

    @Override
    public void dropBase() {
        print("dropBase");
    }

    @Override
    public void norm() {
        print("norm");
    }

    @Override
    public void aspectNorm() {
        print("aspectNorm");
    }

    @Override
    public void physical() {
        print("physical");
    }

    @Override
    public void dup() {
        print("dup");
    }

    @Override
    public void drop() {
        print("drop");
    }

    @Override
    public void swap() {
        print("swap");
    }

    @Override
    public void extractAlpha() {
        print("extractAlpha");
    }

    @Override
    public void removeAlpha() {
        print("removeAlpha");
    }

    @Override
    public void embed(final byte[] code,
                      final CacheStorageEnum cacheStorage,
                      final boolean cachePyramidLevels) {
        // The header line comes first and shows the code size, the cache storage and the flag. The
        // nested listing, if any, follows it.
        print("embed", code, cacheStorage, cachePyramidLevels);
        if (printEmbeddedCode) {
            // The nested printer shares the writer and forces full listing, so embeds inside
            // embeds also expand, each two spaces deeper. Lines from every level interleave on the
            // same writer in reading order.
            run(code, new SlengPrinter(out, true, indent + INDENT));
        }
    }

    @Override
    public void openImage(final String path) {
        // The two openImage overloads share a name and are told apart by operand count: one path,
        // or a path with width and height.
        print("openImage", path);
    }

    @Override
    public void openImage(final String path, final int width, final int height) {
        print("openImage", path, width, height);
    }

    @Override
    public void openURL(final URL url, final boolean validation) {
        // The URL prints through its toString and is not quoted, since it is not a String.
        print("openURL", url, validation);
    }

    @Override
    public void openSolid(final double width, final double height, final ColorSpec layerColor) {
        print("openSolid", width, height, layerColor);
    }

    @Override
    public void insertLayer(final Layer layer) {
        print("insertLayer", layer);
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
                         final double yScale) {
        // All nine operands appear in parameter order; the size and the text objects print through
        // their own toString.
        print("openText", size, layerColor, bgColor, text, attr, pathAttr, inputProfiles, xScale, yScale);
    }

    @Override
    public void openFxg(@NotNull final String path,
                        @NotNull final String query,
                        @NotNull final byte[] versionKey) {
        // The path and the query are quoted, and the versionKey array shows only its length.
        print("openFxg", path, query, versionKey);
    }

    @Override
    public void openSvg(final double width,
                        final double height,
                        final String svgId,
                        final byte[] document,
                        final double xScale,
                        final double yScale) {
        // The svgId is quoted and the document shows as a byte count between the sizes and the
        // scale factors.
        print("openSvg", width, height, svgId, document, xScale, yScale);
    }

    @Override
    public void setDefaultInputProfiles(@NotNull final ColorProfileSet profiles) {
        print("setDefaultInputProfiles", profiles);
    }

    @Override
    public void setInputProfile(final String profile) {
        print("setInputProfile", profile);
    }

    @Override
    public void setResolution(final double resolution) {
        print("setResolution", resolution);
    }

    @Override
    public void clip(@NotNull final String path,
                     final boolean invert,
                     final double xScale,
                     final double yScale) {
        // The path string is quoted, so a clip by an empty path remains visible in the listing.
        print("clip", path, invert, xScale, yScale);
    }

    @Override
    public void clipNamedPath(@NotNull final NamedPaths namedPaths, final boolean invert) {
        print("clipNamedPath", namedPaths, invert);
    }

    @Override
    public void cropNamedPath(@NotNull final NamedPaths namedPaths) {
        print("cropNamedPath", namedPaths);
    }

    @Override
    public void crop(final double x,
                     final double y,
                     final double width,
                     final double height,
                     final boolean subPixel) {
        print("crop", x, y, width, height, subPixel);
    }

    @Override
    public void cropToContent() {
        print("cropToContent");
    }

    @Override
    public void cropUnion(final boolean subPixel) {
        print("cropUnion", subPixel);
    }

    @Override
    public void extend(final double left, final double up, final double right, final double down) {
        print("extend", left, up, right, down);
    }

    @Override
    public void scale(final double xScale, final double yScale) {
        // All three scale overloads print the name scale and differ only in operand count: one
        // factor, two factors, or four operands with the fit and scale modes.
        print("scale", xScale, yScale);
    }

    @Override
    public void affine(final double a11,
                       final double a12,
                       final double a13,
                       final double d,
                       final double tx,
                       final double ty) {
        // The coefficients print in parameter order, so a listing line can be mapped back to a11,
        // a12, a13, d, tx, ty by position.
        print("affine", a11, a12, a13, d, tx, ty);
    }

    @Override
    public void perspective(@NotNull final PerspectiveQuad quad,
                            @NotNull final String renderSettings,
                            final boolean allowPrescaling,
                            final boolean preserveAnchor) {
        // The renderSettings string is quoted, and the quad prints through its own toString.
        print("perspective", quad, renderSettings, allowPrescaling, preserveAnchor);
    }

    @Override
    public void blur(final double radius) {
        print("blur", radius);
    }

    @Override
    public void addNoise(final int amount,
                         final NoiseDistributionEnum distribution,
                         final boolean grayscale) {
        // The noise amount prints as an int, with no decimal point, unlike the double operands
        // elsewhere.
        print("addNoise", amount, distribution, grayscale);
    }

    @Override
    public void dilate(final double radius) {
        print("dilate", radius);
    }

    @Override
    public void dilateMask(final double radius, final boolean useSameRadiusAtAllScales) {
        print("dilateMask", radius, useSameRadiusAtAllScales);
    }

    @Override
    public void colorBalance(final double red, final double green, final double blue) {
        print("colorBalance", red, green, blue);
    }

    @Override
    public void colorize(final Color color, final boolean adjustBrightness, final double contrast) {
        print("colorize", color, adjustBrightness, contrast);
    }

    @Override
    public void colorize2(final Color color) {
        print("colorize2", color);
    }

    @Override
    public void brightnessContrast(final double brightness, final double contrast) {
        print("brightnessContrast", brightness, contrast);
    }

    @Override
    public void contrast(final double contrast) {
        print("contrast", contrast);
    }

    @Override
    public void blurSharpen(final double blurSharpen) {
        print("blurSharpen", blurSharpen);
    }

    @Override
    public void hls(final double hue, final double lightness, final double saturation) {
        print("hls", hue, lightness, saturation);
    }

    @Override
    public void sharpen(final double amount) {
        print("sharpen", amount);
    }

    @Override
    public void unsharpMask(final double amount,
                            final double radius,
                            final double threshold,
                            final boolean lightnessOnly) {
        print("unsharpMask", amount, radius, threshold, lightnessOnly);
    }

    @Override
    public void unsharpMaskSameRadius(final double amount,
                                      final double radius,
                                      final double threshold,
                                      final boolean lightnessOnly,
                                      final boolean useSameParametersAtAllScales) {
        // All five operands print; the flag that separates this command from unsharpMask is the
        // last one.
        print("unsharpMaskSameRadius", amount, radius, threshold, lightnessOnly, useSameParametersAtAllScales);
    }

    @Override
    public void rotate(final double angle) {
        print("rotate", angle);
    }

    @Override
    public void scale(final double factor) {
        print("scale", factor);
    }

    @Override
    public void scale(final double width,
                      final double height,
                      final FitModeEnum fitMode,
                      final ScaleEnum scaleMode) {
        print("scale", width, height, fitMode, scaleMode);
    }

    @Override
    public void scaleWithRAR(final double width,
                             final double height,
                             final double rar,
                             final ScaleEnum mode) {
        print("scaleWithRAR", width, height, rar, mode);
    }

    @Override
    public void move(final double xOfs, final double yOfs) {
        print("move", xOfs, yOfs);
    }

    @Override
    public void invert(final CompEnum comp) {
        print("invert", comp);
    }

    @Override
    public void merge(@NotNull final MergeOrderEnum order,
                      @NotNull final BlendModeEnum blend,
                      final boolean subPixel) {
        // The order and blend enums print by toString before the subPixel flag.
        print("merge", order, blend, subPixel);
    }

    @Override
    public void mask(final boolean invert) {
        print("mask", invert);
    }

    @Override
    public void opacity(final double opacity) {
        print("opacity", opacity);
    }

    @Override
    public void fillColor(final Color color) {
        print("fillColor", color);
    }

    @Override
    public void irOpenVignette(@NotNull final String vignette) {
        // The ir strings are quoted, which marks where each string operand begins and ends.
        print("irOpenVignette", vignette);
    }

    @Override
    public void irSetDefaultVignetteProfile(@NotNull final String profile) {
        print("irSetDefaultVignetteProfile", profile);
    }

    @Override
    public void irOpenImage(@NotNull final String image) {
        print("irOpenImage", image);
    }

    @Override
    public void irApplyRenderState(@NotNull final RenderView renderView) {
        print("irApplyRenderState", renderView);
    }

    @Override
    public void rsCreateRenderState() {
        print("rsCreateRenderState");
    }

    @Override
    public void rsSelectDefaultObject() {
        print("rsSelectDefaultObject");
    }

    @Override
    public void rsSelectObject(@NotNull final String object, @NotNull final ObjectSelFailEnum fail) {
        // The object name is quoted and the fail mode follows as an enum.
        print("rsSelectObject", object, fail);
    }

    @Override
    public void rsSelectObjectXY(final int x,
                                 final int y,
                                 final int level,
                                 @NotNull final ObjectSelFailEnum fail) {
        // The coordinates and the level print as ints, followed by the fail mode.
        print("rsSelectObjectXY", x, y, level, fail);
    }

    @Override
    public void rsCreateMaterial(@NotNull final String name) {
        print("rsCreateMaterial", name);
    }

    @Override
    public void rsLoadTemplateDefault(@NotNull final Material template) {
        print("rsLoadTemplateDefault", template);
    }

    @Override
    public void rsLoadTemplateName(@NotNull final String vignette, @NotNull final String name) {
        print("rsLoadTemplateName", vignette, name);
    }

    @Override
    public void rsLoadTemplateId(@NotNull final String vignette, final int id) {
        // The vignette is quoted and the id prints unquoted, which tells the Id variants from the
        // Name variants with two quoted strings.
        print("rsLoadTemplateId", vignette, id);
    }

    @Override
    public void rsLoadMaterialName(@NotNull final String vignette, @NotNull final String name) {
        print("rsLoadMaterialName", vignette, name);
    }

    @Override
    public void rsLoadMaterialId(@NotNull final String vignette, final int id) {
        print("rsLoadMaterialId", vignette, id);
    }

    @Override
    public void rsSetMaterialProps(@NotNull final Material props) {
        print("rsSetMaterialProps", props);
    }

    @Override
    public void rsMoveDecal(final double x, final double y) {
        print("rsMoveDecal", x, y);
    }

    @Override
    public void rsApplyMap(@NotNull final MapSlotEnum slot,
                           @NotNull final MapSlotEnum remap,
                           @NotNull final Color color,
                           @NotNull final Color bgc) {
        // Both slots print before both colours, matching the parameter order.
        print("rsApplyMap", slot, remap, color, bgc);
    }

    @Override
    public void rsCreateTexture(@NotNull final String name) {
        print("rsCreateTexture", name);
    }

    @Override
    public void rsSetTextureAnchor(final double x, final double y) {
        print("rsSetTextureAnchor", x, y);
    }

    @Override
    public void rsSetTextureResolution(final double resolution) {
        print("rsSetTextureResolution", resolution);
    }

    @Override
    public void rsSetTextureModelSize(final double width, final double height) {
        print("rsSetTextureModelSize", width, height);
    }

    @Override
    public void rsSetTextureProps(@NotNull final Texture props) {
        // The Texture prints through its toString, just as the Material does in
        // rsSetMaterialProps.
        print("rsSetTextureProps", props);
    }

    @Override
    public void rsApplyTexture(@NotNull final MapSlotEnum slot) {
        print("rsApplyTexture", slot);
    }

    @Override
    public void rsApplyMaterial(final int subId) {
        print("rsApplyMaterial", subId);
    }

    @Override
    public void rsShowAllObjects() {
        print("rsShowAllObjects");
    }

    @Override
    public void rsChangeObjectVisibility(@NotNull final VisibilityEnum visibility) {
        // The last command prints the visibility enum; like every command here, it changes no
        // state.
        print("rsChangeObjectVisibility", visibility);
    }
}
