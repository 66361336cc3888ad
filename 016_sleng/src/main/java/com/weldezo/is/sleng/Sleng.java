/*
 * Declares each SLENG image command as one method, so the same sequence of calls can be recorded
 * as byte code, replayed from it or executed. SlengCodeInterpreter.execute maps each op code to
 * one call and reads the operands as Java evaluates arguments, left to right. The parameter order
 * of each method is therefore also the order of its operands in the byte code. Enum operands that
 * travel as ordinals tie the constant order of those enums to the code as well.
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
 * The SLENG commands. SlengCodeGenerator writes them as byte code, SlengCodeInterpreter reads the
 * byte code back into calls of another Sleng, and Engine executes them on layers.
 */
public interface Sleng {

    void dispose();

    /**
     * When an Engine is the target, SlengCodeInterpreter.run opens a SlengDebugger just before
     * this command runs, so the debugger's listing starts with it.
     */
    void debug();

    void addHotSpot(HotSpot hotSpot);

    /**
     * The interpreter reads the text back with a single readUTF, not the part-counted form used
     * for URLs and FXG queries.
     */
    void comment(String comment);

    /**
     * The interpreter decodes the operand with ViewProps.viewPropsSerializer().
     */
    void setViewProps(@NotNull ViewProps viewProps);

    void setJpegSize(int jpegSize);

    void setJpegProgressiveScanType(JpegProgressiveScanEnum scanType);

    void setColormapped(boolean doColormapped);

    void setDigimarcProps(DigimarcId digimarcId, DigimarcInfo digimarcInfo);

    /**
     * The operands arrive in parameter order: palette type, dither, the int color count, and then
     * the color set.
     */
    void setQuantizeColorProps(QuantizeColorPaletteTypeEnum palette,
                               QuantizeColorDitherEnum dither,
                               int numColors,
                               QuantizeColorSet colorList);

    void setDefaultOutputProfiles(@NotNull ColorProfileSet profiles);

    void setColorSpace(@NotNull ColorSpace colorSpace) throws ImageAccessException;

    void setColorConvertOptions(@NotNull ColorConvertOptions options);

    /**
     * The mode arrives as an int index into ResamplingModeEnum's constants, followed by the
     * prefilter double.
     */
    void setResamplingSpec(ResamplingModeEnum resMode, double resPrefilter);

    /**
     * This and the other layer and base commands that take an offset receive it as one four-byte
     * int. They declare no ImageAccessException.
     */
    void peekLayer(int offset);

    /**
     * In ScaleStack the same move is made with depth 0 as the top entry.
     */
    void setLayer(int offset);

    void cloneLayer(int offset) throws ImageAccessException;

    void loadBase(int offset);

    void storeBase(int offset);

    void alignBase(int offset);

    void createBase(int offset);

    void pushBase();

    void popBase();

    void openBase();

    void dropBase();

    void norm();

    void aspectNorm();

    void physical();

    /**
     * dup and drop can throw ImageAccessException, but swap cannot.
     */
    void dup() throws ImageAccessException;

    void drop() throws ImageAccessException;

    void swap();

    void extractAlpha() throws ImageAccessException;

    void removeAlpha() throws ImageAccessException;

    /**
     * The code array arrives as an int length followed by that many bytes. The cache storage and
     * the pyramid flag follow it. The interpreter passes the array on without running it itself.
     */
    void embed(byte[] code,
               CacheStorageEnum cacheStorage,
               boolean cachePyramidLevels) throws ImageAccessException;

    /**
     * Issued for OPEN_IMAGE; the sized overload is issued for OPEN_IMAGE_SIZED. That overload
     * takes int sizes, whereas openSolid takes doubles.
     */
    void openImage(String path) throws ImageAccessException;

    void openImage(String path, int width, int height) throws ImageAccessException;

