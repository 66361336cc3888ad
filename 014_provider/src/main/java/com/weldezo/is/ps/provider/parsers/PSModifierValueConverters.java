package com.weldezo.is.ps.provider.parsers;

import com.weldezo.is.catalog.util.IPAddress;
import com.weldezo.is.catalog.util.IPAddressParser;
import com.weldezo.is.provider.CacheSpec;
import com.weldezo.is.provider.DebugInfoEnum;
import com.weldezo.is.provider.DigimarcInfoConverter;
import com.weldezo.is.provider.FitSpec;
import com.weldezo.is.provider.IccProfileSpec;
import com.weldezo.is.provider.JpegQualitySpec;
import com.weldezo.is.provider.LayerSourceEnum;
import com.weldezo.is.provider.ModifierListConverter;
import com.weldezo.is.provider.ModifierValueDecodingEnum;
import com.weldezo.is.provider.OpacitySpec;
import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.provider.RequestTypeSpecConverter;
import com.weldezo.is.ps.provider.EmbeddedLayerSource;
import com.weldezo.is.ps.provider.ImageLayerSource;
import com.weldezo.is.ps.provider.LayerSource;
import com.weldezo.is.ps.provider.UnsharpMaskSpec;
import com.weldezo.is.ps.provider.defs.AlphaUseEnum;
import com.weldezo.is.ps.provider.defs.ColorizeSpec;
import com.weldezo.is.ps.provider.defs.FlipEnum;
import com.weldezo.is.ps.provider.defs.IZColor;
import com.weldezo.is.ps.provider.defs.NoiseSpec;
import com.weldezo.is.ps.provider.defs.TileRect;
import com.weldezo.is.sleng.BlendModeEnum;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.DigimarcId;
import com.weldezo.is.sleng.FitModeEnum;
import com.weldezo.is.sleng.HotSpot;
import com.weldezo.is.sleng.NamedPaths;
import com.weldezo.is.sleng.NoiseDistributionEnum;
import com.weldezo.is.sleng.PerspectiveQuad;
import com.weldezo.is.sleng.PerspectiveSpec;
import com.weldezo.is.sleng.ProfileTypeEnum;
import com.weldezo.is.sleng.RenderIntentEnum;
import com.weldezo.is.sleng.ScaleModeEnum;
import com.weldezo.is.sleng.ScaleModeSpec;
import com.weldezo.is.sleng.Text;
import com.weldezo.is.sleng.TextRendererEnum;
import com.weldezo.is.util.ClassUtil;
import com.weldezo.is.util.Converter;
import com.weldezo.is.util.Dimension2D;
import com.weldezo.is.util.Location;
import com.weldezo.is.util.RectInt;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.BooleanParser;
import com.weldezo.is.util.text.parsers.DoubleParser;
import com.weldezo.is.util.text.parsers.IntegerParser;
import com.weldezo.is.util.text.parsers.LocationParser;
import com.weldezo.is.util.text.parsers.LongParser;
import com.weldezo.is.util.text.parsers.RectParser;
import com.weldezo.is.util.text.parsers.URLDecodeParser;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import static com.weldezo.is.util.converters.ParsingConverter.parsingConverter;

/**
 * The value converters of the URL commands, for the image serving modifier list converter. Lists
 * are comma-separated; flags are 0/1 or true/false; names (debug=, fit=, flip=, ...) are the
 * constant names in any case, underscores optional; percentages (opac=) run from 0 to 100.
 * The commands not named here keep their text.
 */
public final class PSModifierValueConverters {

    private static final Parser<Boolean> FLAG = BooleanParser.booleanParser();

