/*
 * Turns one parsed Request into generated sleng code through a RequestSlengAdapter; getCode
 * returns the bytes. The expected call order is preprocess, processLayers, postprocess and then
 * getCode, as openImage does for embedded requests. preprocess sets output options and a 1x1 clear
 * base layer. processLayers builds layer 0 as the canvas, merges every further visible layer, then
 * applies the composition modifiers and effects. postprocess adds any watermark, then aligns,
 * scales and crops to the requested region or size. When a setting comes in two forms (pixel and
 * normalized, plain and scale-independent), getScore decides which one wins. The needsCanvas flag,
 * set by outer layer effects, decides how processLayers finishes the canvas.
 */
package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.CacheSpec;
import com.weldezo.is.provider.DebugInfoEnum;
import com.weldezo.is.provider.FitSpec;
import com.weldezo.is.provider.FmtSpec;
import com.weldezo.is.provider.ImageSource;
import com.weldezo.is.provider.JpegQualitySpec;
import com.weldezo.is.provider.OpacitySpec;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.ThumbTypeEnum;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.ps.provider.defs.AlphaUseEnum;
import com.weldezo.is.ps.provider.defs.ColorizeSpec;
import com.weldezo.is.ps.provider.defs.FlipEnum;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.ps.provider.defs.NoiseSpec;
import com.weldezo.is.ps.provider.util.MaxFinder;
import com.weldezo.is.sleng.BlendModeEnum;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.CacheStorageEnum;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorProfileSet;
import com.weldezo.is.sleng.ColorSpec;
import com.weldezo.is.sleng.CompEnum;
import com.weldezo.is.sleng.DigimarcId;
import com.weldezo.is.sleng.DigimarcInfo;
import com.weldezo.is.sleng.DigimarcWatermarkType;
import com.weldezo.is.sleng.FitModeEnum;
import com.weldezo.is.sleng.HotSpot;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.JpegProgressiveScanEnum;
import com.weldezo.is.sleng.MergeOrderEnum;
import com.weldezo.is.sleng.NamedPaths;
import com.weldezo.is.sleng.PScanSpec;
import com.weldezo.is.sleng.PathAttrSpec;
import com.weldezo.is.sleng.PerspectiveSpec;
import com.weldezo.is.sleng.QuantizeColorDitherEnum;
import com.weldezo.is.sleng.QuantizeColorPaletteTypeEnum;
import com.weldezo.is.sleng.QuantizeColorSet;
import com.weldezo.is.sleng.QuantizeSpec;
import com.weldezo.is.sleng.ResModeSpec;
import com.weldezo.is.sleng.ResamplingModeEnum;
import com.weldezo.is.sleng.ResponseFormatEnum;
import com.weldezo.is.sleng.ScaleEnum;
import com.weldezo.is.sleng.SlengCodeGenerator;
import com.weldezo.is.sleng.Text;
import com.weldezo.is.sleng.TextAttrSpec;
import com.weldezo.is.sleng.TextFitModeEnum;
import com.weldezo.is.sleng.TextRendererEnum;
import com.weldezo.is.sleng.ViewProps;
import com.weldezo.is.util.Dimension2D;
import com.weldezo.is.util.Location;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.error.Scaffold;
import com.weldezo.is.util.geom.ClipPathParser;
import com.weldezo.is.util.text.ParameterException;
import com.weldezo.is.util.text.ParsingException;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * An instance serves one Request: needsCanvas is only ever set to true and is never reset, so a
 * second run on the same instance would keep the earlier value.
 */
@SuppressWarnings("JavaDoc")
public class RequestProcessor {

//=============================================================================
// Constants
//=============================================================================

  private final boolean doComments;
  /**
   * Both flags are kept so they can be passed to the nested processors built for watermark and
   * embedded requests; the code options of this processor itself live in the adapter it was given.
   */
  private final boolean doHotSpots;

  /**
   * This adapter may be shared: the watermark processor writes into its parent's adapter, while an
   * embedded request gets its own adapter and its code is embedded afterwards.
   */
  private final RequestSlengAdapter sleng;
  private final Request request;

  /**
   * Read from I_DESCRIPTOR when the processor is built; its resolution is the fallback initial
   * resolution when a layer resizes through DST_RES.
   */
  private final ObjectRecord imageDescriptor;

  /**
   * Boxed defaults for ModifierSet.get, so an absent modifier reads as scale 1, size 0, offset 0
   * and so on, instead of needing a contains check first.
   */
  private static final Double DOUBLE_ONE = 1.0;
  private static final Integer INTEGER_ZERO = 0;
  private static final Point2D.Double POINT_ZERO = new Point2D.Double(0, 0);
  private static final Double DOUBLE_ZERO = 0.0;
  /**
   * Fallback for SIZEN lookups (a full normalized unit); ZERO_DIMENSION stands for "no size given"
   * in layer creation and text attribute selection.
   */
  private static final Dimension2D.Double UNIT_DIMENSION = new Dimension2D.Double(1, 1);
  private static final Dimension2D.Double ZERO_DIMENSION = new Dimension2D.Double(0, 0);

  // requested response format -> format of the rendered image; non-image responses render as JPEG
  private static final ResponseFormatEnum[] RESPONSE_FORMAT_ENUM_MAP = new ResponseFormatEnum[ResponseFormatEnum.values().length];

//=============================================================================
// Variables
//=============================================================================

  private boolean needsCanvas = false;

  static {
    // Every enum constant gets a row. validateMapping then checks the finished table against
    // ResponseFormatEnum when the class loads, so a new format value also needs a row here.
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.GIF.ordinal()] = ResponseFormatEnum.GIF;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.JPEG.ordinal()] = ResponseFormatEnum.JPEG;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.PJPEG.ordinal()] = ResponseFormatEnum.PJPEG;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.PNG.ordinal()] = ResponseFormatEnum.PNG;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.PNG8.ordinal()] = ResponseFormatEnum.PNG8;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.TIF.ordinal()] = ResponseFormatEnum.TIF;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.EPS.ordinal()] = ResponseFormatEnum.EPS;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.PTIF.ordinal()] = ResponseFormatEnum.PTIF;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.SWF.ordinal()] = ResponseFormatEnum.SWF;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.SWF3.ordinal()] = ResponseFormatEnum.SWF3;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.PCX.ordinal()] = ResponseFormatEnum.PCX;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.PROPS.ordinal()] = ResponseFormatEnum.JPEG;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.XML.ordinal()] = ResponseFormatEnum.JPEG;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.HTML.ordinal()] = ResponseFormatEnum.JPEG;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.JAVA_SCRIPT.ordinal()] = ResponseFormatEnum.JPEG;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.DEFLATE.ordinal()] = ResponseFormatEnum.DEFLATE;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.PDF.ordinal()] = ResponseFormatEnum.PDF;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.SIMPLE.ordinal()] = ResponseFormatEnum.SIMPLE;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.F4M.ordinal()] = ResponseFormatEnum.F4M;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.M3U8.ordinal()] = ResponseFormatEnum.M3U8;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.PSD.ordinal()] = ResponseFormatEnum.PSD;
    RESPONSE_FORMAT_ENUM_MAP[ResponseFormatEnum.WEBP.ordinal()] = ResponseFormatEnum.WEBP;
    Scaffold.validateMapping(ResponseFormatEnum.class, RESPONSE_FORMAT_ENUM_MAP);
  }

//=============================================================================
// Constructors
//=============================================================================

  public RequestProcessor(Request request, boolean doComments, boolean doHotSpots) {
    // Builds a fresh adapter and code generator with the same flags. openImage uses this for
    // embedded requests so that their code is generated on its own and then embedded as one unit.
    this(request, doComments, doHotSpots, new RequestSlengAdapter(new SlengCodeGenerator(doComments, doHotSpots)));
  }

  /**
   * Takes an existing adapter so that a nested processor (the watermark) can write straight into
   * the code stream of its caller.
   */
  public RequestProcessor(Request request, boolean doComments, boolean doHotSpots, RequestSlengAdapter sleng) {
    this.request = request;
    this.doComments = doComments;
    this.doHotSpots = doHotSpots;

    this.sleng = sleng;

    // getOrDie makes I_DESCRIPTOR mandatory for every request, even though only DST_RES resizing
    // reads it.
    imageDescriptor = request.getGlobalAttributes().getOrDie(ModifierEnum.I_DESCRIPTOR);
  }