    /**
     * The interpreter rebuilds the URL from a part-counted string, so a URL longer than one
     * writeUTF string still arrives whole. An unparsable string raises MalformedURLException
     * before this is called.
     */
    void openURL(URL url, boolean validation) throws ImageAccessException;

    void openSolid(double width, double height, ColorSpec layerColor) throws ImageAccessException;

    void insertLayer(Layer layer);

    /**
     * Nine operands arrive in parameter order. The size comes first, then the layer and background
     * colors, the text and its text and path attributes, the input profiles, and last the x and y
     * scale.
     */
    void openText(Size size,
                  ColorSpec layerColor,
                  ColorSpec bgColor,
                  Text text,
                  TextAttrSpec attr,
                  PathAttrSpec pathAttr,
                  ColorProfileSet inputProfiles,
                  double xScale,
                  double yScale) throws ImageAccessException;

    /**
     * The path is one readUTF string and the query is part-counted. The version key arrives as a
     * length-prefixed byte array.
     */
    void openFxg(@NotNull String path,
                 @NotNull String query,
                 @NotNull byte[] versionKey) throws ImageAccessException;

    /**
     * The SVG document arrives as a length-prefixed byte array between the id string and the two
     * scale doubles.
     */
    void openSvg(double width,
                 double height,
                 String svgId,
                 byte[] document,
                 double xScale,
                 double yScale) throws ImageAccessException;

    void setDefaultInputProfiles(@NotNull ColorProfileSet profiles) throws ImageAccessException;

    void setInputProfile(String profile) throws ImageAccessException;

    void setResolution(double resolution) throws ImageAccessException;

    void clip(@NotNull String path, boolean invert, double xScale, double yScale) throws ImageAccessException;

    void clipNamedPath(@NotNull NamedPaths namedPaths, boolean invert) throws ImageAccessException;

    void cropNamedPath(@NotNull NamedPaths namedPaths) throws ImageAccessException;

    void crop(double x, double y, double width, double height, boolean subPixel) throws ImageAccessException;

    void cropToContent() throws ImageAccessException;

    void cropUnion(boolean subPixel) throws ImageAccessException;

    void extend(double left, double up, double right, double down) throws ImageAccessException;

    /**
     * Issued for SCALE. The one-factor overload is issued for SCALE_FACTOR and the sized overload
     * for SCALE_TO_SIZE.
     */
    void scale(double xScale, double yScale) throws ImageAccessException;

    /**
     * The six doubles are read in this parameter order, so swapping two parameters here without
     * changing the generator would feed the matrix entries into the wrong slots.
     */
    void affine(double a11,
                double a12,
                double a13,
                double d,
                double tx,
                double ty) throws ImageAccessException;

    /**
     * The quad is decoded by its own serializer. The render settings string and the two flags
     * follow it, in parameter order.
     */
    void perspective(@NotNull PerspectiveQuad quad,
                     @NotNull String renderSettings,
                     boolean allowPrescaling,
                     boolean preserveAnchor) throws ImageAccessException;

    void blur(double radius) throws ImageAccessException;

    void addNoise(int amount,
                  NoiseDistributionEnum distribution,
                  boolean grayscale) throws ImageAccessException;

    void dilate(double radius) throws ImageAccessException;

    void dilateMask(double radius, boolean useSameRadiusAtAllScales) throws ImageAccessException;

    void colorBalance(double red, double green, double blue) throws ImageAccessException;

    void colorize(Color color, boolean adjustBrightness, double contrast) throws ImageAccessException;

    void colorize2(Color color) throws ImageAccessException;

    void brightnessContrast(double brightness, double contrast) throws ImageAccessException;

    void contrast(double contrast) throws ImageAccessException;

    void blurSharpen(double blurSharpen) throws ImageAccessException;

    void hls(double hue, double lightness, double saturation) throws ImageAccessException;

    void sharpen(double amount) throws ImageAccessException;

    void unsharpMask(double amount,
                     double radius,
                     double threshold,
                     boolean lightnessOnly) throws ImageAccessException;

