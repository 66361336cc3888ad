package com.weldezo.is.sleng;

import com.weldezo.is.sleng.ir.MapSlotEnum;
import com.weldezo.is.sleng.ir.Material;
import com.weldezo.is.sleng.ir.ObjectSelFailEnum;
import com.weldezo.is.sleng.ir.RenderView;
import com.weldezo.is.sleng.ir.Texture;
import com.weldezo.is.sleng.ir.VisibilityEnum;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.serializers.Serializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Each command method appends one opcode byte and then its operands in a fixed order. The reader
 * decodes by that same order, so changing an opcode value, the operand order or an operand type
 * breaks existing code.
 */
public class SlengCodeGenerator implements Sleng, SlengCode {
    private final boolean doComments;
    private final boolean doHotSpots;

    /**
     * Holds every command written since construction or since the last reset().
     */
    private final ByteArrayOutputStream buffer;
    private final SlengOutputStream out;

    /**
     * The maximum number of characters per part in the chunked writeUTF below.
     */
    private static final int URL_PART_LENGTH = 16000;

    public SlengCodeGenerator(final boolean doComments, final boolean doHotSpots) {
        this.doComments = doComments;
        this.doHotSpots = doHotSpots;

        buffer = new ByteArrayOutputStream();
        out = new SlengOutputStream(buffer);
    }

    public boolean isDoComments() {
        return doComments;
    }

    public boolean isDoHotSpots() {
        return doHotSpots;
    }

    @Override
    public void dispose() {
    }

    // debugging

    @Override
    public void debug() {
        out.writeByte(DEBUG);
    }

    // hotspots

    @Override
    public void addHotSpot(HotSpot hotSpot) {
        // Hot spots are dropped entirely when doHotSpots is false, so the stream then holds no
        // opcode 41.
        if (doHotSpots) {
            out.writeByte(ADD_HOT_SPOT);
            out.write(hotSpot);
        }
    }

    @Override
    public void comment(String comment) {
        // Comments are dropped entirely when doComments is false, so the stream then holds no
        // opcode 23.
        if (doComments) {
            out.writeByte(COMMENT);
            out.writeUTF(comment);
        }
    }

    // IS specific commands

    /**
     * Set options for subsequent renditions
     * <p/>
     * Must be first command in a command list, if given at all.
     *
     * @param viewProps encoded viewer properties
     */
    @Override
    public void setViewProps(@NotNull final ViewProps viewProps) {
        out.writeByte(SET_VIEW_PROPS);
        // Uses the private write helper, which takes the serializer first and turns an IOException
        // into an AssertionError.
        write(ViewProps.viewPropsSerializer(), viewProps);
    }

    /**
     * Set the default size (number of pixels) to allocate in the cache for the JPEG object
     * holding the decompressed pixels.  If only the image size is allocated initially for the
     * JPEG object, the cache entry may need to be expanded, possibly multiple times, if there is a
     * progressive JPEG.
     *
     * @param jpegSize JPEG size
     */
    @Override
    public void setJpegSize(final int jpegSize) {
        // Zero or negative sizes emit nothing.
        if (jpegSize > 0) {
            out.writeByte(SET_JPEG_SIZE);
            out.writeInt(jpegSize);
        }
    }

    /**
     * Set the scan type to use for decompressing progressive JPEGs
     *
     * @param scanType JPEG progressive scan type
     */
    @Override
    public void setJpegProgressiveScanType(final JpegProgressiveScanEnum scanType) {
        // AUTO emits nothing, so a stream without opcode 127 carries no explicit scan type.
        if (scanType != JpegProgressiveScanEnum.AUTO) {
            out.writeByte(SET_JPEG_PROGRESSIVE_SCAN_TYPE);
            out.writeEnum(scanType);
        }
    }

    /**
     * Set colormapped output.
     *
     * @param doColormapped true to colormap output image to maximum 256 colors
     */
    @Override
    public void setColormapped(final boolean doColormapped) {
        // Only true is ever emitted, so the boolean operand written here is always true. false
        // produces no command at all.
        if (doColormapped) {
            out.writeByte(SET_COLORMAPPED);
            out.writeBoolean(doColormapped);
        }
    }

