/*
 * Replays SLENG byte code as calls on the wrapped Sleng. run buffers the whole input and then
 * loops: it reads one op-code byte and lets execute decode that command's operands and make the
 * matching call. Inside each case the reads happen in the order Java evaluates arguments, left to
 * right, so the order of the reads is the command's wire order. Enum operands are int indexes,
 * strings are readUTF or part-counted, and byte arrays carry an int length. When the target is an
 * Engine, a SlengDebugger can step through the commands from the first DEBUG op code on.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.sleng.ir.MapSlotEnum;
import com.weldezo.is.sleng.ir.Material;
import com.weldezo.is.sleng.ir.ObjectSelFailEnum;
import com.weldezo.is.sleng.ir.RenderView;
import com.weldezo.is.sleng.ir.Texture;
import com.weldezo.is.sleng.ir.VisibilityEnum;
import com.weldezo.is.util.IOUtil;
import com.weldezo.is.util.Size;

import java.awt.HeadlessException;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads SLENG byte code and calls the matching commands of a Sleng: the inverse of
 * SlengCodeGenerator, which decides the operand order and format of every op code.
 */
public class SlengCodeInterpreter implements SlengCode {

    private static final Logger LOGGER = Logger.getLogger(SlengCodeInterpreter.class.getName());

    private final Sleng sleng;

    /**
     * The target is the only state kept between runs; each run builds its own stream over its own
     * copy of the bytes.
     */
    public SlengCodeInterpreter(@NotNull final Sleng sleng) {
        this.sleng = sleng;
    }