    /**
     * Registers the converters on the builder, replacing the text converters given before.
     */
    public static void addModifierConverters(@NotNull ModifierListConverter.Builder<PSModifierEnum> builder) {
        for (PSModifierEnum flag : Arrays.asList(PSModifierEnum.DISABLERULES, PSModifierEnum.ICCEMBED,
                                                  PSModifierEnum.XMPEMBED, PSModifierEnum.PATHEMBED, PSModifierEnum.EFFECTMASK,
                                                  PSModifierEnum.HIDE, PSModifierEnum.OP_INVERT)) {
            builder.addModifier(flag, parsingConverter(FLAG, Boolean.class));
        }
        for (PSModifierEnum number : Arrays.asList(PSModifierEnum.SCALE, PSModifierEnum.ROTATE, PSModifierEnum.TEXTANGLE,
                                                    PSModifierEnum.OP_BLUR, PSModifierEnum.OP_GROW, PSModifierEnum.OP_GROWMASK,
                                                    PSModifierEnum.OP_GROWMASKR, PSModifierEnum.OP_BRIGHTNESS,
                                                    PSModifierEnum.OP_CONTRAST, PSModifierEnum.OP_HUE,
                                                    PSModifierEnum.OP_SATURATION)) {
            builder.addModifier(number, parsingConverter(DoubleParser.DEFAULT, Double.class));
        }
        for (PSModifierEnum positive : Arrays.asList(PSModifierEnum.PRINTRES, PSModifierEnum.RES, PSModifierEnum.SCL)) {
            builder.addModifier(positive, parsingConverter(DoubleParser.POSITIVE, Double.class));
        }
        for (PSModifierEnum size : Arrays.asList(PSModifierEnum.WID, PSModifierEnum.HEI, PSModifierEnum.JPEGSIZE)) {
            builder.addModifier(size, parsingConverter(IntegerParser.NONNEGATIVE, Integer.class));
        }
        for (PSModifierEnum point : Arrays.asList(PSModifierEnum.ANCHOR, PSModifierEnum.ANCHORN, PSModifierEnum.ORIGIN,
                                                   PSModifierEnum.ORIGINN, PSModifierEnum.POS, PSModifierEnum.POSN)) {
            builder.addModifier(point, parsingConverter(POINT, Point2D.Double.class));
        }
        for (PSModifierEnum paths : Arrays.asList(PSModifierEnum.CLIPPATHE, PSModifierEnum.CLIPXPATHE, PSModifierEnum.CROPPATHE)) {
            builder.addModifier(paths, parsingConverter(NAMED_PATHS, NamedPaths.class));
        }
        builder.addModifier(PSModifierEnum.OP_SHARPEN, parsingConverter(IntegerParser.DEFAULT, Integer.class));
        builder.addModifier(PSModifierEnum.EFFECT, parsingConverter(IntegerParser.DEFAULT, Integer.class));
        builder.addModifier(PSModifierEnum.TIMEOUT, parsingConverter(LongParser.NONNEGATIVE, Long.class));
        builder.addModifier(PSModifierEnum.DEBUG_INFO, enumConverter(DebugInfoEnum.class));
        builder.addModifier(PSModifierEnum.BLENDMODE, enumConverter(BlendModeEnum.class));
        builder.addModifier(PSModifierEnum.MASKUSE, enumConverter(AlphaUseEnum.class));
        builder.addModifier(PSModifierEnum.FLIP, enumConverter(FlipEnum.class));
        builder.addModifier(PSModifierEnum.SCALEMODE, parsingConverter(SCALE_MODE, ScaleModeSpec.class));
        builder.addModifier(PSModifierEnum.REQ, RequestTypeSpecConverter.requestTypeSpecConverter());
        builder.addModifier(PSModifierEnum.LAYER, LayerIdConverter.layerIdConverter());
        builder.addModifier(PSModifierEnum.QUANTIZE, QuantizeSpecConverter.quantizeConverter());
        builder.addModifier(PSModifierEnum.BGC, ColorConverter.colorConverter());
        builder.addModifier(PSModifierEnum.OP_COLORIZE2, ColorConverter.colorConverter());
        builder.addModifier(PSModifierEnum.COLOR, parsingConverter(IZ_COLOR, IZColor.class));
        builder.addModifier(PSModifierEnum.BGCOLOR, parsingConverter(IZ_COLOR, IZColor.class));
        builder.addModifier(PSModifierEnum.CACHE, parsingConverter(CACHE, CacheSpec.class));
        builder.addModifier(PSModifierEnum.FIT, parsingConverter(FIT, FitSpec.class));
        builder.addModifier(PSModifierEnum.QLT, parsingConverter(QUALITY, JpegQualitySpec.class));
        builder.addModifier(PSModifierEnum.ICC, parsingConverter(ICC, IccProfileSpec.class));
        builder.addModifier(PSModifierEnum.OPAC, parsingConverter(OPACITY, OpacitySpec.class));
        builder.addModifier(PSModifierEnum.ALIGN, parsingConverter(LocationParser.DEFAULT, Location.class));
        builder.addModifier(PSModifierEnum.IPADDR, parsingConverter(IPAddressParser.ipAddressParser(), IPAddress.class));
        builder.addModifier(PSModifierEnum.RGN, parsingConverter(RectParser.RECT_PARSER, Rectangle.class));
        builder.addModifier(PSModifierEnum.RECT, parsingConverter(TILE_RECT, TileRect.class));
        builder.addModifier(PSModifierEnum.CROP, parsingConverter(RECTANGLE, Rectangle2D.Double.class));
        builder.addModifier(PSModifierEnum.CROPN, parsingConverter(RECTANGLE, Rectangle2D.Double.class));
        builder.addModifier(PSModifierEnum.SIZE, parsingConverter(SIZE, Dimension2D.Double.class));
        builder.addModifier(PSModifierEnum.SIZEN, parsingConverter(SIZE, Dimension2D.Double.class));
        builder.addModifier(PSModifierEnum.EXTEND, parsingConverter(numbers(4), double[].class));
        builder.addModifier(PSModifierEnum.EXTENDN, parsingConverter(numbers(4), double[].class));
        builder.addModifier(PSModifierEnum.OP_COLORBALANCE, parsingConverter(numbers(3), double[].class));
        builder.addModifier(PSModifierEnum.OP_USM, parsingConverter(UNSHARP_MASK, UnsharpMaskSpec.class));
        builder.addModifier(PSModifierEnum.OP_USMR, parsingConverter(UNSHARP_MASK, UnsharpMaskSpec.class));
        builder.addModifier(PSModifierEnum.OP_NOISE, parsingConverter(NOISE, NoiseSpec.class));
        builder.addModifier(PSModifierEnum.OP_COLORIZE, parsingConverter(COLORIZE, ColorizeSpec.class));
        builder.addModifier(PSModifierEnum.PERSPECTIVE, parsingConverter(PERSPECTIVE, PerspectiveSpec.class));
        builder.addModifier(PSModifierEnum.PERSPECTIVEN, parsingConverter(PERSPECTIVE, PerspectiveSpec.class));
        builder.addModifier(PSModifierEnum.TEXT, parsingConverter(text(TextRendererEnum.FREE_TYPE), Text.class));
        builder.addModifier(PSModifierEnum.TEXTID, parsingConverter(text(TextRendererEnum.IN_DESIGN), Text.class));
        builder.addModifier(PSModifierEnum.TEXTPS, parsingConverter(text(TextRendererEnum.PHOTOSHOP), Text.class));
        builder.addModifier(PSModifierEnum.MAP, parsingConverter(HTMLMapConverter.htmlMapParser(), ClassUtil.<List<HotSpot>>genericCast(List.class, null)));
        builder.addModifier(PSModifierEnum.MAPA, parsingConverter(HTMLMapConverter.htmlMapParser(), ClassUtil.<List<HotSpot>>genericCast(List.class, null)));
        builder.addModifier(PSModifierEnum.IMAGESET, ImageSetConverter.imageSetConverter());
        builder.addModifier(PSModifierEnum.DIGIMARCID, parsingConverter(DIGIMARC_ID, DigimarcId.class));
        builder.addModifier(PSModifierEnum.DIGIMARCINFO, DigimarcInfoConverter.digimarcInfoConverter());
        // An embedded request keeps its own query as given, for its own parsing.
        builder.addModifier(PSModifierEnum.SRC, parsingConverter(LAYER_SOURCE, LayerSource.class), ModifierValueDecodingEnum.LATE_DECODING);
        builder.addModifier(PSModifierEnum.MASK, parsingConverter(LAYER_SOURCE, LayerSource.class), ModifierValueDecodingEnum.LATE_DECODING);
    }