    void unsharpMaskSameRadius(double amount,
                               double radius,
                               double threshold,
                               boolean lightnessOnly,
                               boolean useSameParametersAtAllScales) throws ImageAccessException;

    void rotate(double angle) throws ImageAccessException;

    void scale(double factor) throws ImageAccessException;

    /**
     * The fit mode and the scale policy each decode themselves; ScaleEnum reads an int ordinal.
     */
    void scale(double width,
               double height,
               FitModeEnum fitMode,
               ScaleEnum scaleMode) throws ImageAccessException;

    /**
     * The interpreter reads the mode with ScaleEnum.read, an int index into its three constants.
     */
    void scaleWithRAR(double width, double height, double rar, ScaleEnum mode) throws ImageAccessException;

    void move(double xOfs, double yOfs);

    void invert(CompEnum comp) throws ImageAccessException;

    /**
     * The order and the blend arrive as int indexes into their enums' constants, followed by the
     * subpixel flag.
     */
    void merge(@NotNull MergeOrderEnum order,
               @NotNull BlendModeEnum blend,
               boolean subPixel) throws ImageAccessException;

    void mask(boolean invert) throws ImageAccessException;

    void opacity(double opacity) throws ImageAccessException;

    void fillColor(Color color);

    void irOpenVignette(@NotNull String vignette) throws ImageAccessException;

    void irSetDefaultVignetteProfile(@NotNull String profile) throws ImageAccessException;

    void irOpenImage(@NotNull String image) throws ImageAccessException;

    void irApplyRenderState(@NotNull RenderView renderView) throws ImageAccessException;

    void rsCreateRenderState() throws ImageAccessException;

    void rsSelectDefaultObject() throws ImageAccessException;

    void rsSelectObject(@NotNull String object, @NotNull ObjectSelFailEnum fail) throws ImageAccessException;

    /**
     * The interpreter reads x, y and level as ints, then the failure policy as an
     * ObjectSelFailEnum index.
     */
    void rsSelectObjectXY(int x,
                          int y,
                          int level,
                          @NotNull ObjectSelFailEnum fail) throws ImageAccessException;

    void rsCreateMaterial(@NotNull String name) throws ImageAccessException;

    void rsLoadTemplateDefault(@NotNull Material template) throws ImageAccessException;

    void rsLoadTemplateName(@NotNull String vignette, @NotNull String name) throws ImageAccessException;

    void rsLoadTemplateId(@NotNull String vignette, int id) throws ImageAccessException;

    void rsLoadMaterialName(@NotNull String vignette, @NotNull String name) throws ImageAccessException;

    void rsLoadMaterialId(@NotNull String vignette, int id) throws ImageAccessException;

    void rsSetMaterialProps(@NotNull Material props) throws ImageAccessException;

    void rsMoveDecal(double x, double y) throws ImageAccessException;

    /**
     * The two colors are decoded with ColorSerializer.COLOR_SERIALIZER, not with the Color.read
     * used for fillColor and colorize.
     */
    void rsApplyMap(@NotNull MapSlotEnum slot,
                    @NotNull MapSlotEnum remap,
                    @NotNull Color color,
                    @NotNull Color bgc) throws ImageAccessException;

    void rsCreateTexture(@NotNull String name) throws ImageAccessException;

    void rsSetTextureAnchor(double x, double y) throws ImageAccessException;

    void rsSetTextureResolution(double resolution) throws ImageAccessException;

    void rsSetTextureModelSize(double width, double height) throws ImageAccessException;

    void rsSetTextureProps(@NotNull Texture props) throws ImageAccessException;

    void rsApplyTexture(@NotNull MapSlotEnum slot) throws ImageAccessException;

    void rsApplyMaterial(int subId) throws ImageAccessException;

    void rsShowAllObjects() throws ImageAccessException;

    void rsChangeObjectVisibility(@NotNull VisibilityEnum visibility) throws ImageAccessException;
}