    /**
     * Embed digimarc watermark.
     *
     * @param digimarcId   Digimarc id must follow the immediately folowing open, i.e. reside in first vignette
     *                     object
     * @param digimarcInfo Digimarc encoding information
     */
    @Override
    public void setDigimarcProps(final DigimarcId digimarcId, final DigimarcInfo digimarcInfo) {
        out.writeByte(SET_DIGIMARC_PROPS);
        out.write(digimarcId, DigimarcIdSerializer.SERIALIZER);
        out.write(digimarcInfo, DigimarcInfoSerializer.digimarcInfoSerializer());
    }

    /**
     * Create 8-Bit indexed color image, subsequent pipeline stages will run in indexed color space.
     *
     * @param palette   color palette type
     * @param dither    color dither algorithm
     * @param numColors number of colors, max. 256
     * @param colorList user defined color set, used if palette type is custom color set, ignored otherwise
     */
    @Override
    public void setQuantizeColorProps(final QuantizeColorPaletteTypeEnum palette,
                                      final QuantizeColorDitherEnum dither,
                                      final int numColors,
                                      final QuantizeColorSet colorList) {
        out.writeByte(SET_QUANTIZE_COLOR_PROPS);
        out.write(palette);
        out.write(dither);
        out.writeInt(numColors);
        out.write(colorList);
    }

    /**
     * Set the default output profiles to use for converting CMYK and Lab to RGB.
     *
     * @param profiles default profiles for output devices
     */
    @Override
    public void setDefaultOutputProfiles(@NotNull final ColorProfileSet profiles) {
        out.writeByte(SET_DEFAULT_OUTPUT_PROFILES);
        out.write(profiles);
    }

    /**
     * Set the color space of the output (target) image.
     *
     * @param colorSpace output image color space
     */
    @Override
    public void setColorSpace(@NotNull ColorSpace colorSpace) {
        out.writeByte(SET_COLOR_SPACE);
        out.write(colorSpace);
    }

    @Override
    public void setColorConvertOptions(@NotNull ColorConvertOptions options) {
        out.writeByte(SET_COLOR_CONVERT_OPTIONS);
        out.write(options);
    }

    /**
     * Set the default resampling mode, and prefilter amount (for scaling down), to use for
     * all resampling operations within the subsequent SLENG commands.
     *
     * @param resMode      Default resampling mode
     * @param resPrefilter Default resampling prefilter value
     */
    @Override
    public void setResamplingSpec(final ResamplingModeEnum resMode, final double resPrefilter) {
        out.writeByte(SET_RESAMPLING_SPEC);
        out.writeEnum(resMode);
        out.writeDouble(resPrefilter);
    }

    /**
     * Lock image such that subsequent SLENG commands are only applied until NEW_BASE or END_STACK
     * opcode is encountered.
     */
    // TODO: rename to openLayer()
    @Override
    public void peekLayer(final int offset) {
        out.writeByte(PEEK_LAYER);
        out.writeInt(offset);
    }

    /**
     * Unlock layer from load-lock, allowing for base builder command to accept the layer.
     */
    // TODO: rename to closeLayer()
    @Override
    public void setLayer(final int offset) {
        out.writeByte(SET_LAYER);
        out.writeInt(offset);
    }

    @Override
    public void cloneLayer(final int offset) {
        out.writeByte(CLONE_LAYER);
        out.writeInt(offset);
    }

    @Override
    public void loadBase(final int offset) {
        out.writeByte(LOAD_BASE);
        out.writeInt(offset);
    }

    @Override
    public void storeBase(final int offset) {
        out.writeByte(STORE_BASE);
        out.writeInt(offset);
    }

    @Override
    public void alignBase(final int offset) {
        out.writeByte(ALIGN_BASE);
        out.writeInt(offset);
    }

    @Override
    public void createBase(final int offset) {
        out.writeByte(CREATE_BASE);
        out.writeInt(offset);
    }

    @Override
    public void pushBase() {
        out.writeByte(PUSH_BASE);
    }

    @Override
    public void popBase() {
        out.writeByte(POP_BASE);
    }

    /**
     * Adds a dummy base---used to pull a base in from a nester call
     */
    @Override
    public void openBase() {
        out.writeByte(OPEN_BASE);
    }

    /**
     * Drop the top base in the base stack
     */
    @Override
    public void dropBase() {
        out.writeByte(DROP_BASE);
    }

    @Override
    public void norm() {
        out.writeByte(NORM);
    }