    /**
     * "x,y".
     */
    private static final Parser<Point2D.Double> POINT = new Parser<Point2D.Double>() {
        @Override
        public Point2D.Double parse(@NotNull String value) throws ParsingException {
            final double[] xy = numbers(value, 2, 2);
            return new Point2D.Double(xy[0], xy[1]);
        }
    };

    /**
     * "x,y,width,height".
     */
    private static final Parser<Rectangle2D.Double> RECTANGLE = new Parser<Rectangle2D.Double>() {
        @Override
        public Rectangle2D.Double parse(@NotNull String value) throws ParsingException {
            final double[] rect = numbers(value, 4, 4);
            if (rect[2] < 0 || rect[3] < 0) {
                throw new ParsingException(4, "Negative size: " + value, null);
            }
            return new Rectangle2D.Double(rect[0], rect[1], rect[2], rect[3]);
        }
    };

    /**
     * "width,height".
     */
    private static final Parser<Dimension2D.Double> SIZE = new Parser<Dimension2D.Double>() {
        @Override
        public Dimension2D.Double parse(@NotNull String value) throws ParsingException {
            final double[] size = numbers(value, 2, 2);
            if (size[0] < 0 || size[1] < 0) {
                throw new ParsingException(4, "Negative size: " + value, null);
            }
            return new Dimension2D.Double(size[0], size[1]);
        }
    };