    /**
     * Runs the code to its end. When an Engine runs code that holds the debug command, a
     * SlengDebugger shows that command and each one after it before it runs.
     */
    public void run(@NotNull final InputStream input) throws IOException, ImageAccessException {
        // Buffering everything lets the debugger receive the remaining code as an array. It also
        // makes in.available() the exact count of unread bytes, because the stream wraps a
        // ByteArrayInputStream.
        final byte[] code = IOUtil.readBytes(input);
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(code));
        SlengDebugger debugger = null;
        // start holds the offset of the op code being read; the loop advances it after each
        // command.
        int start = 0;
        // read returns -1 only at the end of the array. Code that ends between commands stops the
        // loop normally, but code cut off inside a command's operands fails with EOFException from
        // the reads in execute.
        for (int op = in.read(); op != -1; op = in.read()) {
            // Only the first DEBUG op code with an Engine target creates a debugger, and later
            // DEBUG op codes just step it. If startDebugger returns null, debugger stays null and
            // the next DEBUG op code tries again.
            if (op == DEBUG && debugger == null && sleng instanceof Engine) {
                // Copying from start hands the debugger the code that begins with this DEBUG op
                // code.
                debugger = startDebugger(Arrays.copyOfRange(code, start, code.length), (Engine) sleng);
            }
            if (debugger != null) {
                debugger.step();
            }
            execute(op, in);
            // Example: with 20 bytes of code and 12 consumed, available() returns 8 and start
            // becomes 12, the offset of the next op code.
            start = code.length - in.available();
        }
    }

    /**
     * The debugger lists the code from the debug command on, so its step count is the index of
     * the command in that list. It is a window: without a display the code runs on without it.
     */
    @Nullable
    private static SlengDebugger startDebugger(@NotNull final byte[] code, @NotNull final Engine engine) {
        try {
            return new SlengDebugger(code, engine);
        } catch (HeadlessException e) {
            LOGGER.warning("The SLENG debugger needs a display; the code runs without it");
            return null;
        }
    }

    /**
     * Each case must consume exactly the bytes written for its op code. Reading one operand too
     * few or too many shifts the stream, and the next op code is then read from operand bytes.
     */
    private void execute(final int op, @NotNull final DataInputStream in) throws IOException, ImageAccessException {
        switch (op) {
            case SET_VIEW_PROPS:
                sleng.setViewProps(ViewProps.viewPropsSerializer().load(in));
                break;
            case OPEN_IMAGE:
                sleng.openImage(in.readUTF());
                break;
            case OPEN_SOLID:
                // Width and height are read before the color, matching the parameter order.
                sleng.openSolid(in.readDouble(), in.readDouble(), ColorSpec.read(in));
                break;
            case OPEN_TEXT:
                // The nine reads follow openText's parameter order, and the two scale doubles come
                // last.
                sleng.openText(Size.serializer().load(in), ColorSpec.read(in), ColorSpec.read(in),
                               Text.textSerializer().load(in), TextAttrSpec.read(in), PathAttrSpec.read(in),
                               ColorProfileSet.read(in), in.readDouble(), in.readDouble());
                break;
            case CROP:
                sleng.crop(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readBoolean());
                break;
            case EXTEND:
                sleng.extend(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
                break;
            case SCALE:
                sleng.scale(in.readDouble(), in.readDouble());
                break;
            case BLUR:
                sleng.blur(in.readDouble());
                break;
            case COLOR_BALANCE:
                sleng.colorBalance(in.readDouble(), in.readDouble(), in.readDouble());
                break;
            case COLORIZE:
                sleng.colorize(Color.read(in), in.readBoolean(), in.readDouble());
                break;
            case BRIGHTNESS_CONTRAST:
                sleng.brightnessContrast(in.readDouble(), in.readDouble());
                break;
            case HLS:
                sleng.hls(in.readDouble(), in.readDouble(), in.readDouble());
                break;
            case SHARPEN:
                sleng.sharpen(in.readDouble());
                break;
            case OPEN_FXG:
                // The path uses one readUTF, while the query is part-counted and the version key
                // is length-prefixed.
                sleng.openFxg(in.readUTF(), readPartsUTF(in), readByteArray(in));
                break;
            case SET_JPEG_SIZE:
                sleng.setJpegSize(in.readInt());
                break;
            case MOVE:
                sleng.move(in.readDouble(), in.readDouble());
                break;
            case INVERT:
                sleng.invert(CompEnum.read(in));
                break;
            case MERGE:
                // readEnum indexes the constant arrays, so reordering MergeOrderEnum or
                // BlendModeEnum constants changes what existing code decodes to.
                sleng.merge(readEnum(in, MergeOrderEnum.class), readEnum(in, BlendModeEnum.class), in.readBoolean());
                break;
            case MASK:
                sleng.mask(in.readBoolean());
                break;
            case COMMENT:
                sleng.comment(in.readUTF());
                break;
            case UNSHARP_MASK:
                sleng.unsharpMask(in.readDouble(), in.readDouble(), in.readDouble(), in.readBoolean());
                break;
            case DUP:
                sleng.dup();
                break;
            case SWAP:
                sleng.swap();
                break;
            case EXTRACT_ALPHA:
                sleng.extractAlpha();
                break;
            case DILATE:
                sleng.dilate(in.readDouble());
                break;
            case ADD_NOISE:
                sleng.addNoise(in.readInt(), NoiseDistributionEnum.read(in), in.readBoolean());
                break;
            case DROP:
                sleng.drop();
                break;
            case OPACITY:
                sleng.opacity(in.readDouble());
                break;
            case OPEN_BASE:
                sleng.openBase();
                break;
            case DROP_BASE:
                sleng.dropBase();
                break;
            case NORM:
                sleng.norm();
                break;
            // For an Engine target, run has already started the debugger before this case; the
            // command is still passed on.
            case DEBUG:
                sleng.debug();
                break;
            case ADD_HOT_SPOT:
                sleng.addHotSpot(HotSpot.read(in));
                break;
            case FILL_COLOR:
                sleng.fillColor(Color.read(in));
                break;
            case CROP_UNION:
                sleng.cropUnion(in.readBoolean());
                break;
            case REMOVE_ALPHA:
                sleng.removeAlpha();
                break;
            case SET_DEFAULT_INPUT_PROFILES:
                sleng.setDefaultInputProfiles(ColorProfileSet.read(in));
                break;
            case SET_COLOR_SPACE:
                sleng.setColorSpace(ColorSpace.read(in));
                break;
            case SET_RESOLUTION:
                sleng.setResolution(in.readDouble());
                break;
            case ASPECT_NORM:
                sleng.aspectNorm();
                break;
            case PHYSICAL:
                sleng.physical();
                break;
            case SET_DIGIMARC_PROPS:
                // The Digimarc id is read before the info, each with its own serializer.
                sleng.setDigimarcProps(DigimarcIdSerializer.SERIALIZER.load(in),
                                       DigimarcInfoSerializer.digimarcInfoSerializer().load(in));
                break;
            case SCALE_WITH_RAR:
                sleng.scaleWithRAR(in.readDouble(), in.readDouble(), in.readDouble(), ScaleEnum.read(in));
                break;
            case AFFINE:
                sleng.affine(in.readDouble(), in.readDouble(), in.readDouble(),
                             in.readDouble(), in.readDouble(), in.readDouble());
                break;
            case CONTRAST:
                sleng.contrast(in.readDouble());
                break;
            case SET_QUANTIZE_COLOR_PROPS:
                sleng.setQuantizeColorProps(QuantizeColorPaletteTypeEnum.read(in), QuantizeColorDitherEnum.read(in),
                                            in.readInt(), QuantizeColorSet.read(in));
                break;
            case BLUR_SHARPEN:
                sleng.blurSharpen(in.readDouble());
                break;
            case SET_LAYER:
                sleng.setLayer(in.readInt());
                break;
            case LOAD_BASE:
                sleng.loadBase(in.readInt());
                break;
            case OPEN_URL:
                // Java builds the URL before reading the flag. An unparsable string therefore
                // throws MalformedURLException, an IOException, before the flag byte is read and
                // before openURL is called.
                sleng.openURL(new URL(readPartsUTF(in)), in.readBoolean());
                break;
            case ROTATE:
                sleng.rotate(in.readDouble());
                break;
            case SCALE_FACTOR:
                sleng.scale(in.readDouble());
                break;
            case SCALE_TO_SIZE:
                // ScaleEnum.read indexes values() with an int, so an index outside its three
                // constants throws ArrayIndexOutOfBoundsException instead of an IOException.
                sleng.scale(in.readDouble(), in.readDouble(), FitModeEnum.read(in), ScaleEnum.read(in));
                break;
            case CREATE_BASE:
                sleng.createBase(in.readInt());
                break;
            case PUSH_BASE:
                sleng.pushBase();
                break;
            case POP_BASE:
                sleng.popBase();
                break;
            case ALIGN_BASE:
                sleng.alignBase(in.readInt());
                break;
            case STORE_BASE:
                sleng.storeBase(in.readInt());
                break;
            case CLONE_LAYER:
                sleng.cloneLayer(in.readInt());
                break;
            case PEEK_LAYER:
                sleng.peekLayer(in.readInt());
                break;
            case EMBED:
                // The embedded code is only passed on here, as a length-prefixed array followed by
                // the storage and the pyramid flag.
                sleng.embed(readByteArray(in), CacheStorageEnum.read(in), in.readBoolean());
                break;
            case COLORIZE2:
                sleng.colorize2(Color.read(in));
                break;
            case SET_RESAMPLING_SPEC:
                // The mode is an index into ResamplingModeEnum's declared order, and the prefilter
                // double follows it.
                sleng.setResamplingSpec(readEnum(in, ResamplingModeEnum.class), in.readDouble());
                break;
            case RS_CREATE_TEXTURE:
                sleng.rsCreateTexture(in.readUTF());
                break;
            case RS_SET_TEXTURE_ANCHOR:
                sleng.rsSetTextureAnchor(in.readDouble(), in.readDouble());
                break;
            case RS_SET_TEXTURE_RESOLUTION:
                sleng.rsSetTextureResolution(in.readDouble());
                break;
            case RS_SET_TEXTURE_MODEL_SIZE:
                sleng.rsSetTextureModelSize(in.readDouble(), in.readDouble());
                break;
            case RS_SET_TEXTURE_PROPS:
                sleng.rsSetTextureProps(Texture.textureSerializer().load(in));
                break;
            case OPEN_SVG:
                // The SVG document sits as a length-prefixed array between the id string and the
                // two scale doubles.
                sleng.openSvg(in.readDouble(), in.readDouble(), in.readUTF(), readByteArray(in),
                              in.readDouble(), in.readDouble());
                break;
            case RS_APPLY_TEXTURE:
                sleng.rsApplyTexture(readEnum(in, MapSlotEnum.class));
                break;
            case SET_INPUT_PROFILE:
                sleng.setInputProfile(in.readUTF());
                break;
            case SET_COLOR_CONVERT_OPTIONS:
                sleng.setColorConvertOptions(ColorConvertOptions.read(in));
                break;
            case IR_OPEN_VIGNETTE:
                sleng.irOpenVignette(in.readUTF());
                break;
            case IR_OPEN_IMAGE:
                sleng.irOpenImage(in.readUTF());
                break;
            case IR_SET_DEFAULT_VIGNETTE_PROFILE:
                sleng.irSetDefaultVignetteProfile(in.readUTF());
                break;
            case IR_APPLY_RENDER_STATE:
                sleng.irApplyRenderState(RenderView.renderViewSerializer().load(in));
                break;
            case RS_CREATE_RENDER_STATE:
                sleng.rsCreateRenderState();
                break;
            case RS_CREATE_MATERIAL:
                sleng.rsCreateMaterial(in.readUTF());
                break;
            case RS_SELECT_OBJECT:
                sleng.rsSelectObject(in.readUTF(), readEnum(in, ObjectSelFailEnum.class));
                break;
            case RS_SELECT_OBJECT_XY:
                // x, y and level are three ints, and then the failure policy follows as an enum
                // index.
                sleng.rsSelectObjectXY(in.readInt(), in.readInt(), in.readInt(), readEnum(in, ObjectSelFailEnum.class));
                break;
            case RS_SELECT_DEFAULT_OBJECT:
                sleng.rsSelectDefaultObject();
                break;
            case OPEN_IMAGE_SIZED:
                // Unlike OPEN_SOLID, the sizes here are ints, so they take four bytes each instead
                // of eight.
                sleng.openImage(in.readUTF(), in.readInt(), in.readInt());
                break;
            case RS_LOAD_TEMPLATE_DEFAULT:
                sleng.rsLoadTemplateDefault(Material.materialSerializer().load(in));
                break;
            case CLIP:
                sleng.clip(in.readUTF(), in.readBoolean(), in.readDouble(), in.readDouble());
                break;
            case CLIP_NAMED_PATH:
                sleng.clipNamedPath(NamedPaths.namedPathsSerializer().load(in), in.readBoolean());
                break;
            case PERSPECTIVE:
                // The quad comes first, then the render settings string, then allowPrescaling and
                // preserveAnchor, in that order.
                sleng.perspective(PerspectiveQuad.perspectiveQuadSerializer().load(in), in.readUTF(),
                                  in.readBoolean(), in.readBoolean());
                break;
            case RS_LOAD_TEMPLATE_NAME:
                sleng.rsLoadTemplateName(in.readUTF(), in.readUTF());
                break;
            case RS_LOAD_TEMPLATE_ID:
                sleng.rsLoadTemplateId(in.readUTF(), in.readInt());
                break;
            case RS_MOVE_DECAL:
                sleng.rsMoveDecal(in.readDouble(), in.readDouble());
                break;
            case SET_DEFAULT_OUTPUT_PROFILES:
                sleng.setDefaultOutputProfiles(ColorProfileSet.read(in));
                break;
            case CROP_TO_CONTENT:
                sleng.cropToContent();
                break;
            case SET_COLORMAPPED:
                sleng.setColormapped(in.readBoolean());
                break;
            case DILATE_MASK:
                sleng.dilateMask(in.readDouble(), in.readBoolean());
                break;
            case UNSHARP_MASK_SAME_RADIUS:
                sleng.unsharpMaskSameRadius(in.readDouble(), in.readDouble(), in.readDouble(),
                                            in.readBoolean(), in.readBoolean());
                break;
            case RS_SHOW_ALL_OBJECTS:
                sleng.rsShowAllObjects();
                break;
            case RS_CHANGE_OBJECT_VISIBILITY:
                sleng.rsChangeObjectVisibility(readEnum(in, VisibilityEnum.class));
                break;
            case RS_LOAD_MATERIAL_NAME:
                sleng.rsLoadMaterialName(in.readUTF(), in.readUTF());
                break;
            case RS_LOAD_MATERIAL_ID:
                sleng.rsLoadMaterialId(in.readUTF(), in.readInt());
                break;
            case RS_SET_MATERIAL_PROPS:
                sleng.rsSetMaterialProps(Material.materialSerializer().load(in));
                break;
            case RS_APPLY_MAP:
                sleng.rsApplyMap(readEnum(in, MapSlotEnum.class), readEnum(in, MapSlotEnum.class),
                                 ColorSerializer.COLOR_SERIALIZER.load(in), ColorSerializer.COLOR_SERIALIZER.load(in));
                break;
            case RS_APPLY_MATERIAL:
                sleng.rsApplyMaterial(in.readInt());
                break;
            case CROP_NAMED_PATH:
                sleng.cropNamedPath(NamedPaths.namedPathsSerializer().load(in));
                break;
            case SET_JPEG_PROGRESSIVE_SCAN_TYPE:
                sleng.setJpegProgressiveScanType(readEnum(in, JpegProgressiveScanEnum.class));
                break;
            default:
                // An op code without a case ends the run with this exception. Commands already
                // executed have taken effect on the target.
                throw new IOException("unknown SLENG op code " + op);
        }
    }

    /**
     * A part count, then the parts, as SlengCodeGenerator writes strings that may pass writeUTF's
     * limit of 64 KB.
     */
    @NotNull
    private static String readPartsUTF(@NotNull final DataInputStream in) throws IOException {
        // A count of zero or below skips the loop and yields an empty string. Example: count 2
        // with parts "ab" and "cd" gives "abcd".
        final int count = in.readInt();
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(in.readUTF());
        }
        return text.toString();
    }

    @NotNull
    private static byte[] readByteArray(@NotNull final DataInputStream in) throws IOException {
        // The int length is read first, and IOUtil.readBytes then receives it as the number of
        // bytes to take.
        return IOUtil.readBytes(in, in.readInt());
    }

    @NotNull
    private static <E extends Enum<E>> E readEnum(@NotNull final DataInputStream in, @NotNull final Class<E> type)
            throws IOException {
        // getEnumConstants lists the constants in declaration order. An index of -1 or past the
        // end throws ArrayIndexOutOfBoundsException, which is not an IOException.
        return type.getEnumConstants()[in.readInt()];
    }
}