//=============================================================================
// Public methods
//=============================================================================

  @SuppressWarnings({"TypeMayBeWeakened"})
  public void preprocess() throws ImageAccessException, ParameterException {
    // The empty comment followed by a label marks where the preprocess section starts in the
    // generated code.
    sleng.comment("");
    sleng.comment("preprocess");
    final ModifierSet modifiers = request.getGlobalAttributes();

    // The debugger instruction is emitted first, ahead of all view and output settings.
    if (request.getDebugInfo() == DebugInfoEnum.RUN_DEBUGGER)
      sleng.debug();

    final FmtSpec fmt = modifiers.get(ModifierEnum.FMT);
    // The requested format is mapped to the format of the rendered image; for example, a request
    // for XML properties renders as JPEG.
    final ResponseFormatEnum format = RESPONSE_FORMAT_ENUM_MAP[fmt.format.ordinal()];

    final JpegQualitySpec qlt = modifiers.get(ModifierEnum.QLT);
    // Quality and chroma downsampling both come from the single QLT spec, so the QLT modifier is
    // expected to be present.
    final int compressionQuality = qlt.getQuality();
    final boolean downsampleChroma = qlt.isDownsampleChroma();
    final int jpegSize = request.getJpegSize();

    // When PSCAN is absent, progressive scanning falls back to AUTO.
    final PScanSpec scanSpec = modifiers.get(ModifierEnum.PSCAN, new PScanSpec(JpegProgressiveScanEnum.AUTO));
    final JpegProgressiveScanEnum scanType = scanSpec.progressiveScanType;

    final ResModeSpec resModeSpec = modifiers.get(ModifierEnum.RES_MODE);
    ResamplingModeEnum resMode = resModeSpec.resamplingMode;
    final Double resPrefilter = modifiers.get(ModifierEnum.I_RES_PREFILTER);
    // A nonzero prefilter turns the four plain resampling modes into their prefilter variants, so
    // LANCZOS with a prefilter of 0.5 becomes PREFILTERLANCZOS. The raw prefilter value is still
    // passed to setResamplingSpec below.
    resMode = mapResMode(resMode, resPrefilter);

    final Color bgColor = request.getBgc();

    final boolean iccEmbed = request.getIccEmbed();
    final boolean xmpEmbed = request.getXmpEmbed();
    final boolean pathEmbed = request.shallEmbedPath();
    // When no trusted domains are set, an empty list is passed on rather than null.
    final List<String> trustedDomains = modifiers.get(ModifierEnum.I_TRUSTED_DOMAINS, Collections.<String>emptyList());

    // All output settings go into one ViewProps object, which the builder's getProduct call
    // completes.
    sleng.setViewProps(ViewProps.viewPropsBuilder()
            .format(format)
            .encoding(fmt.encoding)
            .iccEmbed(iccEmbed)
            .xmpEmbed(xmpEmbed)
            .pathEmbed(pathEmbed)
            .jpegQuality(compressionQuality)
            .downsampleChroma(downsampleChroma)
            .bgColor(bgColor)
            .trustedDomains(trustedDomains)
            .hasAlpha(fmt.hasAlpha)
            .getProduct());
    sleng.setJpegSize(jpegSize);
    sleng.setJpegProgressiveScanType(scanType);

    // Output profiles, resampling, Digimarc and quantization settings are all emitted before any
    // layer is opened.
    setDstProfile(modifiers);

    sleng.setResamplingSpec(resMode, resPrefilter);

    setDigimarc(modifiers);

    // format here is the mapped render format, so quantization settings only apply when the image
    // itself renders as GIF or PNG8.
    setQuantizationProps(format, modifiers);

    // make base layer
    sleng.openSolid(1, 1, ColorSpec.CLEAR);
    // The 1x1 clear solid becomes the starting base layer. Its base is pushed and taken as the
    // global space, and processLayers later sizes layer 0 against it through globalBaseOffset.
    sleng.createBase(0);
    sleng.pushBase();
    sleng.setGlobalSpace();
    sleng.setBaseLayer();
  }

  public void processLayers() throws ImageAccessException, ParameterException, IZoomException {
    sleng.comment("processLayers");

    // Declared outside the try block so that the catch clause can report which layer, or the
    // composition, was being processed when a ParameterException was thrown.
    ModifierSet layer = null;
    try {
      // if layer(s) present
      final Iterator<ModifierSet> i = request.getLayers().iterator();
      // Only the first layer (layer 0) takes this path. It is cropped to the base and then defines
      // the canvas and the global coordinate space for all later layers.
      if (i.hasNext()) {

        layer = i.next();

        // create initial layer
        createLayer(layer);
        // The normalized crop (0, 0, 1, 1) in the pushed base's coordinates sizes layer 0 to
        // exactly the base layer's extent; dropBase then discards that temporary base.
        sleng.pushBase();

        // make layer the same size as base layer
        sleng.createBase(0);
        sleng.norm();
        sleng.crop(0, 0, 1, 1, false);
        sleng.dropBase();

        sleng.setWorkLayer();
        // The composition's URL map is added right after layer 0 exists and before the other
        // layers, so its hot spots are registered once, alongside layer 0.
        urlMap(request.getLayerComp());

        // size layers appropriately
        sleng.comment("create coordinate system associated with base layer");
        // The base is aligned to and stored at the global offset. The swap/norm/crop sequence then
        // builds a canvas the size of layer 0, makes it the global space, and reloads the stored
        // base.
        sleng.createBase(0);
        sleng.alignBase(sleng.globalBaseOffset());
        sleng.storeBase(sleng.globalBaseOffset());
        sleng.comment("<<<<< set canvas");
        sleng.createBase(0);
        sleng.swap();
        sleng.norm();
        sleng.crop(0, 0, 1, 1, false);
        sleng.comment("associate global coordinate space with canvas");
        sleng.setGlobalSpace();
        sleng.swap();
        sleng.loadBase(sleng.globalBaseOffset());
        sleng.comment(">>>>> set canvas");

        // process layer effects such as drop shadow
        final boolean hide = layer.get(ModifierEnum.HIDE, false);
        processLayerEffects(layer, hide);

        sleng.setBaseLayer();

        // create additional layers
        while (i.hasNext()) {
          layer = i.next();
          processLayer(layer);
        }

      }

      // perform layer composition processing
      sleng.setWorkLayer();
      layer = request.getLayerComp();
      // Composition modifiers act on the work layer that holds the merged result of all layers.
      processComposition(layer);

      // The swap pair marks the layer beneath the work layer as the base layer and then restores
      // the original order.
      sleng.swap();
      sleng.setBaseLayer();
      sleng.swap();

      // process layer composition effects
      processLayerEffects(layer, false);

      sleng.comment("<<<<<< finalize canvas");
      // needsCanvas is set when any outer effect was drawn. The composition is then merged onto
      // the canvas using the composition's blend mode; otherwise the canvas is dropped and the
      // composition result alone becomes the base layer.
      if (needsCanvas) {
        merge(layer);
        sleng.setBaseLayer();
      } else {
        sleng.swap();
        sleng.drop();
        sleng.setBaseLayer();
      }
      sleng.comment(">>>>>> finalize canvas");
      sleng.loadBase(sleng.globalBaseOffset());
      sleng.move(0, 0);

      final ModifierSet attr = request.getGlobalAttributes();
      // Print resolution is only set when URL_PRINT_RES is present.
      if (attr.contains(ModifierEnum.URL_PRINT_RES)) {
        final double printRes = attr.getOrDie(ModifierEnum.URL_PRINT_RES);
        sleng.setResolution(printRes);
      }
    } catch (ParameterException e) {
      // The exception is tagged with a generic message and the layer name. "UNNAMED" is used when
      // the set has no LAYER modifier, and after layer processing the reported set is the
      // composition.
      e.setProperty("message", "invalid layer specification");
      e.setProperty("name", String.valueOf(layer.get(ModifierEnum.LAYER, "UNNAMED")));
      throw e;
    }
  }

  public void postprocess() throws ImageAccessException, ParameterException, IZoomException {
    sleng.comment("");
    sleng.comment("postprocess");
    final ModifierSet modifiers = request.getGlobalAttributes();

    // REQ is required. Only IMG requests get a watermark, and only MASK requests have their alpha
    // extracted at the end.
    final RequestTypeEnum requestType = modifiers.getOrDie(ModifierEnum.REQ).type;
    if (requestType == RequestTypeEnum.IMG)
      doWatermark();

    // RGN selects region-based sizing; otherwise the output is sized by SCL, wid/hei, or the
    // default size limit.
    if (modifiers.contains(ModifierEnum.RGN))
      postprocessWithRegion();
    else
      postprocessNoRegion();

    if (requestType == RequestTypeEnum.MASK) {
      // Alpha is extracted after alignment, scaling and sharpening, so the mask has the final
      // output geometry.
      sleng.extractAlpha();
    }

    sleng.move(0, 0);
    sleng.comment("end postprocess");
  }

  public byte[] getCode() {
    return sleng.getCode();
  }