    @Override
    public void aspectNorm() {
        out.writeByte(ASPECT_NORM);
    }

    @Override
    public void physical() {
        out.writeByte(PHYSICAL);
    }

    // three stack manipulation operations

    @Override
    public void dup() {
        out.writeByte(DUP);
    }

    @Override
    public void drop() {
        out.writeByte(DROP);
    }

    @Override
    public void swap() {
        out.writeByte(SWAP);
    }

    // rename to dupAlpha??
    @Override
    public void extractAlpha() {
        out.writeByte(EXTRACT_ALPHA);
    }

    @Override
    public void removeAlpha() {
        out.writeByte(REMOVE_ALPHA);
    }

    @Override
    public void embed(final byte[] code, final CacheStorageEnum cacheStorage, final boolean cachePyramidLevels) {
        out.writeByte(EMBED);
        // The code array is written as a single byte-array operand, followed by the cache
        // settings.
        out.writeByteArray(code);
        out.write(cacheStorage);
        out.writeBoolean(cachePyramidLevels);
    }

    // input image, solid image

    /**
     * Fetch original input image.  The input image is the full size original image that is being
     * requested for processing, it exists as a reference layer starting first command that is not a
     * processing command. When a image is not available, the rendition will fail, there is no
     * placeholder image to fall back to.
     *
     * @param path path to original
     */
    @Override
    public void openImage(final String path) {
        out.writeByte(OPEN_IMAGE);
        out.writeUTF(path);
    }

    @Override
    public void openImage(final String path, final int width, final int height) {
        // Uses a different opcode from the path-only openImage (105 instead of 2), so the reader
        // tells the two apart by opcode, not by operand count.
        out.writeByte(OPEN_IMAGE_SIZED);
        out.writeUTF(path);
        out.writeInt(width);
        out.writeInt(height);
    }

    @Override
    public void openURL(final URL url, final boolean validation) {
        out.writeByte(OPEN_URL);
        // This uses the private writeUTF, so the field carries a part count before the text,
        // unlike the plain out.writeUTF strings elsewhere. A null url becomes the four-character
        // string "null" through String.valueOf and is encoded like any other text.
        writeUTF(String.valueOf(url));
        out.writeBoolean(validation);
    }

    /**
     * Creates a solid color layer of the specified size. The composite operation (op) specifies how
     * the layer combines with the image over it on the stack. The composite specifications are
     * ignored for the first operation after an openBase(), since the image is treated as the
     * background in that case.
     *
     * @param width      width of solid in pixels
     * @param height     height of solid in pixels
     * @param layerColor layer color
     */
    @Override
    public void openSolid(final double width,
                          final double height,
                          final ColorSpec layerColor) {
        out.writeByte(OPEN_SOLID);
        out.writeDouble(width);
        out.writeDouble(height);
        out.write(layerColor);
    }

    @Override
    public void insertLayer(final Layer layer) {
        // Layer objects have no byte-code form, so any generated stream that reaches this call
        // fails instead of silently dropping the layer.
        throw new UnsupportedOperationException("insertLayer is not supposed to be encoded in byte code");
    }

    /**
     * Adds a text layer of the specified size to the render chain. The composite operation (op)
     * specifies how the layer combines with the image over it on the stack. The composite
     * specifications are ignored for the first operation after an openBase(), since the image is
     * treated as the background in that case.
     *
     * @param size          text layer size
     * @param layerColor    color to fill shape with
     * @param bgColor       color to fill background with
     * @param text          string holding source/locale and text id that identify location of text in the string
     *                      cache on the server:
     *                      <ul>
     *                      <li>Source string (e.g. defaults, parent rules)
     *                      <li>Locale string
     *                      <li>Message ID (e.g. text referenced with a text id ( txt(12345) ))
     *                      <li>Message string (e.g. literal strings or data substitutions, the string
     *                      is the literal string)
     *                      </ul>
     * @param attr          text attributes
     * @param pathAttr      Text path attributes
     * @param inputProfiles input color profile set
     * @param xScale        horizontal scale to be applied to text layer
     * @param yScale        vertical scale to be applied to text layer
     */
    @Override
    public void openText(
            final Size size,
            final ColorSpec layerColor,
            final ColorSpec bgColor,
            final Text text,
            final TextAttrSpec attr,
            final PathAttrSpec pathAttr,
            final ColorProfileSet inputProfiles,
            final double xScale,
            final double yScale) {
        out.writeByte(OPEN_TEXT);
        // Size and Text are written with explicit serializers, while the other operands use the
        // stream's own write overloads. The order must stay as listed.
        out.write(size, Size.serializer());
        out.write(layerColor);
        out.write(bgColor);
        out.write(text, Text.textSerializer());
        out.write(attr);
        out.write(pathAttr);
        out.write(inputProfiles);
        out.writeDouble(xScale);
        out.writeDouble(yScale);
    }