    /**
     * "x,y,width,height" of a tile, in pixels of the image scaled by scl=.
     */
    private static final Parser<TileRect> TILE_RECT = new Parser<TileRect>() {
        @Override
        public TileRect parse(@NotNull String value) throws ParsingException {
            return TileRect.tileRect(RectInt.rectInt(RectParser.RECT_PARSER.parse(value)), 1.0);
        }
    };

    /**
     * "on" or "off" for both the client and the server cache, or "client,server".
     */
    private static final Parser<CacheSpec> CACHE = new Parser<CacheSpec>() {
        @Override
        public CacheSpec parse(@NotNull String value) throws ParsingException {
            final String[] items = items(value, 1, 2);
            final CacheEnum client = constant(CacheEnum.class, items[0]);
            return CacheSpec.cacheSpec(client, items.length > 1 ? constant(CacheEnum.class, items[1]) : client);
        }
    };

    /**
     * "mode[,upscale]".
     */
    private static final Parser<FitSpec> FIT = new Parser<FitSpec>() {
        @Override
        public FitSpec parse(@NotNull String value) throws ParsingException {
            final String[] items = items(value, 1, 2);
            return FitSpec.fitSpec(constant(FitModeEnum.class, items[0]), items.length > 1 && FLAG.parse(items[1]));
        }
    };

    /**
     * "quality[,downsampleChroma]", the quality from 1 to 100.
     */
    private static final Parser<JpegQualitySpec> QUALITY = new Parser<JpegQualitySpec>() {
        @Override
        public JpegQualitySpec parse(@NotNull String value) throws ParsingException {
            final String[] items = items(value, 1, 2);
            return JpegQualitySpec.jpegQualitySpec(IntegerParser.integerParser(1, 100).parse(items[0]),
                                                   items.length > 1 && FLAG.parse(items[1]));
        }
    };

    /**
     * "profile[,renderIntent[,blackPointCompensation[,dither]]]"; what is not given comes from the
     * catalog.
     */
    private static final Parser<IccProfileSpec> ICC = new Parser<IccProfileSpec>() {
        @Override
        public IccProfileSpec parse(@NotNull String value) throws ParsingException {
            final String[] items = items(value, 1, 4);
            return new IccProfileSpec(items[0],
                                      items.length > 1 ? constant(RenderIntentEnum.class, items[1]) : null,
                                      items.length > 2 ? FLAG.parse(items[2]) : null,
                                      items.length > 3 ? FLAG.parse(items[3]) : null);
        }
    };

    /**
     * "opacity[,fillOpacity]" in percent.
     */
    private static final Parser<OpacitySpec> OPACITY = new Parser<OpacitySpec>() {
        @Override
        public OpacitySpec parse(@NotNull String value) throws ParsingException {
            final double[] opacity = numbers(value, 1, 2);
            for (double percent : opacity) {
                if (percent < 0 || percent > 100) {
                    throw new ParsingException(6, value, null);
                }
            }
            return OpacitySpec.opacitySpec(opacity[0] / 100, opacity.length > 1 ? opacity[1] / 100 : 1);
        }
    };