//=============================================================================
// Implementation
//=============================================================================

  private void processLayer(final ModifierSet modifiers) throws ImageAccessException, ParameterException, IZoomException {
    sleng.comment("<<<<< processLayer");

    // Hidden layers emit no code apart from a comment: they are not created, positioned or merged,
    // so their modifiers have no effect on the canvas.
    if (modifiers.get(ModifierEnum.HIDE, false)) {
      sleng.comment("hiding layer");
    } else {
      // The order matters: the layer is built and positioned in its own base first, then effects
      // run on it as the work layer, and only then is it merged over what lies below.
      createLayer(modifiers);
      positionLayer(modifiers);
      sleng.setWorkLayer();
      processLayerEffects(modifiers, false);
      merge(modifiers);
    }
    sleng.comment(">>>>> processLayer");
  }

  private void postprocessWithRegion() throws ImageAccessException {
    sleng.comment("postprocess with region");
    final ModifierSet modifiers = request.getGlobalAttributes();

    final Rectangle region = modifiers.getOrDie(ModifierEnum.RGN);
    Location align = request.getAlign();
    // An align value in [-1, 1] becomes a fraction in [0, 1]: -1 gives 0, 0 gives 0.5 and 1 gives
    // 1. The move then places that point of the region at the origin.
    double xAlign = (1 + align.x) / 2;
    double yAlign = (1 + align.y) / 2;
    sleng.comment("pre-alignment");
    sleng.move(-region.x - xAlign * region.width, -region.y - yAlign * region.height);

    // SCL is stored as a divisor, so SCL=2 gives scale 0.5. When both wid and hei are given, scale
    // is reset to 1 and the fit is worked out from them alone.
    double scale = 1. / modifiers.get(ModifierEnum.SCL, DOUBLE_ONE);
    double width = modifiers.get(ModifierEnum.WID, INTEGER_ZERO);
    double height = modifiers.get(ModifierEnum.HEI, INTEGER_ZERO);
    scale = width == 0 || height == 0 ? scale : 1;
    // Each axis ratio is computed only when its target size and the region size are nonzero;
    // otherwise that axis uses the current scale.
    double scaleX = width == 0 || region.width == 0 ? scale : width / (region.width * scale);
    double scaleY = height == 0 || region.height == 0 ? scale : height / (region.height * scale);
    // The smaller ratio is used and capped at 1, so a region is never enlarged. Example: region
    // 800x600, wid=400, hei=400 gives 0.5 and 0.667, so the scale is 0.5. With SCL=2 and only
    // wid=400: scale 0.5, scaleX = 400/(800*0.5) = 1, scaleY = 0.5, final scale 0.5.
    scale = Math.min(Math.min(scaleX, scaleY), 1);
    // A missing output dimension follows from the region times the final scale; in the SCL=2,
    // wid=400 case, height becomes 600*0.5 = 300.
    width = width == 0 ? region.width * scale : width;
    height = height == 0 ? region.height * scale : height;
    sleng.comment("scale");
    sleng.scale(scale);

    sleng.comment("post-alignment");
    // The crop is offset by the same alignment fraction, so the aligned point stays at the same
    // relative position in the output.
    sleng.crop(-width * xAlign, -height * yAlign, width, height, false);

    // Sharpening runs after scaling and cropping, so its radius applies at output resolution.
    doSharpen(modifiers);
    unsharpMask(modifiers);
  }

  private void postprocessNoRegion() throws ImageAccessException, IZoomException {
    sleng.comment("postprocess with no region");
    final ModifierSet modifiers = request.getGlobalAttributes();

    Location align = request.getAlign();
    double xAlign = (1 + align.x) / 2;
    double yAlign = (1 + align.y) / 2;
    sleng.comment("pre-alignment");
    // After norm, coordinates run over the unit extent of the image. The move shifts the alignment
    // point to the origin; a centred align (0, 0) gives move(-0.5, -0.5).
    sleng.norm();
    sleng.move(-xAlign, -yAlign);

    int width = modifiers.get(ModifierEnum.WID, INTEGER_ZERO);
    int height = modifiers.get(ModifierEnum.HEI, INTEGER_ZERO);

    // SCL takes precedence over wid and hei. It is stored as a divisor, so SCL=4 scales by 0.25.
    if (modifiers.contains(ModifierEnum.SCL)) {
      sleng.comment("scale");
      double scale = 1. / modifiers.getOrDie(ModifierEnum.SCL);
      sleng.scale(scale);
    } else if (width == 0 && height == 0) {
      sleng.comment("limit size");
      Size size = request.getDefaultSize();

      if (request.getGlobalAttributes().contains(ModifierEnum.FIT))
        throw new IZoomException(IZoomException.FIT_MODIFIER_ERROR,
                "Fit modifier is not supported when neither wid= nor hei= are specified",
                null);
      else
        sleng.scale(size.width, size.height, FitModeEnum.FIT, ScaleEnum.LIMIT_SIZE);
    } else {
      fitSize(modifiers, width, height);
    }

    sleng.comment("post-alignment");
    // Cropping is skipped only when a box was given and the fit mode is CONSTRAIN or WRAP; those
    // modes keep the fitted result uncropped.
    if (shouldCrop(modifiers, width, height)) {
      sleng.crop(-width * xAlign, -height * yAlign, width, height, false);
    }
    doSharpen(modifiers);
    unsharpMask(modifiers);

  }

  private boolean shouldCrop(ModifierSet modifiers, int width, int height) {
    // FIT is read from the request's global attributes; postprocessNoRegion passes that same set
    // as modifiers. An absent FIT uses the default fit spec.
    FitSpec fitSpec = request.getGlobalAttributes().get(ModifierEnum.FIT, FitSpec.getDefaultFitSpec());
    return modifiers.contains(ModifierEnum.SCL) ||
            (width == 0 && height == 0) ||
            (fitSpec.getFitMode() != FitModeEnum.CONSTRAIN && fitSpec.getFitMode() != FitModeEnum.WRAP);
  }

  private void fitSize(ModifierSet modifiers, int width, int height) throws ImageAccessException, IZoomException {
    sleng.comment("fit size");
    // IMG_RES of layer 0 may be null. In that case the texture-resolution branch below is not
    // taken.
    final Double initRes = request.getLayer0().get(ModifierEnum.IMG_RES, null);
    final RequestTypeEnum requestType = modifiers.getOrDie(ModifierEnum.REQ).type;
    final ThumbTypeEnum thumbType = modifiers.get(ModifierEnum.I_THUMB_TYPE, ThumbTypeEnum.FIT);
    // Thumbnail requests choose their fit from I_THUMB_TYPE and always scale down. An explicit FIT
    // modifier is an error for this request type.
    if (requestType == RequestTypeEnum.TMB) {
      if (request.getGlobalAttributes().contains(ModifierEnum.FIT))
        throw new IZoomException(IZoomException.FIT_MODIFIER_ERROR,
                "fit= is not supported for tmb requests", null);

      else if (thumbType == ThumbTypeEnum.CROP)
        sleng.scale(width, height, FitModeEnum.CROP, ScaleEnum.SCALE_DOWN);
      else if (thumbType == ThumbTypeEnum.TEXTURE && modifiers.contains(ModifierEnum.I_THUMB_RES) && initRes != null) {
        // Texture thumbnails scale by the ratio of target to source resolution; a target of 72
        // with a layer 0 resolution of 300 scales by 0.24.
        double targetRes = modifiers.getOrDie(ModifierEnum.I_THUMB_RES);
        double scale = targetRes / initRes;
        sleng.scale(scale);
      } else
        sleng.scale(width, height, FitModeEnum.FIT, ScaleEnum.SCALE_DOWN);
    } else {
      // Other request types use the FIT spec: its mode is passed through, and upscaling is allowed
      // only when the spec permits it.
      final FitSpec fitSpec = request.getGlobalAttributes().get(ModifierEnum.FIT, FitSpec.getDefaultFitSpec());
      final ScaleEnum scale;
      final boolean upscale = fitSpec.isUpscale();
      if (upscale) {
        scale = ScaleEnum.SCALE_UNCONSTRAINED;
      } else {
        scale = ScaleEnum.SCALE_DOWN;
      }
      sleng.scale(width, height, fitSpec.getFitMode(), scale);
    }
  }

  private void doSharpen(ModifierSet modifiers) throws ImageAccessException {
    if (modifiers.contains(ModifierEnum.OP_SHARPEN)) {
      // This reads OP_SHARPEN from the global attributes as an integer radius; sharpen() reads the
      // same modifier from a layer's set.
      int radius = modifiers.getOrDie(ModifierEnum.OP_SHARPEN);
      sleng.sharpen(radius);
    }
  }

  private void doWatermark() throws ImageAccessException, ParameterException, IZoomException {
    final ModifierSet modifiers = request.getGlobalAttributes();
    // Only runs when a watermark sub-request was attached to the global attributes.
    if (modifiers.contains(ModifierEnum.I_WATERMARK_REQUEST)) {
      final Request watermark = modifiers.getOrDie(ModifierEnum.I_WATERMARK_REQUEST);

      sleng.comment("");
      sleng.comment("watermark");

      // A new base is opened with its origin at the centre of the current image, and a 1x1 clear
      // solid is opened there for the watermark layers to be built on.
      sleng.openBase();
      sleng.norm();
      sleng.move(-0.5, -0.5);
      sleng.openSolid(1, 1, ColorSpec.CLEAR);

      // The nested processor shares this adapter and runs only processLayers. The watermark
      // request's own preprocess and postprocess settings are therefore never emitted.
      final RequestProcessor proc = new RequestProcessor(watermark, doComments, doHotSpots, sleng);
      proc.processLayers();

      Location waterAlign = watermark.getAlign();
      // The watermark's align value becomes a 0..1 fraction, and alignLayer lines up that point of
      // the watermark with the same point of the image.
      alignLayer((waterAlign.x + 1) / 2, (waterAlign.y + 1) / 2);
      // The watermark is always merged over the image with normal blending, whatever blend mode
      // the watermark request names.
      sleng.merge(MergeOrderEnum.OVER, BlendModeEnum.NORM, false);

      sleng.move(0, 0);
      sleng.dropBase();
    }
  }

  private void createLayer(final ModifierSet modifiers) throws ImageAccessException, ParameterException, IZoomException {
    sleng.comment("");

    // This text is used only in code comments; "0 (implied)" stands in when the layer has no LAYER
    // modifier.
    final String layerId = String.valueOf(modifiers.get(ModifierEnum.LAYER, "0 (implied)"));
    final int srcScore = modifiers.getScore(ModifierEnum.I_IMAGE_PATH);
    int textScore = modifiers.getScore(ModifierEnum.TEXT);

    // Whichever of image source and text scored higher decides the layer type. On a tie, including
    // when neither is present, the layer becomes a solid colour.
    if (srcScore > textScore) {
      sleng.comment("Layer " + layerId + " - image");
      createImageLayer(modifiers);
      setResolution(modifiers);
      setMask(modifiers);
      fillColor(modifiers);
      setAnchor(modifiers);
      // Cropping comes after anchoring and before resizing, so CROP values are in the source
      // image's pixels.
      setCrop(modifiers);
      resizeImage(modifiers);
    } else if (textScore > srcScore) {
      sleng.comment("Layer " + layerId + " - text");
      createTextLayer(modifiers);
      setMask(modifiers);
      setAnchor(modifiers);
      // Text and solid layers only honour SCALE and DST_RES when resizing, because SIZE and SIZEN
      // were already used to open them.
      resizeSolidColor(modifiers);
    } else {
      sleng.comment("Layer " + layerId + " - solid color");
      createSolidColorLayer(modifiers);
      setMask(modifiers);
      setAnchor(modifiers);
      resizeSolidColor(modifiers);
    }

    // The shared chain follows a fixed order: colour adjustments, then geometry (flip, rotate,
    // perspective), then clipping, cropping and extension, then filters, and finally origin,
    // background colour and hot spots. Reordering it changes the output.
    invert(modifiers);
    hueSaturation(modifiers);
    brightnessContrast(modifiers);
    colorBalance(modifiers);
    colorize(modifiers);
    colorize2(modifiers);
    flip(modifiers);
    rotate(modifiers);
    perspective(modifiers);
    clip(modifiers);
    crop(modifiers);
    extend(modifiers);
    dilate(modifiers);
    addNoise(modifiers);
    blur(modifiers);
    sharpen(modifiers);
    unsharpMask(modifiers);
    origin(modifiers);
    bgColor(modifiers);
    urlMap(modifiers);
  }

  private void clip(ModifierSet modifiers) throws ImageAccessException {
    if (modifiers.contains(ModifierEnum.CLIP_PATH)) {
      final String path = modifiers.getOrDie(ModifierEnum.CLIP_PATH);
      // Plain and excluding clip paths are checked separately, so a layer can have both applied in
      // turn. The string paths use the fixed arguments 1, 1.
      sleng.clip(path, false, 1, 1);
    }
    if (modifiers.contains(ModifierEnum.CLIP_XPATH)) {
      final String path = modifiers.getOrDie(ModifierEnum.CLIP_XPATH);
      sleng.clip(path, true, 1, 1);
    }
    if (modifiers.contains(ModifierEnum.CLIP_PATH_E)) {
      final NamedPaths paths = modifiers.getOrDie(ModifierEnum.CLIP_PATH_E);
      sleng.clipNamedPath(paths, false);
    }
    if (modifiers.contains(ModifierEnum.CLIP_XPATH_E)) {
      final NamedPaths paths = modifiers.getOrDie(ModifierEnum.CLIP_XPATH_E);
      sleng.clipNamedPath(paths, true);
    }
  }

  private void crop(ModifierSet modifiers) throws ImageAccessException {
    // Only named crop paths are handled here; rectangular CROP and CROPN are handled in setCrop
    // before resizing.
    if (modifiers.contains(ModifierEnum.CROP_PATH_E)) {
      final NamedPaths paths = modifiers.getOrDie(ModifierEnum.CROP_PATH_E);
      sleng.cropNamedPath(paths);
    }
  }

  private void processComposition(ModifierSet modifiers) throws ImageAccessException {
    sleng.comment("<<<<< processComposition");

    // The composition gets a smaller chain than a layer: there is no clip, crop, extend, sharpen
    // or origin step, and blur runs before rotate and perspective rather than after them.
    invert(modifiers);
    hueSaturation(modifiers);
    brightnessContrast(modifiers);
    colorBalance(modifiers);
    colorize(modifiers);
    colorize2(modifiers);
    flip(modifiers);
    dilate(modifiers);
    addNoise(modifiers);
    blur(modifiers);
    rotate(modifiers);
    perspective(modifiers);

    sleng.comment(">>>>> processComposition");
  }

  private void createImageLayer(final ModifierSet modifiers) throws ImageAccessException, ParameterException, IZoomException {
    final ImageSource source = modifiers.getOrDie(ModifierEnum.I_IMAGE_PATH);
    // The global base is loaded first so that the image opens in the canvas coordinate space.
    sleng.loadBase(sleng.globalBaseOffset());
    openImage(source);
    setInputProfiles(modifiers);

    // Hot spots that come with the image are used only when I_HOT_SPOTS scored higher than
    // URL_MAP. urlMap handles the opposite case, and on a tie neither is added.
    if (modifiers.getScore(ModifierEnum.I_HOT_SPOTS) > modifiers.getScore(ModifierEnum.URL_MAP)) {
      final List<HotSpot> spotList = modifiers.getOrDie(ModifierEnum.I_HOT_SPOTS);
      for (HotSpot hotSpot : spotList)
        sleng.addHotSpot(hotSpot);
    }
  }

  private void setMask(final ModifierSet modifiers) throws ImageAccessException, ParameterException, IZoomException {
    sleng.comment("setMask");
    // An absent MASK_USE counts as NORM.
    final AlphaUseEnum alphaUse = modifiers.get(ModifierEnum.MASK_USE, AlphaUseEnum.NORM);

    // A mask image is applied only when masking is not OFF. It gets the layer's input profiles and
    // optional dilation, and INVERT inverts the mask as it is applied.
    if (alphaUse != AlphaUseEnum.OFF && modifiers.contains(ModifierEnum.I_MASK_PATH)) {
      final ImageSource maskSource = modifiers.getOrDie(ModifierEnum.I_MASK_PATH);
      openImage(maskSource);

      setInputProfiles(modifiers);
      dilateMask(modifiers);

      sleng.mask(alphaUse == AlphaUseEnum.INVERT);
    } else if (alphaUse == AlphaUseEnum.OFF) {
      // With masking OFF, the layer is composited over black, so any transparency it had is
      // filled.
      compositeOverColor(ColorSpec.RGB_BLACK);
    } else if (alphaUse == AlphaUseEnum.INVERT) {
      // INVERT without a mask image inverts the layer's own alpha; NORM without a mask image
      // leaves the layer unchanged.
      sleng.invert(CompEnum.ALPHA);
    }
    sleng.comment("end SetMask");
  }

  private void opacity(final ModifierSet modifiers) throws ImageAccessException {
    // Only processMask calls this, so it sets the opacity of an effect's colour fill; layer
    // opacity is handled in processLayerEffects.
    if (modifiers.contains(ModifierEnum.OPACITY)) {
      final OpacitySpec opacity = modifiers.getOrDie(ModifierEnum.OPACITY);
      sleng.opacity(opacity.main);
    }
  }

  private void fillColor(final ModifierSet modifiers) throws ImageAccessException {
    sleng.comment("fillColor");

    final ColorSpec colorSpec = modifiers.get(ModifierEnum.I_COLOR, ColorSpec.CLEAR);
    // Nothing is emitted when the colour's alpha is zero, as for the CLEAR default; any other
    // colour is placed under the image.
    if (colorSpec.getColor().getAlpha() != 0)
      compositeOverColor(colorSpec);
    sleng.comment("end FillColor");
  }

  private void createSolidColorLayer(ModifierSet modifiers) throws ImageAccessException, ParameterException {
    final int sizeScore = modifiers.getScore(ModifierEnum.SIZE);
    final int sizenScore = modifiers.getScore(ModifierEnum.SIZEN);

    Dimension2D.Double size = ZERO_DIMENSION;

    sleng.loadBase(sleng.globalBaseOffset());
    // SIZE is in pixels of the global base. SIZEN switches to normalized units first and falls
    // back to a full unit. On a tie, a layer with a clip path sizes itself from the path;
    // otherwise the size stays zero.
    if (sizeScore > sizenScore) {
      size = modifiers.get(ModifierEnum.SIZE);
    } else if (sizeScore < sizenScore) {
      sleng.norm();
      size = modifiers.get(ModifierEnum.SIZEN, (UNIT_DIMENSION));
    } else if (modifiers.contains(ModifierEnum.CLIP_PATH)) {
      createSelfSizedSolidColorLayer(modifiers);
      return;
    }

    final ColorSpec color = modifiers.get(ModifierEnum.I_COLOR, ColorSpec.CLEAR);

    //noinspection SuspiciousNameCombination
    sleng.openSolid(size.width, size.height, color);
  }

  private void createSelfSizedSolidColorLayer(ModifierSet modifiers) throws ParameterException, ImageAccessException {
    final String clipPathString = modifiers.get(ModifierEnum.CLIP_PATH);
    final String clipXPathString = modifiers.get(ModifierEnum.CLIP_XPATH, null);
    try {
      // The cast assumes the parser returns a Path2D. The bounding box of the path becomes the
      // solid's size.
      final Path2D clipPath = (Path2D)ClipPathParser.clipPathParser().parse(clipPathString);
      final Rectangle2D rect = clipPath.getBounds2D();
      final Dimension2D.Double size = new Dimension2D.Double(rect.getWidth(), rect.getHeight());
      final AffineTransform transform = new AffineTransform();

      // Rotate, flip, scale and both anchor forms are rejected with error code 2, because a layer
      // sized from its clip path cannot take them.
      if (modifiers.contains(ModifierEnum.ROTATE)) {
        double angle = modifiers.getOrDie(ModifierEnum.ROTATE);
        throw new ParameterException(2, ModifierEnum.ROTATE.name, String.valueOf(angle), null);
      }
      if (modifiers.contains(ModifierEnum.FLIP)) {
        FlipEnum flip = modifiers.getOrDie(ModifierEnum.FLIP);
        throw new ParameterException(2, ModifierEnum.FLIP.name, String.valueOf(flip), null);
      }
      if (modifiers.contains(ModifierEnum.SCALE)) {
        double scale = modifiers.getOrDie(ModifierEnum.SCALE);
        throw new ParameterException(2, ModifierEnum.SCALE.name, String.valueOf(scale), null);
      }
      if (modifiers.contains(ModifierEnum.ANCHOR)) {
        Point2D.Double anchor = modifiers.getOrDie(ModifierEnum.ANCHOR);
        throw new ParameterException(2, ModifierEnum.ANCHOR.name, String.valueOf(anchor), null);
      }
      if (modifiers.contains(ModifierEnum.ANCHORN)) {
        Point2D.Double anchor = modifiers.getOrDie(ModifierEnum.ANCHORN);
        throw new ParameterException(2, ModifierEnum.ANCHORN.name, String.valueOf(anchor), null);
      }

      // The path is shifted so that its bounds start at the origin and is written back into the
      // layer's modifier set. The later clip() step then reads the shifted path, which matches the
      // solid opened below.
      transform.translate(-rect.getX(), -rect.getY());
      clipPath.transform(transform);
      modifiers.set(ModifierEnum.CLIP_PATH, toString(clipPath));

      // The excluding path gets the same shift, so both paths stay aligned with each other.
      if (clipXPathString != null) {
        final Path2D clipXPath = (Path2D)ClipPathParser.clipPathParser().parse(clipXPathString);
        clipXPath.transform(transform);
        modifiers.set(ModifierEnum.CLIP_XPATH, toString(clipXPath));
      }

      final ColorSpec color = modifiers.get(ModifierEnum.I_COLOR, ColorSpec.CLEAR);

      // Example: bounds at (10, 20) sized 100x50 give a 100x50 solid, paths shifted by (-10, -20),
      // and a move of (10, 20) that puts the shape back in place.
      sleng.openSolid(size.width, size.height, color);
      sleng.move(rect.getX(), rect.getY());
    } catch (ParsingException e) {
      // A parse failure in either path is reported as a clipPath error carrying the CLIP_PATH
      // text.
      throw new ParameterException(3, "clipPath", clipPathString, e);
    }
  }

  /**
   * Writes a path in the same letter syntax the parser reads, such as "M0.0,0.0L10.0,0.0Z". Only
   * move, line, cubic and close segments are supported; any other segment type raises an
   * AssertionError.
   */
  @NotNull
  private static String toString(@NotNull Shape path) {
    final StringBuilder builder = new StringBuilder();
    PathIterator it = path.getPathIterator(null);
    final double[] points = new double[6];
    while (!it.isDone()) {
      final int type = it.currentSegment(points);
      switch (type) {
        case PathIterator.SEG_MOVETO:
          builder.append('M').append(points[0]).append(',').append(points[1]);
          break;
        case PathIterator.SEG_LINETO:
          builder.append('L').append(points[0]).append(',').append(points[1]);
          break;
        case PathIterator.SEG_CUBICTO:
          builder.append('C').append(points[0]).append(',').append(points[1]).append(',').
                  append(points[2]).append(',').append(points[3]).append(',').append(points[4]).append(',').append(points[5]);
          break;
        case PathIterator.SEG_CLOSE:
          builder.append('Z');
          break;
        default:
          throw new AssertionError(type);
      }
      it.next();
    }
    return builder.toString();
  }

  private void createTextLayer(final ModifierSet modifiers) throws ImageAccessException, ParameterException {
    // allow size or sizen (normalized) to be specified
    final int sizeScore = modifiers.getScore(ModifierEnum.SIZE);
    final int sizenScore = modifiers.getScore(ModifierEnum.SIZEN);

    // With neither SIZE nor SIZEN, the size stays zero, which fixedTextAttributes treats as point
    // text.
    Dimension2D.Double size = ZERO_DIMENSION;

    sleng.loadBase(sleng.globalBaseOffset());
    if (sizeScore > sizenScore) {
      size = modifiers.get(ModifierEnum.SIZE);
    } else if (sizeScore < sizenScore) {
      sleng.norm();
      size = modifiers.get(ModifierEnum.SIZEN, (UNIT_DIMENSION));
    }

    // Whether the size is in pixels or normalized units depends on whether norm() was emitted
    // above; openText receives the numbers either way.
    openText(modifiers, new Size(size.width, size.height));
  }

  /**
   * Combines TEXT_ATTR and TEXTANGLE from the layer with two font options from the global
   * attributes, then chooses how text flows from the paths and the box size.
   */
  private static TextAttrSpec fixedTextAttributes(@NotNull ModifierSet attr, @NotNull ModifierSet modifiers, @NotNull Size size) {
    final TextAttrSpec.Builder result = new TextAttrSpec.Builder();
    if (modifiers.contains(ModifierEnum.TEXT_ATTR))
      result.init(modifiers.getOrDie(ModifierEnum.TEXT_ATTR));
    if (modifiers.contains(ModifierEnum.TEXTANGLE))
      result.setTextAngle(modifiers.getOrDie(ModifierEnum.TEXTANGLE));

    final String clipPath = modifiers.get(ModifierEnum.TEXT_FLOW_PATH, "");
    final String xClipPath = modifiers.get(ModifierEnum.TEXT_FLOW_XPATH, "");
    final String textPath = modifiers.get(ModifierEnum.TEXT_PATH, "");
    if (attr.contains(ModifierEnum.I_SYNTHESIZE_FONT_STYLES))
      result.setSynthesizeFonts(attr.getOrDie(ModifierEnum.I_SYNTHESIZE_FONT_STYLES));

    if (attr.contains(ModifierEnum.I_IGNORE_LEADING_AND_TRAILING_PARAGRAPHS))
      result.setIgnoreLeadingAndTrailingParagraphs(attr.getOrDie(ModifierEnum.I_IGNORE_LEADING_AND_TRAILING_PARAGRAPHS));

    // A text path means the text runs along that path. The flow paths must then be empty, which is
    // asserted, and copy fitting is allowed.
    if (!textPath.isEmpty()) {
      assert clipPath.isEmpty() : clipPath;
      assert xClipPath.isEmpty() : xClipPath;
      result.setFlowType(TextAttrSpec.FlowType.ON_PATH);
      result.setShape(textPath);
      result.setExcludeShape("");
      result.setAllowCopyFitting(true);
    } else if (clipPath.isEmpty() && !(size.width > 0) && !(size.height > 0)) {
      assert size.width == 0 && size.height == 0;
      result.setFlowType(TextAttrSpec.FlowType.POINT);
    } else {
      // Everything else flows inside a shape: the flow path if one is given, or else the box given
      // by the size. The excluded shape is set in both cases.
      result.setFlowType(TextAttrSpec.FlowType.IN_PATH);
      result.setExcludeShape(xClipPath);
      if (!clipPath.isEmpty()) {
        result.setShape(clipPath);
        result.setAllowVerticalAlignment(true);
        result.setAllowCopyFitting(true);
        result.setApplyXInsetMargin(false);
        result.setApplyYInsetMargin(false);
      } else if (size.width > 0 && size.height > 0) {
        result.setAllowVerticalAlignment(true);
        result.setAllowCopyFitting(true);
        result.setApplyXInsetMargin(true);
        result.setApplyYInsetMargin(true);
      } else if (size.width > 0) {
        assert size.height == 0;
        result.setAllowVerticalAlignment(false);
        result.setApplyXInsetMargin(true);
        result.setApplyYInsetMargin(false);
      } else {
        assert size.width == 0 && size.height > 0;
        result.setAllowVerticalAlignment(true);
        result.setApplyXInsetMargin(false);
        result.setApplyYInsetMargin(true);
      }
    }

    // A zero size, whether for point text or a flow path with no box, switches on shrink-to-fit.
    if (size.width == 0 && size.height == 0)
      result.setFitMode(TextFitModeEnum.SHRINK_TO_FIT);
    return result.getProduct();
  }

  private void setAnchor(final ModifierSet modifiers) {
    sleng.comment("<<<<<   setAnchor");
    final int anchorPri = modifiers.getScore(ModifierEnum.ANCHOR);
    final int anchornPri = modifiers.getScore(ModifierEnum.ANCHORN);
    // A pixel ANCHOR wins when it scored higher; the image is moved so that the anchor point sits
    // at the origin of the global base.
    if (anchorPri > anchornPri) {
      final Point2D.Double position = modifiers.getOrDie(ModifierEnum.ANCHOR);
      sleng.loadBase(sleng.globalBaseOffset());
      sleng.move(-position.x, -position.y);
    } else if (anchornPri > 0 || !isAutopositioned(modifiers)) {
      final Point2D.Double position = modifiers.get(ModifierEnum.ANCHORN, (POINT_ZERO));
      sleng.createBase(0);
      sleng.alignBase(sleng.globalBaseOffset());
      sleng.norm();
      sleng.move(-(position.x + 0.5), -(position.y + .5));
    }
    sleng.comment(">>>>>>>   setAnchor");
  }

  private void setCrop(final ModifierSet modifiers) throws ImageAccessException {
    final int cropPri = modifiers.getScore(ModifierEnum.CROP);
    final int cropnPri = modifiers.getScore(ModifierEnum.CROPN);
    // Equal scores, including neither being present, mean no crop.
    if (cropPri == cropnPri)
      return;
    sleng.createBase(0);
    // CROP is in pixels of the current image; CROPN is in normalized units after norm().
    if (cropPri > cropnPri) {
      final Rectangle2D.Double rect = modifiers.getOrDie(ModifierEnum.CROP);
      sleng.crop(rect.x, rect.y, rect.width, rect.height, false);
    } else {
      final Rectangle2D.Double rect = modifiers.getOrDie(ModifierEnum.CROPN);
      sleng.norm();
      sleng.crop(rect.x, rect.y, rect.width, rect.height, false);
    }
  }

  private void resizeImage(final ModifierSet modifiers) throws ImageAccessException {
    // Of SIZE, SIZEN, SCALE and DST_RES, only the one MaxFinder returns applies, and null means no
    // resize. With several given, only the one returned counts.
    final MaxFinder maxFinder = new MaxFinder(modifiers);
    maxFinder.update(ModifierEnum.SIZE);
    maxFinder.update(ModifierEnum.SIZEN);
    maxFinder.update(ModifierEnum.SCALE);
    maxFinder.update(ModifierEnum.DST_RES);
    final ModifierEnum lastModifier = maxFinder.getMax();

    sleng.comment("resizeImage: " + lastModifier);

    if (lastModifier == ModifierEnum.SIZE) {
      final Dimension2D.Double size = modifiers.getOrDie(ModifierEnum.SIZE);
      sleng.loadBase(sleng.globalBaseOffset());
      // SIZE fits the image into the box in global-base pixels and may enlarge it; SIZEN does the
      // same in normalized units.
      sleng.scale(size.width, size.height, FitModeEnum.FIT, ScaleEnum.SCALE_UNCONSTRAINED);
    } else if (lastModifier == ModifierEnum.SIZEN) {
      final Dimension2D.Double sizen = modifiers.getOrDie(ModifierEnum.SIZEN);
      sleng.loadBase(sleng.globalBaseOffset());
      sleng.norm();
      sleng.scale(sizen.width, sizen.height, FitModeEnum.FIT, ScaleEnum.SCALE_UNCONSTRAINED);
    } else if (lastModifier == ModifierEnum.SCALE) {
      final double scale = modifiers.getOrDie(ModifierEnum.SCALE);
      sleng.scale(scale);
    } else if (lastModifier == ModifierEnum.DST_RES) {
      // DST_RES scales by target over initial resolution. I_INIT_RES overrides the descriptor's
      // resolution, so 150 over 300 scales by 0.5.
      final double res = modifiers.getOrDie(ModifierEnum.DST_RES);
      final Double defaultInitRes = imageDescriptor.getResolution();
      final double initRes = modifiers.get(ModifierEnum.I_INIT_RES, defaultInitRes);
      sleng.scale(res / initRes);
    } else if (lastModifier != null) {
      throw new AssertionError(lastModifier);
    }

    sleng.comment("end resizeImage");
  }

  private void resizeSolidColor(final ModifierSet modifiers) throws ImageAccessException, ParameterException {
    // Only SCALE and DST_RES compete here, because SIZE and SIZEN already set the size of a text
    // or solid layer when it was opened.
    final MaxFinder maxFinder = new MaxFinder(modifiers);
    maxFinder.update(ModifierEnum.SCALE);
    maxFinder.update(ModifierEnum.DST_RES);
    final ModifierEnum lastModifier = maxFinder.getMax();

    if (lastModifier == ModifierEnum.SCALE) {
      final double scale = modifiers.getOrDie(ModifierEnum.SCALE);
      sleng.scale(scale);
    } else if (lastModifier == ModifierEnum.DST_RES) {
      final double res = modifiers.get(ModifierEnum.DST_RES);
      final Double defaultInitRes = imageDescriptor.getResolution();
      final double initRes = modifiers.get(ModifierEnum.I_INIT_RES, defaultInitRes);
      sleng.scale(res / initRes);
    } else {
      assert lastModifier == null;
    }
  }

  private void hueSaturation(final ModifierSet modifiers) throws ImageAccessException {
    if (!modifiers.contains(ModifierEnum.OP_HUE) && !modifiers.contains(ModifierEnum.OP_SATURATION))
      return;

    final double hue = modifiers.get(ModifierEnum.OP_HUE, DOUBLE_ZERO);
    final double saturation = modifiers.get(ModifierEnum.OP_SATURATION, DOUBLE_ZERO);

    // A zero value for both is treated as no change and emits nothing. Lightness is passed as 0,
    // so only hue and saturation change.
    if (hue == 0 && saturation == 0)
      return;

    sleng.hls(hue, 0, saturation);
  }

  private void brightnessContrast(final ModifierSet modifiers) throws ImageAccessException {
    if (!modifiers.contains(ModifierEnum.OP_BRIGHTNESS) && !modifiers.contains(ModifierEnum.OP_CONTRAST))
      return;

    final double brightness = modifiers.get(ModifierEnum.OP_BRIGHTNESS, DOUBLE_ZERO);
    final double contrast = modifiers.get(ModifierEnum.OP_CONTRAST, DOUBLE_ZERO);

    // Nothing is emitted when both are absent or both are zero; an absent one is sent as 0.
    if (brightness == 0 && contrast == 0)
      return;

    sleng.brightnessContrast(brightness, contrast);
  }

  private void colorBalance(final ModifierSet modifiers) throws ImageAccessException {

    if (!modifiers.contains(ModifierEnum.OP_COLORBALANCE))
      return;

    final double[] values = modifiers.getOrDie(ModifierEnum.OP_COLORBALANCE);

    // The three balance values are passed in array order, and nothing is emitted when all of them
    // are zero.
    if (values[0] == 0 && values[1] == 0 && values[2] == 0)
      return;

    sleng.colorBalance(values[0], values[1], values[2]);
  }

  private void colorize(final ModifierSet modifiers) throws ImageAccessException {
    if (!modifiers.contains(ModifierEnum.OP_COLORIZE))
      return;

    final ColorizeSpec colorizeSpec = modifiers.getOrDie(ModifierEnum.OP_COLORIZE);

    // Colour, brightness adjustment and contrast are passed from the spec unchanged.
    sleng.colorize(colorizeSpec.color, colorizeSpec.adjustBrightness, colorizeSpec.contrast);
  }

  private void colorize2(final ModifierSet modifiers) throws ImageAccessException {
    if (!modifiers.contains(ModifierEnum.OP_COLORIZE2))
      return;

    final Color color = modifiers.getOrDie(ModifierEnum.OP_COLORIZE2);
    sleng.colorize2(color);
  }

  private void invert(final ModifierSet modifiers) throws ImageAccessException {
    final Boolean invert = modifiers.get(ModifierEnum.OP_INVERT, Boolean.FALSE);
    // The inversion covers every component, alpha included, and is emitted only when the stored
    // value is Boolean.TRUE.
    if (invert == Boolean.TRUE)
      sleng.invert(CompEnum.ALL);
  }

  private void flip(ModifierSet modifiers) throws ImageAccessException {
    if (!modifiers.contains(ModifierEnum.FLIP))
      return;

    final FlipEnum value = modifiers.getOrDie(ModifierEnum.FLIP);
    // The global base is loaded before mirroring so the flip is done in canvas coordinates; this
    // is emitted even for NONE.
    sleng.loadBase(sleng.globalBaseOffset());

    switch (value) {
      case LR:  // scale(-1, 1)
        sleng.scale(-1, 1);
        break;
      case UD:// scale( 1,-1)
        sleng.scale(1, -1);
        break;
      case LRUD:  // scale(-1, -1)
        sleng.scale(-1, -1);
        break;
      case NONE:  // scale( 1, 1) => no op
        break;
      default:
        throw new AssertionError(value);
    }
  }

  private void blur(final ModifierSet modifiers) throws ImageAccessException {
    if (!modifiers.contains(ModifierEnum.OP_BLUR))
      return;

    final double radius = modifiers.getOrDie(ModifierEnum.OP_BLUR);
    sleng.blur(radius);
  }

  private void rotate(ModifierSet modifiers) throws ImageAccessException {
    if (!modifiers.contains(ModifierEnum.ROTATE))
      return;

    final double value = modifiers.getOrDie(ModifierEnum.ROTATE);
    // As with flip, the global base is loaded first, so the rotation is done in canvas
    // coordinates.
    sleng.loadBase(sleng.globalBaseOffset());
    sleng.rotate(value);
  }

  private void unsharpMask(final ModifierSet modifiers) throws ImageAccessException {
    if (!modifiers.contains(ModifierEnum.OP_USM) && !modifiers.contains(ModifierEnum.OP_USMR))
      return;

    final int unsharpScore = modifiers.getScore(ModifierEnum.OP_USM);
    final int unsharprScore = modifiers.getScore(ModifierEnum.OP_USMR);

    // the later of the two wins; on a tie the plain variant is used
    UnsharpMaskSpec params;
    boolean useSameParametersAtAllScales;
    if (unsharpScore >= unsharprScore) {
      params = modifiers.getOrDie(ModifierEnum.OP_USM);
      useSameParametersAtAllScales = false;
    } else {
      params = modifiers.getOrDie(ModifierEnum.OP_USMR);
      useSameParametersAtAllScales = true;
    }

    final double amount = params.amount;
    final double radius = params.radius;
    // A threshold given in 0..255 is divided by 255, so 51 becomes 0.2.
    final double threshold = params.threshold / 255.; // normalize to [0..1]
    final boolean lightnessOnly = params.lightnessOnly;

    // The scale-independent variant goes to unsharpMaskSameRadius with the flag set to true; the
    // plain variant uses unsharpMask.
    if (useSameParametersAtAllScales) {
      sleng.unsharpMaskSameRadius(amount, radius, threshold, lightnessOnly, useSameParametersAtAllScales);
    }
    else {
      sleng.unsharpMask(amount, radius, threshold, lightnessOnly);
    }
  }

  private void sharpen(final ModifierSet modifiers) throws ImageAccessException {
    if (!modifiers.contains(ModifierEnum.OP_SHARPEN))
      return;

    // The stored integer radius is widened to double for this call, while doSharpen passes it as
    // an int.
    final double value = (double) modifiers.getOrDie(ModifierEnum.OP_SHARPEN);
    sleng.sharpen(value);
  }

  private void extend(final ModifierSet modifiers) throws ImageAccessException {
    int extendPri = modifiers.getScore(ModifierEnum.EXTEND);
    int extendnPri = modifiers.getScore(ModifierEnum.EXTENDN);
    // Equal scores, including neither being present, leave the layer unextended.
    if (extendPri == extendnPri) {
      return;
    } else {
      sleng.createBase(0);
      double[] value;
      if (extendPri > extendnPri) {
        value = modifiers.getOrDie(ModifierEnum.EXTEND);
      } else {
        sleng.norm();
        value = modifiers.getOrDie(ModifierEnum.EXTENDN);
      }
      // The four stored values are passed in array order; for EXTENDN they are in normalized
      // units, because norm() is emitted first.
      sleng.extend(value[0], value[1], value[2], value[3]);
    }
  }

  private void origin(ModifierSet modifiers) {
    final int originPri = modifiers.getScore(ModifierEnum.ORIGIN);
    final int originnPri = modifiers.getScore(ModifierEnum.ORIGINN);
    // Equal scores skip the step, so the layer keeps the origin set by its anchor.
    if (originPri == originnPri) {
      return;
    } else {
      sleng.loadBase(sleng.globalBaseOffset());
      if (originPri > originnPri) {
        final Point2D.Double position = modifiers.getOrDie(ModifierEnum.ORIGIN);
        sleng.move(-position.x, -position.y);
      } else {
        // A normalized origin first resets the position to (0, 0), then uses the same
        // centre-relative formula as setAnchor: ORIGINN (0, 0) moves by (-0.5, -0.5).
        final Point2D.Double position = modifiers.getOrDie(ModifierEnum.ORIGINN);
        sleng.move(0, 0);
        sleng.createBase(0);
        sleng.alignBase(sleng.globalBaseOffset());
        sleng.norm();
        sleng.move(-(position.x + 0.5), -(position.y + .5));
      }
    }
  }

  private void processLayerEffects(ModifierSet layer, boolean hide) throws ImageAccessException {
    sleng.comment("<<<<< processLayerEffects");

    // An absent OPACITY uses the default spec. Its fill part affects the layer content, and its
    // main part is applied at the end.
    final OpacitySpec opacity = layer.get(ModifierEnum.OPACITY, OpacitySpec.opacitySpec());

    // The effect map is keyed by integer ids: negative ids are outer effects and positive ids are
    // inner effects. An id of zero is never processed.
    final Map<Object, ModifierSet> effects = layer.get(ModifierEnum.EFFECT, null);

    if (effects != null) {
      sleng.comment("Layer effects");

      // The layer is duplicated and cropped to its content, then enlarged so blur and dilation
      // have room. Its alpha becomes the shape from which every effect is built.
      sleng.dup();
      sleng.cropToContent();

      makeRoomForOps(effects);

      sleng.extractAlpha();

      processOuterEffects(effects, opacity);

      // Fill opacity is applied to the layer beneath the effect shape, so it fades the layer
      // content but not the outer effects drawn before it.
      sleng.swap();
      sleng.opacity(opacity.fill);

      sleng.swap();

      processInnerEffects(effects);

      sleng.comment("Layer effects finalize");

      // The working shape is dropped once both kinds of effect are done.
      sleng.drop();
    } else {
      sleng.opacity(opacity.fill);
    }

    // layer hiding is implemented via opacity
    if (hide) {
      sleng.opacity(0);
    } else {
      sleng.opacity(opacity.main);
    }

    sleng.comment(">>>>> processLayerEffects");
  }

  private void processOuterEffects(@NotNull Map<Object, ModifierSet> effects, @NotNull OpacitySpec opacity) throws ImageAccessException {
    for (final Map.Entry<Object, ModifierSet> entry : effects.entrySet()) {
      // Keys are cast to Integer, so the map must contain nothing but integer ids.
      assert entry.getKey() instanceof Integer;
      final int id = (Integer)entry.getKey();
      final ModifierSet effect = entry.getValue();

      if (id < 0) {
        processOuterEffect(effect, opacity);
      }
    }
  }

  private void processInnerEffects(@NotNull Map<Object, ModifierSet> effects) throws ImageAccessException {
    for (final Map.Entry<Object, ModifierSet> entry : effects.entrySet()) {
      assert entry.getKey() instanceof Integer;
      final int id = (Integer)entry.getKey();
      final ModifierSet effect = entry.getValue();
      if (id > 0) {
        processInnerEffect(effect);
      }
    }
  }

  private void processOuterEffect(ModifierSet modifiers, OpacitySpec opacity) throws ImageAccessException {
    sleng.comment("<<<<< processOuterEffect");
    // Any outer effect makes processLayers merge the composition onto a separate canvas at the
    // end.
    needsCanvas = true;
    sleng.cloneLayer(0);
    sleng.comment("prefill fill effect layer with black");

    // A clone of the shape is filled with black, then masked and coloured through processMask.
    sleng.fillColor(Color.GRAY_BLACK);
    processMask(modifiers, false);
    // EFFECTMASK is required in the global attributes. When it is true, the effect is masked with
    // the inverted clone of layer 1, so the effect does not show inside the layer's own visible
    // area.
    final boolean applyMask = request.getGlobalAttributes().getOrDie(ModifierEnum.EFFECTMASK);
    if (applyMask) {
      sleng.comment("mask out effect area overlapping with visible layer area");
      sleng.cloneLayer(1);
      sleng.mask(true);
    }
    sleng.comment("Merge outer effect with the layer");
    sleng.opacity(opacity.main);

    // The effect is brought next to the base layer through the base offset and merged there with
    // its blend mode; setLayer then returns to the working position, one above.
    final int baseOffset = sleng.baseLayerOffset();
    sleng.setLayer(baseOffset);
    sleng.peekLayer(-baseOffset);

    merge(modifiers);

    sleng.setLayer(-baseOffset + 1);
    sleng.comment(">>>>> processOuterEffect");
  }

  private void processInnerEffect(ModifierSet modifiers) throws ImageAccessException {
    sleng.comment("process inner effect {");
    // A duplicate of the shape is inverted and filled with white, so the inner effect is built
    // from the area outside the layer, then coloured by processMask and merged.
    sleng.dup();
    sleng.setLayer(1);
    sleng.invert(CompEnum.ALL);
    sleng.fillColor(Color.GRAY_WHITE);
    processMask(modifiers, true);
    merge(modifiers);
    sleng.setLayer(-1);
    // The result is masked by another copy of the shape, so the inner effect stays inside the
    // layer's outline.
    sleng.dup();
    sleng.setLayer(1);
    sleng.mask(false);
    sleng.setLayer(-1);
    sleng.comment("}");
  }

  private void processMask(ModifierSet modifiers, boolean inner) throws ImageAccessException {
    sleng.comment("<<<<< processMask");
    // Dilation, blur, alpha noise and the offset are applied to the mask before it is coloured;
    // inner effects are then cropped to the union with the layer.
    dilate(modifiers);
    blur(modifiers);
    addAlphaNoise(modifiers);
    positionEffect(modifiers);
    if (inner) {
      sleng.cropUnion(false);
    }
    sleng.createBase(0);
    // Unlike layers, an effect's colour defaults to black. It is opened as a solid covering the
    // whole base, given the effect's opacity, and cut by the mask.
    final ColorSpec color = modifiers.get(ModifierEnum.I_COLOR, ColorSpec.GRAY_BLACK);
    sleng.norm();
    sleng.openSolid(1, 1, color);
    opacity(modifiers);
    sleng.swap();
    sleng.mask(false);
    sleng.comment(">>>>> processMask");
  }

  private void makeRoomForOps(Map<Object, ModifierSet> effects) throws ImageAccessException {
    // ext starts at 1, so at least one unit of margin is always added. Each outer effect needs its
    // blur plus the absolute dilation: blur 5 with dilate -3 needs 8. Inner effects are not
    // counted.
    double ext = 1;
    for (final Map.Entry<Object, ModifierSet> entry : effects.entrySet()) {
      assert entry.getKey() instanceof Integer;
      final int id = (Integer)entry.getKey();
      final ModifierSet effect = entry.getValue();
      if (id < 0) {
        final double blurRadius = effect.get(ModifierEnum.OP_BLUR, DOUBLE_ZERO);
        final double dilateRadius = effect.get(ModifierEnum.OP_DILATE, DOUBLE_ZERO);
        ext = Math.max(ext, blurRadius + Math.abs(dilateRadius));
      }
    }
    if (ext > 0) {
      sleng.comment("Make room for ops");
      sleng.createBase(sleng.workLayerOffset());
      sleng.extend(ext, ext, ext, ext);
    }
  }

  private void dilate(ModifierSet modifiers) throws ImageAccessException {
    final double amount = modifiers.get(ModifierEnum.OP_DILATE, DOUBLE_ZERO);
    // This is emitted unconditionally, with 0 when OP_DILATE is absent.
    sleng.dilate(amount);
  }

  private void dilateMask(ModifierSet modifiers) throws ImageAccessException {
    // dilate/erode must be applied from one source only
    if (!modifiers.contains(ModifierEnum.OP_DILATE_MASK) && !modifiers.contains(ModifierEnum.OP_DILATE_MASKR))
      return;

    final int dilateScore = modifiers.getScore(ModifierEnum.OP_DILATE_MASK);
    final int dilaterScore = modifiers.getScore(ModifierEnum.OP_DILATE_MASKR);

    // the later of the two wins; on a tie the plain variant is used
    double radius;
    boolean useSameRadiusAtAllScales;
    if (dilateScore >= dilaterScore) {
      radius = modifiers.get(ModifierEnum.OP_DILATE_MASK, DOUBLE_ZERO);
      useSameRadiusAtAllScales = false;
    } else {
      radius = modifiers.get(ModifierEnum.OP_DILATE_MASKR, DOUBLE_ZERO);
      useSameRadiusAtAllScales = true;
    }

    sleng.dilateMask(radius, useSameRadiusAtAllScales);
  }

  private void addAlphaNoise(ModifierSet modifiers) throws ImageAccessException {
    final NoiseSpec noiseSpec = modifiers.get(ModifierEnum.OP_NOISE, null);
    if (noiseSpec != null) {
      sleng.createBase(0);
      sleng.norm();
      // The noise is added to a white solid that is multiplied over the effect mask, so only the
      // mask's alpha is varied; addNoise instead adds noise to the layer pixels directly.
      sleng.openSolid(1, 1, ColorSpec.GRAY_WHITE);
      sleng.addNoise(noiseSpec.getAmount(), noiseSpec.getDistribution(), noiseSpec.isGrayscale());
      sleng.merge(MergeOrderEnum.OVER, BlendModeEnum.MULTIPLY, false);
    }
  }

  private void addNoise(ModifierSet modifiers) throws ImageAccessException {
    final NoiseSpec noiseSpec = modifiers.get(ModifierEnum.OP_NOISE, null);
    if (noiseSpec != null) {
      sleng.addNoise(noiseSpec.getAmount(), noiseSpec.getDistribution(), noiseSpec.isGrayscale());
    }
  }

  private void positionEffect(final ModifierSet modifiers) {
    int posPri = modifiers.getScore(ModifierEnum.POS);
    int posnPri = modifiers.getScore(ModifierEnum.POSN);

    // Equal scores, including neither being present, mean the effect is not offset.
    if (posPri == posnPri)
      return;

    sleng.comment("position");
    sleng.createBase(0);
    if (posPri > posnPri) {
      final Point2D.Double pos = modifiers.getOrDie(ModifierEnum.POS);
      // Unlike an anchor, the effect is moved by the given amount, positive toward larger
      // coordinates; POSN is in normalized units.
      sleng.move(pos.x, pos.y);
    } else {
      final Point2D.Double pos = modifiers.get(ModifierEnum.POSN, (POINT_ZERO));
      sleng.norm();
      sleng.move(pos.x, pos.y);
    }
  }

  void positionLayer(final ModifierSet modifiers) {
    sleng.comment("<<<<< pos");

    final int posPri = modifiers.getScore(ModifierEnum.POS);
    final int posnPri = modifiers.getScore(ModifierEnum.POSN);

    // A pixel POS moves the layer in its own current base.
    if (posPri > posnPri) {
      Point2D.Double pos = modifiers.getOrDie(ModifierEnum.POS);
      sleng.createBase(0);
      sleng.move(pos.x, pos.y);
    } else {
      // Otherwise a normalized POSN, defaulting to (0, 0), is always applied. Its units come from
      // the global base aligned to this layer, and pushBase/popBase restore the layer's base
      // afterwards.
      Point2D.Double pos = modifiers.get(ModifierEnum.POSN, (POINT_ZERO));
      sleng.createBase(0);
      sleng.pushBase();
      sleng.loadBase(sleng.globalBaseOffset());
      sleng.alignBase(0);
      sleng.norm();
      sleng.move(pos.x, pos.y);
      sleng.popBase();
    }

    sleng.comment(">>>>> pos");
  }

  private void perspective(final ModifierSet modifiers) throws ImageAccessException {
    int perspectivePri = modifiers.getScore(ModifierEnum.PERSPECTIVE);
    int perspectivenPri = modifiers.getScore(ModifierEnum.PERSPECTIVEN);

    PerspectiveSpec spec;
    boolean normalized;
    // Equal scores, including neither being present, skip the step. PERSPECTIVEN gives its quad in
    // normalized units.
    if (perspectivePri > perspectivenPri) {
      spec = modifiers.getOrDie(ModifierEnum.PERSPECTIVE);
      normalized = false;
    } else if (perspectivePri < perspectivenPri) {
      spec = modifiers.getOrDie(ModifierEnum.PERSPECTIVEN);
      normalized = true;
    } else {
      return;
    }

    // These are identity checks against the request's own sets, so only layer 0 and the
    // composition keep their anchor. Prescaling is allowed unless the layer has SCALE.
    final boolean isLayer0 = modifiers == request.getLayer0();
    final boolean isLayerComp = modifiers == request.getLayerComp();

    final boolean preserveAnchor = isLayer0 || isLayerComp;
    final boolean allowPrescaling = !modifiers.contains(ModifierEnum.SCALE);

    sleng.comment("<<<<< perspective");
    sleng.pushBase();
    // Layer 0 works in its own aligned base, the composition in the aligned global base, and other
    // layers in the base layer's base. pushBase/popBase restore the previous base afterwards.
    if (isLayer0) {
      sleng.createBase(0);
      sleng.alignBase(0);
    } else if (isLayerComp) {
      sleng.createBase(sleng.offsetToGlobalBase);
      sleng.alignBase(sleng.offsetToGlobalBase);
    } else {
      sleng.createBase(sleng.offsetToBaseLayer);
    }

    if (normalized) {
      sleng.norm();
    }

    sleng.perspective(spec.getQuad(), spec.getRenderSettings(), allowPrescaling, preserveAnchor);

    sleng.popBase();
    sleng.comment(">>>>> perspective");
  }

  private void merge(ModifierSet modifiers) throws ImageAccessException {
    sleng.comment("merge");
    // The layer or effect is always merged over what lies below, with its blend mode or NORM when
    // none is set.
    final BlendModeEnum blendMode = modifiers.get(ModifierEnum.BLEND_MODE, BlendModeEnum.NORM);
    sleng.merge(MergeOrderEnum.OVER, blendMode, false);
  }

  private void urlMap(final ModifierSet modifiers) {
    // Adds URL_MAP hot spots only when URL_MAP scored higher than I_HOT_SPOTS, the reverse of the
    // check in createImageLayer.
    if (modifiers.getScore(ModifierEnum.I_HOT_SPOTS) < modifiers.getScore(ModifierEnum.URL_MAP)) {
      final List<HotSpot> spotList = modifiers.getOrDie(ModifierEnum.URL_MAP);
      for (HotSpot hotSpot : spotList)
        sleng.addHotSpot(hotSpot);
    }
  }

  private void bgColor(final ModifierSet modifiers) throws ImageAccessException {
    final ColorSpec bgColor = modifiers.get(ModifierEnum.I_BG_COLOR, ColorSpec.CLEAR);
    // As with fillColor, the colour is placed under the layer only when its alpha is nonzero; the
    // default CLEAR adds nothing.
    if (bgColor.getColor().getAlpha() != 0)
      compositeOverColor(bgColor);
  }

  private static ResamplingModeEnum mapResMode(ResamplingModeEnum resMode, double prefilter) {
    // Any other mode, and any mode with a prefilter of 0, is returned unchanged.
    if (prefilter != 0) {
      if (resMode == ResamplingModeEnum.TRILINEAR)
        resMode = ResamplingModeEnum.PREFILTERTRILINEAR;
      else if (resMode == ResamplingModeEnum.LANCZOS)
        resMode = ResamplingModeEnum.PREFILTERLANCZOS;
      else if (resMode == ResamplingModeEnum.BILINEAR)
        resMode = ResamplingModeEnum.PREFILTERBILINEAR;
      else if (resMode == ResamplingModeEnum.BICUBIC)
        resMode = ResamplingModeEnum.PREFILTERBICUBIC;
    }
    return resMode;
  }

  /**
   * x and y are fractions in [0, 1]. A base is opened on each of the top two layers with its
   * origin at the same relative point, so both layers line up at that point; the two bases are
   * then dropped.
   */
  private void alignLayer(double x, double y) {
    sleng.comment("align layers {");
    sleng.swap();
    sleng.openBase();
    sleng.swap();
    sleng.norm();
    sleng.move(x, y);
    sleng.openBase();
    sleng.norm();
    sleng.move(-x, -y);
    sleng.dropBase();
    sleng.dropBase();
    sleng.comment("} align layers");
  }

  private void compositeOverColor(ColorSpec color) throws ImageAccessException {
    // The colour is opened as a normalized 1x1 solid covering the layer's extent and merged UNDER,
    // so it only shows where the layer is transparent.
    sleng.openBase();
    sleng.norm();
    sleng.openSolid(1, 1, color);
    sleng.dropBase();
    sleng.merge(MergeOrderEnum.UNDER, BlendModeEnum.NORM, false);
  }

  private void setInputProfiles(ModifierSet modifiers) throws ImageAccessException {
    // I_ICC_SOURCE_PROFILE_MAP is required on every image layer and mask; a missing map stops
    // processing.
    final ColorProfileSet profileSet = modifiers.getOrDie(ModifierEnum.I_ICC_SOURCE_PROFILE_MAP);
    sleng.setDefaultInputProfiles(profileSet);
  }

  private void setResolution(ModifierSet modifiers) throws ImageAccessException {
    // Print resolution is applied only to images that have both a catalog id and I_PRINT_RES.
    if (modifiers.contains(ModifierEnum.I_CATALOG_ID)
            && modifiers.contains(ModifierEnum.I_PRINT_RES)) {
      double resolution = modifiers.getOrDie(ModifierEnum.I_PRINT_RES);
      sleng.setResolution(resolution);
    }
  }

  private void openImage(ImageSource source) throws ImageAccessException, ParameterException, IZoomException
  {
    // An embedded request runs all three phases in its own processor and adapter, and its finished
    // code is embedded. A CACHE spec whose client part is ON stores it persistently; otherwise,
    // including when CACHE is absent, it is stored in memory.
    if (source instanceof EmbeddedImageSource) {
      final Request embeddedRequest = ((EmbeddedImageSource) source).getRequest();

      final CacheSpec cacheUse = embeddedRequest.getGlobalAttributes().get(ModifierEnum.CACHE, CacheSpec.OFF);
      final RequestProcessor requestProcessor = new RequestProcessor(embeddedRequest, doComments, doHotSpots);
      requestProcessor.preprocess();
      requestProcessor.processLayers();
      requestProcessor.postprocess();
      CacheStorageEnum cacheStorage = cacheUse.getClient() == CacheEnum.ON ? CacheStorageEnum.PERSISTENT : CacheStorageEnum.MEMORY;
      final boolean cachePyramidLevels = false;
      sleng.embed(requestProcessor.getCode(), cacheStorage, cachePyramidLevels);
    } else {
      // All other sources add their own opening code to this adapter.
      source.injectSleng(sleng);
    }

  }

  private void openText(final @NotNull ModifierSet modifiers, final @NotNull Size size) throws ImageAccessException, ParameterException {
    final ColorSpec color = modifiers.get(ModifierEnum.I_COLOR, ColorSpec.CLEAR);
    final ColorSpec bgColor = modifiers.get(ModifierEnum.I_BG_COLOR, ColorSpec.CLEAR);
    final Text text = modifiers.getOrDie(ModifierEnum.TEXT);
    final ModifierSet attr = request.getGlobalAttributes();
    final TextAttrSpec textAttr = fixedTextAttributes(attr, modifiers, size);
    final PathAttrSpec pathAttr = modifiers.get(ModifierEnum.PATH_ATTR, PathAttrSpec.pathAttrSpec());
    // Input profiles come from the global attributes here, whereas image layers read them from
    // their own layer set.
    final ColorProfileSet inputProfiles = attr.get(ModifierEnum.I_ICC_SOURCE_PROFILE_MAP);

    sleng.openText(size, color, bgColor, text, textAttr, pathAttr, inputProfiles, 1, 1);
  }

  private void setDigimarc(ModifierSet modifiers) {
    if (!modifiers.contains(ModifierEnum.I_DIGIMARC_INFO))
      return;

    final DigimarcInfo digimarcInfo = modifiers.get(ModifierEnum.I_DIGIMARC_INFO, new DigimarcInfo());
    final DigimarcId digimarcId = modifiers.get(ModifierEnum.I_DIGIMARC_ID, new DigimarcId());
    // Both conditions must hold: a watermark type other than NONE and a creator id that is set.
    // Otherwise no Digimarc settings are emitted.
    if (digimarcInfo.watermarkType != DigimarcWatermarkType.NONE && digimarcId.creatorId != DigimarcId.UNSET_CREATOR_ID)
      sleng.setDigimarcProps(digimarcId, digimarcInfo);
  }

  private void setQuantizationProps(ResponseFormatEnum format, ModifierSet modifiers) {
    // Only colour-mapped outputs use quantization. PNG8 is also marked as colour-mapped, and a
    // missing QUANTIZE leaves the palette settings to the defaults.
    if (format == ResponseFormatEnum.GIF || format == ResponseFormatEnum.PNG8) {
      if (format == ResponseFormatEnum.PNG8)
        sleng.setColormapped(true);
      if (modifiers.contains(ModifierEnum.QUANTIZE)) {
        QuantizeSpec quantize = modifiers.getOrDie(ModifierEnum.QUANTIZE);
        QuantizeColorPaletteTypeEnum palette = quantize.paletteType;
        QuantizeColorDitherEnum dither = quantize.dither;
        int colorCount = quantize.colorCount;
        QuantizeColorSet colorSet = quantize.quantizeTable;
        sleng.setQuantizeColorProps(palette, dither, colorCount, colorSet);
      }

    }
  }

  private void setDstProfile(ModifierSet modifiers) throws ImageAccessException {
    // Output profile map, colour space and conversion options are each optional and emitted
    // independently.
    if (modifiers.contains(ModifierEnum.I_ICC_PROFILE_MAP))
      sleng.setDefaultOutputProfiles(modifiers.getOrDie(ModifierEnum.I_ICC_PROFILE_MAP));
    if (modifiers.contains(ModifierEnum.I_ICC_OUT_COLORSPACE))
      sleng.setColorSpace(modifiers.getOrDie(ModifierEnum.I_ICC_OUT_COLORSPACE));
    if (modifiers.contains(ModifierEnum.I_ICC_OPTIONS))
      sleng.setColorConvertOptions(modifiers.getOrDie(ModifierEnum.I_ICC_OPTIONS));
  }

  /**
   * Used by setAnchor: a layer that returns true and has no ANCHORN gets no anchor step. A source
   * that outscores the text makes the result false at once.
   */
  public static boolean isAutopositioned(@NotNull ModifierSet modifiers) {
    final int textPri = modifiers.getScore(ModifierEnum.TEXT);
    final int srcPri = modifiers.getScore(ModifierEnum.SRC);
    if (textPri < srcPri) {
      return false;
    } else if (modifiers.contains(ModifierEnum.TEXT)) {
      int sizeScore = modifiers.getScore(ModifierEnum.SIZE);
      int sizenScore = modifiers.getScore(ModifierEnum.SIZEN);
      Dimension2D.Double size = new Dimension2D.Double(0, 0);
      if (sizeScore > sizenScore) {
        size = modifiers.getOrDie(ModifierEnum.SIZE);
      } else if (sizenScore > sizeScore) {
        size = modifiers.getOrDie(ModifierEnum.SIZEN);
      }
      // Text with no box is autopositioned unless the FREE_TYPE renderer is used; text with any
      // size is not.
      if (size.width == 0 && size.height == 0) {
        Text text = modifiers.getOrDie(ModifierEnum.TEXT);
        return text.getRenderer() != TextRendererEnum.FREE_TYPE;
      }
      return false;
    } else if (modifiers.contains(ModifierEnum.SIZE)) {
      return false;
    } else if (modifiers.contains(ModifierEnum.SIZEN)) {
      return false;
    } else return modifiers.contains(ModifierEnum.CLIP_PATH);
  }
}