    @Override
    public void openFxg(
            @NotNull final String path, @NotNull final String query, @NotNull final byte[] versionKey)
            throws ImageAccessException {

        out.writeByte(OPEN_FXG);
        out.writeUTF(path);
        // The query goes through the chunked writeUTF and gets a leading part count, while path
        // and the other strings in this command are written as single strings.
        writeUTF(query);
        out.writeByteArray(versionKey);
    }

    @Override
    public void openSvg(
            final double width,
            final double height,
            final String svgId,
            final byte[] document,
            final double xScale,
            final double yScale) {
        out.writeByte(OPEN_SVG);
        out.writeDouble(width);
        out.writeDouble(height);
        out.writeUTF(svgId);
        out.writeByteArray(document);
        out.writeDouble(xScale);
        out.writeDouble(yScale);
    }

    /**
     * Set the default input profiles to use for input data which does not contain the profile.
     *
     * @param profiles input profiles
     */
    @Override
    public void setDefaultInputProfiles(@NotNull final ColorProfileSet profiles) {
        out.writeByte(SET_DEFAULT_INPUT_PROFILES);
        out.write(profiles);
    }

    @Override
    public void setInputProfile(final String profile) {
        out.writeByte(SET_INPUT_PROFILE);
        out.writeUTF(profile);
    }

    @Override
    public void setResolution(final double resolution) {
        out.writeByte(SET_RESOLUTION);
        out.writeDouble(resolution);
    }

    // clipping and cropping

    @Override
    public void clip(@NotNull final String path, final boolean invert, final double xScale, final double yScale) throws ImageAccessException {
        out.writeByte(CLIP);
        out.writeUTF(path);
        out.writeBoolean(invert);
        out.writeDouble(xScale);
        out.writeDouble(yScale);
    }

    @Override
    public void clipNamedPath(@NotNull final NamedPaths namedPaths, final boolean invert) throws ImageAccessException {
        out.writeByte(CLIP_NAMED_PATH);
        // clipNamedPath and cropNamedPath share the NamedPaths serializer but use different
        // opcodes (108 and 126).
        out.write(namedPaths, NamedPaths.namedPathsSerializer());
        out.writeBoolean(invert);
    }

    @Override
    public void cropNamedPath(@NotNull final NamedPaths namedPaths) throws ImageAccessException {
        out.writeByte(CROP_NAMED_PATH);
        out.write(namedPaths, NamedPaths.namedPathsSerializer());
    }

    @Override
    public void crop(final double x, final double y, final double width, final double height, final boolean subPixel) {
        // The command is skipped only when both width and height are zero. A crop with just one
        // zero dimension is still emitted.
        if (width == 0 && height == 0) {
            return;
        }
        out.writeByte(CROP);
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(width);
        out.writeDouble(height);
        out.writeBoolean(subPixel);
    }

    @Override
    public void cropToContent() throws ImageAccessException {
        out.writeByte(CROP_TO_CONTENT);
    }

    @Override
    public void cropUnion(final boolean subPixel) {
        out.writeByte(CROP_UNION);
        out.writeBoolean(subPixel);
    }

    // geometry

    @Override
    public void extend(final double left, final double up, final double right, final double down) {
        out.writeByte(EXTEND);
        out.writeDouble(left);
        out.writeDouble(up);
        out.writeDouble(right);
        out.writeDouble(down);
    }

    @Override
    public void scale(final double xScale, final double yScale) {
        // A scale of 1 on both axes emits nothing. The comparison is exact, so 1.0000001 still
        // produces the command.
        if ((xScale == 1) && (yScale == 1)) {
            return;
        }
        out.writeByte(SCALE);
        out.writeDouble(xScale);
        out.writeDouble(yScale);
    }