    /**
     * "amount,radius,threshold[,monochrome]", the threshold from 0 to 255.
     */
    private static final Parser<UnsharpMaskSpec> UNSHARP_MASK = new Parser<UnsharpMaskSpec>() {
        @Override
        public UnsharpMaskSpec parse(@NotNull String value) throws ParsingException {
            final String[] items = items(value, 3, 4);
            final double[] numbers = numbers(items[0] + ',' + items[1] + ',' + items[2], 3, 3);
            if (numbers[0] < 0 || numbers[1] < 0 || numbers[2] < 0 || numbers[2] > 255) {
                throw new ParsingException(6, value, null);
            }
            return new UnsharpMaskSpec(numbers[0], numbers[1], numbers[2], items.length > 3 && FLAG.parse(items[3]));
        }
    };

    /**
     * "amount[,distribution[,monochrome]]", the distribution uniform (the default) or gaussian.
     */
    private static final Parser<NoiseSpec> NOISE = new Parser<NoiseSpec>() {
        @Override
        public NoiseSpec parse(@NotNull String value) throws ParsingException {
            final String[] items = items(value, 1, 3);
            return new NoiseSpec(IntegerParser.NONNEGATIVE.parse(items[0]),
                                 items.length > 1 ? constant(NoiseDistributionEnum.class, items[1]) : NoiseDistributionEnum.UNIFORM,
                                 items.length > 2 && FLAG.parse(items[2]));
        }
    };

    /**
     * "color[,adjustBrightness[,contrast]]".
     */
    private static final Parser<ColorizeSpec> COLORIZE = new Parser<ColorizeSpec>() {
        @Override
        public ColorizeSpec parse(@NotNull String value) throws ParsingException {
            final String[] items = items(value, 1, 3);
            return new ColorizeSpec(ColorConverter.colorParser().parse(items[0]),
                                    items.length > 1 && FLAG.parse(items[1]),
                                    items.length > 2 ? DoubleParser.DEFAULT.parse(items[2]) : 0);
        }
    };

    /**
     * A colour (see {@link ColorConverter}); a trailing "S" gives it in the source profile of its
     * colour model.
     */
    private static final Parser<IZColor> IZ_COLOR = new Parser<IZColor>() {
        @Override
        public IZColor parse(@NotNull String value) throws ParsingException {
            final ProfileTypeEnum profileType = value.trim().toUpperCase().endsWith("S") ? ProfileTypeEnum.INPUT : ProfileTypeEnum.OUTPUT;
            return new IZColor(ColorConverter.colorParser().parse(value), profileType);
        }
    };

    /**
     * "x0,y0,x1,y1,x2,y2,x3,y3[,renderSettings]": the corners the layer's corners go to.
     */
    private static final Parser<PerspectiveSpec> PERSPECTIVE = new Parser<PerspectiveSpec>() {
        @Override
        public PerspectiveSpec parse(@NotNull String value) throws ParsingException {
            final int comma = nthComma(value, 8);
            final double[] c = numbers(comma < 0 ? value : value.substring(0, comma), 8, 8);
            final PerspectiveQuad quad = new PerspectiveQuad(Location.location(c[0], c[1]), Location.location(c[2], c[3]),
                                                             Location.location(c[4], c[5]), Location.location(c[6], c[7]));
            return PerspectiveSpec.perspectiveSpec(quad, comma < 0 ? "" : value.substring(comma + 1));
        }
    };