    @Override
    public void affine(final double a11, final double a12, final double a13, final double d, final double tx, final double ty) {
        out.writeByte(AFFINE);
        out.writeDouble(a11);
        out.writeDouble(a12);
        out.writeDouble(a13);
        out.writeDouble(d);
        out.writeDouble(tx);
        out.writeDouble(ty);
    }

    @Override
    public void perspective(@NotNull final PerspectiveQuad quad,
                            @NotNull final String renderSettings,
                            final boolean allowPrescaling,
                            final boolean preserveAnchor) throws ImageAccessException {
        out.writeByte(PERSPECTIVE);
        out.write(quad, PerspectiveQuad.perspectiveQuadSerializer());
        out.writeUTF(renderSettings);
        out.writeBoolean(allowPrescaling);
        out.writeBoolean(preserveAnchor);
    }

    // filters

    /**
     * Gaussian blur filter.
     *
     * @param radius blur radius in pixels.
     */
    @Override
    public void blur(final double radius) {
        // A zero radius emits nothing. Other values, negative ones included, are written as given.
        if (radius == 0) {
            return;
        }
        out.writeByte(BLUR);
        out.writeDouble(radius);
    }

    /**
     * Add noise to image.
     *
     * @param amount       noise amount
     * @param distribution noise distribution
     * @param grayscale    if grayscale, adds uncorrelated noise to r, g,b. When false, all three
     *                     values change by the same amount.
     */
    @Override
    public void addNoise(final int amount, final NoiseDistributionEnum distribution, final boolean grayscale) {
        // A zero amount emits nothing, and distribution and grayscale are not written.
        if (amount == 0) {
            return;
        }
        out.writeByte(ADD_NOISE);
        out.writeInt(amount);
        out.write(distribution);
        out.writeBoolean(grayscale);
    }

    @Override
    public void dilate(final double radius) {
        // A zero radius emits nothing.
        if (radius == 0) {
            return;
        }
        out.writeByte(DILATE);
        out.writeDouble(radius);
    }

    @Override
    public void dilateMask(final double radius, final boolean useSameRadiusAtAllScales) {
        // A zero radius emits nothing, and the same-radius flag is not written.
        if (radius == 0) {
            return;
        }
        out.writeByte(DILATE_MASK);
        out.writeDouble(radius);
        out.writeBoolean(useSameRadiusAtAllScales);
    }

    @Override
    public void colorBalance(final double red, final double green, final double blue) {
        // Emits nothing only when all three channel values are zero.
        if ((red == 0) && (green == 0) && (blue == 0)) {
            return;
        }
        out.writeByte(COLOR_BALANCE);
        out.writeDouble(red);
        out.writeDouble(green);
        out.writeDouble(blue);
    }

    @Override
    public void colorize(final Color color, final boolean adjustBrightness, final double contrast) {
        out.writeByte(COLORIZE);
        out.write(color);
        out.writeBoolean(adjustBrightness);
        out.writeDouble(contrast);
    }

    @Override
    public void colorize2(final Color color) {
        out.writeByte(COLORIZE2);
        out.write(color);
    }

    @Override
    public void brightnessContrast(final double brightness, final double contrast) {
        // Emits nothing only when both brightness and contrast are zero.
        if ((brightness == 0) && (contrast == 0)) {
            return;
        }
        out.writeByte(BRIGHTNESS_CONTRAST);
        out.writeDouble(brightness);
        out.writeDouble(contrast);
    }

    @Override
    public void contrast(final double contrast) {
        // The neutral value here is 1, not 0, unlike brightnessContrast.
        if (contrast == 1) {
            return;
        }
        out.writeByte(CONTRAST);
        out.writeDouble(contrast);
    }

    /**
     * Blur/sharpen control; skipped when the gain is zero.
     */
    @Override
    public void blurSharpen(final double blurSharpen) {
        if (blurSharpen == 0) {
            return;
        }
        out.writeByte(BLUR_SHARPEN);
        out.writeDouble(blurSharpen);
    }

    @Override
    public void hls(final double hue, final double lightness, final double saturation) {
        // Emits nothing only when hue, lightness and saturation are all zero.
        if ((hue == 0) && (lightness == 0) && (saturation == 0)) {
            return;
        }
        out.writeByte(HLS);
        out.writeDouble(hue);
        out.writeDouble(lightness);
        out.writeDouble(saturation);
    }

    @Override
    public void sharpen(final double amount) {
        // A zero amount emits nothing.
        if (amount == 0) {
            return;
        }
        out.writeByte(SHARPEN);
        out.writeDouble(amount);
    }

    @Override
    public void unsharpMask(final double amount, final double radius, final double threshold, final boolean lightnessOnly) {
        // Any single neutral parameter suppresses the whole command: zero amount, zero radius or a
        // threshold of 1. The other parameters are then ignored.
        if ((amount == 0) || (radius == 0) || (threshold == 1)) {
            return;
        }
        out.writeByte(UNSHARP_MASK);
        out.writeDouble(amount);
        out.writeDouble(radius);
        out.writeDouble(threshold);
        out.writeBoolean(lightnessOnly);
    }

    @Override
    public void unsharpMaskSameRadius(
            final double amount, final double radius, final double threshold,
            final boolean lightnessOnly, final boolean useSameParametersAtAllScales) {
        // Follows the same skip rule as unsharpMask: zero amount, zero radius or a threshold of 1
        // emits nothing.
        if ((amount == 0) || (radius == 0) || (threshold == 1)) {
            return;
        }
        out.writeByte(UNSHARP_MASK_SAME_RADIUS);
        out.writeDouble(amount);
        out.writeDouble(radius);
        out.writeDouble(threshold);
        out.writeBoolean(lightnessOnly);
        out.writeBoolean(useSameParametersAtAllScales);
    }

    // proprietary functions

    /**
     * Set rotation angle of the image.  Rotation angle can only be set once.
     *
     * @param angle rotation angle
     */
    @Override
    public void rotate(final double angle) {
        // A zero angle emits nothing.
        if (angle == 0) {
            return;
        }
        out.writeByte(ROTATE);
        out.writeDouble(angle);
    }

    /**
     * Scale the image. Size constraints are met by adding image padding. Image is upsampled /
     * downsampled to achieve requested size.
     *
     * @param factor scale factor
     */
    @Override
    public void scale(final double factor) {
        // A factor of exactly 1 emits nothing. This overload uses opcode 61, while the two-axis
        // scale uses 7 and the sized scale uses 64.
        if (factor != 1) {
            out.writeByte(SCALE_FACTOR);
            out.writeDouble(factor);
        }
    }

    /**
     * Scale the image. Size constraints are met by adding image padding. Image is upsampled /
     * downsampled to achieve requested size.
     *
     * @param width     Resulting image size, width in pixels.
     * @param height    Resulting image size, height in pixels.
     * @param fitMode   Align image in size constraints.
     * @param scaleMode Policy for size constraints. When the 'LEAVEBIGGER' flag is selected,
     *                  The ScaleModeLeaveBigger might actually result in an
     *                  image that is larger than specified by SIZE.
     */
    @Override
    public void scale(final double width, final double height, final FitModeEnum fitMode, final ScaleEnum scaleMode) {
        // Emits nothing only when both width and height are zero, and fitMode and scaleMode are
        // not written.
        if ((width == 0) && (height == 0)) {
            return;
        }
        out.writeByte(SCALE_TO_SIZE);
        out.writeDouble(width);
        out.writeDouble(height);
        out.write(fitMode);
        out.write(scaleMode);
    }

    @Override
    public void scaleWithRAR(final double width, final double height, final double rar, final ScaleEnum mode) {
        // Skipped when both dimensions are zero or when rar is zero, even if one dimension is
        // non-zero.
        if (((width == 0) && (height == 0)) || (rar == 0)) {
            return;
        }
        out.writeByte(SCALE_WITH_RAR);
        out.writeDouble(width);
        out.writeDouble(height);
        out.writeDouble(rar);
        out.write(mode);
    }

    @Override
    public void move(final double xOfs, final double yOfs) {
        out.writeByte(MOVE);
        out.writeDouble(xOfs);
        out.writeDouble(yOfs);
    }

    /**
     * invert data
     */
    @Override
    public void invert(final CompEnum comp) {
        out.writeByte(INVERT);
        out.write(comp);
    }

    /**
     * merge two layers
     */
    @Override
    public void merge(@NotNull final MergeOrderEnum order, @NotNull final BlendModeEnum blend, final boolean subPixel) {
        out.writeByte(MERGE);
        out.writeEnum(order);
        out.writeEnum(blend);
        out.writeBoolean(subPixel);
    }