    /**
     * "creatorId,creatorPin,distributorId,distributorPin,durability[,useChroma]".
     */
    private static final Parser<DigimarcId> DIGIMARC_ID = new Parser<DigimarcId>() {
        @Override
        public DigimarcId parse(@NotNull String value) throws ParsingException {
            final String[] items = items(value, 5, 6);
            final int[] ids = new int[5];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = IntegerParser.NONNEGATIVE.parse(items[i]);
            }
            return new DigimarcId(ids[0], ids[1], ids[2], ids[3], ids[4], items.length > 5 && FLAG.parse(items[5]));
        }
    };

    /**
     * The names of the image's paths.
     */
    private static final Parser<NamedPaths> NAMED_PATHS = new Parser<NamedPaths>() {
        @Override
        public NamedPaths parse(@NotNull String value) throws ParsingException {
            return NamedPaths.namedPaths(items(value, 1, Integer.MAX_VALUE));
        }
    };

    private static final Parser<ScaleModeSpec> SCALE_MODE = new Parser<ScaleModeSpec>() {
        @Override
        public ScaleModeSpec parse(@NotNull String value) throws ParsingException {
            return new ScaleModeSpec(constant(ScaleModeEnum.class, value));
        }
    };

    /**
     * is{path?query}, ir{...}, svg{...} or fxg{...} for an embedded request, {url} for an image
     * fetched from a URL (relative to the catalog's root URL unless it names a protocol), else the
     * id of a catalog image.
     */
    private static final Parser<LayerSource> LAYER_SOURCE = new Parser<LayerSource>() {
        @Override
        public LayerSource parse(@NotNull String value) throws ParsingException {
            final int brace = value.indexOf('{');
            if (brace >= 0 && value.endsWith("}")) {
                if (brace == 0) {
                    return new EmbeddedLayerSource(value, LayerSourceEnum.URL);
                }
                final LayerSourceEnum type = constant(LayerSourceEnum.class, value.substring(0, brace));
                if (type == LayerSourceEnum.URL) {
                    throw new ParsingException(4, "Invalid source: " + value, null);
                }
                return new EmbeddedLayerSource(value.substring(brace + 1, value.length() - 1), type);
            }
            return new ImageLayerSource(URLDecodeParser.urlDecodeParser().parse(value));
        }
    };

    @NotNull
    private static Parser<Text> text(@NotNull final TextRendererEnum renderer) {
        return new Parser<Text>() {
            @Override
            public Text parse(@NotNull String value) {
                return Text.createText(renderer, value);
            }
        };
    }

    @NotNull
    private static Parser<double[]> numbers(final int count) {
        return new Parser<double[]>() {
            @Override
            public double[] parse(@NotNull String value) throws ParsingException {
                return numbers(value, count, count);
            }
        };
    }

    @NotNull
    private static <E extends Enum<E>> Converter<String, E> enumConverter(@NotNull final Class<E> type) {
        return parsingConverter(new Parser<E>() {
            @Override
            public E parse(@NotNull String value) throws ParsingException {
                return constant(type, value);
            }
        }, type);
    }

    /**
     * The constant of that name in any case, underscores optional ("run_debugger", "runDebugger");
     * other text fails with code 3.
     */
    @NotNull
    private static <E extends Enum<E>> E constant(@NotNull Class<E> type, @NotNull String name) throws ParsingException {
        final String key = name.trim().replace("_", "");
        for (E constant : type.getEnumConstants()) {
            if (constant.name().replace("_", "").equalsIgnoreCase(key)) {
                return constant;
            }
        }
        throw new ParsingException(3, "Invalid " + type.getSimpleName() + ": " + name, null);
    }

    /**
     * The trimmed items of a comma-separated list of min to max items; another count fails with
     * code 4.
     */
    @NotNull
    private static String[] items(@NotNull String value, int min, int max) throws ParsingException {
        final String[] items = value.split(",", -1);
        if (items.length < min || items.length > max) {
            throw new ParsingException(4, "Wrong number of values: " + value, null);
        }
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }

    @NotNull
    private static double[] numbers(@NotNull String value, int min, int max) throws ParsingException {
        final String[] items = items(value, min, max);
        final double[] result = new double[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = DoubleParser.DEFAULT.parse(items[i]);
        }
        return result;
    }

    /**
     * The index of the n-th comma (1-based), -1 when there are fewer.
     */
    private static int nthComma(@NotNull String value, int n) {
        int index = -1;
        for (int i = 0; i < n; i++) {
            index = value.indexOf(',', index + 1);
            if (index < 0) {
                return -1;
            }
        }
        return index;
    }

    private PSModifierValueConverters() {
    }
}