    /**
     * apply mask
     */
    @Override
    public void mask(final boolean invert) {
        out.writeByte(MASK);
        out.writeBoolean(invert);
    }

    /**
     * change opacity
     */
    @Override
    public void opacity(final double opacity) {
        // An opacity of exactly 1 emits nothing.
        if (opacity != 1) {
            out.writeByte(OPACITY);
            out.writeDouble(opacity);
        }
    }

    @Override
    public void fillColor(final Color color) {
        out.writeByte(FILL_COLOR);
        out.write(color);
    }

    public void reset() {
        // Flushes first so that bytes still held in out reach buffer before it is cleared.
        // Otherwise they would show up at the start of the next code.
        out.flush();
        buffer.reset();
    }

    public byte[] getCode() {
        // Flushes first so the returned array includes every byte written so far. toByteArray
        // returns a copy, and the buffer keeps its contents until reset().
        out.flush();
        return buffer.toByteArray();
    }

    // ImageRenderer Commands

    @Override
    public void irOpenVignette(@NotNull final String vignette) {
        out.writeByte(IR_OPEN_VIGNETTE);
        out.writeUTF(vignette);
    }

    @Override
    public void irSetDefaultVignetteProfile(@NotNull final String profile) {
        out.writeByte(IR_SET_DEFAULT_VIGNETTE_PROFILE);
        out.writeUTF(profile);
    }

    /**
     * Fetch decal image, or digimarc sting request
     *
     * @param image path to decal image, or digimarc string, see Offset command reference for details
     */
    @Override
    public void irOpenImage(@NotNull final String image) {
        out.writeByte(IR_OPEN_IMAGE);
        out.writeUTF(image);
    }

    @Override
    public void irApplyRenderState(@NotNull final RenderView renderView) throws ImageAccessException {
        out.writeByte(IR_APPLY_RENDER_STATE);
        out.write(renderView, RenderView.renderViewSerializer());
    }

    // RenderState commands

    @Override
    public void rsCreateRenderState() {
        out.writeByte(RS_CREATE_RENDER_STATE);
    }

    @Override
    public void rsSelectDefaultObject() {
        out.writeByte(RS_SELECT_DEFAULT_OBJECT);
    }

    @Override
    public void rsSelectObject(@NotNull final String object, @NotNull final ObjectSelFailEnum fail) {
        out.writeByte(RS_SELECT_OBJECT);
        out.writeUTF(object);
        out.writeEnum(fail);
    }

    @Override
    public void rsSelectObjectXY(final int x, final int y, final int level, @NotNull final ObjectSelFailEnum fail) {
        out.writeByte(RS_SELECT_OBJECT_XY);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(level);
        out.writeEnum(fail);
    }

    @Override
    public void rsCreateMaterial(@NotNull final String name) {
        out.writeByte(RS_CREATE_MATERIAL);
        out.writeUTF(name);
    }

    @Override
    public void rsLoadTemplateDefault(@NotNull final Material template) {
        out.writeByte(RS_LOAD_TEMPLATE_DEFAULT);
        out.write(template, Material.materialSerializer());
    }

    @Override
    public void rsLoadTemplateName(@NotNull final String vignette, @NotNull final String name) {
        out.writeByte(RS_LOAD_TEMPLATE_NAME);
        out.writeUTF(vignette);
        out.writeUTF(name);
    }

    @Override
    public void rsLoadTemplateId(@NotNull final String vignette, final int id) {
        out.writeByte(RS_LOAD_TEMPLATE_ID);
        out.writeUTF(vignette);
        out.writeInt(id);
    }

    @Override
    public void rsLoadMaterialName(@NotNull final String vignette, @NotNull final String name) {
        out.writeByte(RS_LOAD_MATERIAL_NAME);
        out.writeUTF(vignette);
        out.writeUTF(name);
    }

    @Override
    public void rsLoadMaterialId(@NotNull final String vignette, final int id) {
        out.writeByte(RS_LOAD_MATERIAL_ID);
        out.writeUTF(vignette);
        out.writeInt(id);
    }

    @Override
    public void rsSetMaterialProps(@NotNull final Material props) {
        out.writeByte(RS_SET_MATERIAL_PROPS);
        out.write(props, Material.materialSerializer());
    }

    @Override
    public void rsMoveDecal(final double x, final double y) {
        out.writeByte(RS_MOVE_DECAL);
        out.writeDouble(x);
        out.writeDouble(y);
    }

    @Override
    public void rsApplyMap(@NotNull final MapSlotEnum slot, @NotNull final MapSlotEnum remap, @NotNull final Color color, @NotNull final Color bgc) {
        out.writeByte(RS_APPLY_MAP);
        out.writeEnum(slot);
        out.writeEnum(remap);
        // Colors in this command are written through ColorSerializer.COLOR_SERIALIZER, not the
        // plain out.write(Color) used by fillColor and colorize.
        out.write(color, ColorSerializer.COLOR_SERIALIZER);
        out.write(bgc, ColorSerializer.COLOR_SERIALIZER);
    }

    @Override
    public void rsCreateTexture(@NotNull final String name) {
        out.writeByte(RS_CREATE_TEXTURE);
        out.writeUTF(name);
    }

    @Override
    public void rsSetTextureAnchor(final double x, final double y) {
        out.writeByte(RS_SET_TEXTURE_ANCHOR);
        out.writeDouble(x);
        out.writeDouble(y);
    }

    @Override
    public void rsSetTextureResolution(final double resolution) {
        out.writeByte(RS_SET_TEXTURE_RESOLUTION);
        out.writeDouble(resolution);
    }

    @Override
    public void rsSetTextureModelSize(final double width, final double height) {
        out.writeByte(RS_SET_TEXTURE_MODEL_SIZE);
        out.writeDouble(width);
        out.writeDouble(height);
    }

    @Override
    public void rsSetTextureProps(@NotNull final Texture props) {
        out.writeByte(RS_SET_TEXTURE_PROPS);
        out.write(props, Texture.textureSerializer());
    }

    @Override
    public void rsApplyTexture(@NotNull final MapSlotEnum slot) {
        out.writeByte(RS_APPLY_TEXTURE);
        out.writeEnum(slot);
    }

    @Override
    public void rsApplyMaterial(final int subId) {
        out.writeByte(RS_APPLY_MATERIAL);
        out.writeInt(subId);
    }

    @Override
    public void rsShowAllObjects() {
        out.writeByte(RS_SHOW_ALL_OBJECTS);
    }

    @Override
    public void rsChangeObjectVisibility(@NotNull final VisibilityEnum visibility) {
        out.writeByte(RS_CHANGE_OBJECT_VISIBILITY);
        out.writeEnum(visibility);
    }

    /**
     * The stream ends in an in-memory ByteArrayOutputStream, so an IOException from a serializer
     * is treated as unreachable. It is rethrown as an AssertionError, so callers never see a
     * checked exception.
     */
    private <T> void write(@NotNull final Serializer<T> serializer, @NotNull final T value) {
        try {
            serializer.store(value, out);
        } catch (IOException e) {
            // Keeps the cause, so the original IOException stays visible in the stack trace.
            throw new AssertionError(e);
        }
    }

    // Writes a part count followed by the string split into chunks of URL_PART_LENGTH characters
    private void writeUTF(final String url) {
        // Writes a part count and then the parts, and the reader must read the count first. A
        // string under URL_PART_LENGTH characters is written as count 1 plus the whole string.
        // Longer strings are cut into chunks of URL_PART_LENGTH characters. A 40000-character
        // string gives parts of 16000, 16000 and 8000 with count 3. A string of exactly 16000
        // characters takes the else branch, but the loop never runs, so it still gives count 1.
        if (url.length() < URL_PART_LENGTH) {
            out.writeInt(1);
            out.writeUTF(url);
        } else {
            final List<String> urlParts = new ArrayList<>();
            int pos = 0;
            // The loop stops before url.length(), so the last chunk is never empty. A
            // 32000-character string gives two parts of 16000, not a third empty part.
            for (int i = URL_PART_LENGTH; i < url.length(); i += URL_PART_LENGTH) {
                urlParts.add(url.substring(pos, i));
                pos += URL_PART_LENGTH;
            }
            // The remainder after the last full chunk is added here, so no character is dropped.
            urlParts.add(url.substring(pos));
            out.writeInt(urlParts.size());
            for (String urlPart : urlParts) {
                out.writeUTF(urlPart);
            }
        }
    }
}
