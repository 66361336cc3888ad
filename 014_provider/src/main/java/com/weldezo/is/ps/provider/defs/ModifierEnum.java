/*
 * Defines a fixed set of named modifier constants, each carrying a flavor code that tells whether
 * it applies to a layer, the whole request or a composite. Each constant also has a type parameter
 * naming its value type. Every constant registers itself when it is built: it is appended to an
 * ordered list, which gives it its ordinal, and it is stored in a map under its string name.
 * Lookup by name, iteration in declaration order and mapping an ordinal back to its constant all
 * read those two shared collections. Java runs static initializers in textual order, so the
 * collections must be created before the first constant. A separate helper pulls the IPADDR
 * parameter out of a servlet request.
 */
package com.weldezo.is.ps.provider.defs;

import com.weldezo.is.catalog.util.IPAddress;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.provider.CacheSpec;
import com.weldezo.is.provider.DebugInfoEnum;
import com.weldezo.is.provider.FitSpec;
import com.weldezo.is.provider.FmtSpec;
import com.weldezo.is.provider.IccProfileSpec;
import com.weldezo.is.provider.ImageSet;
import com.weldezo.is.provider.ImageSource;
import com.weldezo.is.provider.JpegQualitySpec;
import com.weldezo.is.provider.ModifierList;
import com.weldezo.is.provider.OpacitySpec;
import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.provider.RequestTypeSpec;
import com.weldezo.is.provider.ThumbTypeEnum;
import com.weldezo.is.provider.UserData;
import com.weldezo.is.provider.ZoomTargets;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.ps.provider.CatalogRecordException;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.ps.provider.LayerSource;
import com.weldezo.is.ps.provider.ModifierSet;
import com.weldezo.is.ps.provider.Request;
import com.weldezo.is.ps.provider.UnsharpMaskSpec;
import com.weldezo.is.sleng.BlendModeEnum;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorConvertOptions;
import com.weldezo.is.sleng.ColorProfileSet;
import com.weldezo.is.sleng.ColorSpace;
import com.weldezo.is.sleng.ColorSpec;
import com.weldezo.is.sleng.DefaultImageModeSpec;
import com.weldezo.is.sleng.DigimarcId;
import com.weldezo.is.sleng.DigimarcInfo;
import com.weldezo.is.sleng.HotSpot;
import com.weldezo.is.sleng.NamedPaths;
import com.weldezo.is.sleng.PScanSpec;
import com.weldezo.is.sleng.PathAttrSpec;
import com.weldezo.is.sleng.PerspectiveSpec;
import com.weldezo.is.sleng.QuantizeSpec;
import com.weldezo.is.sleng.ResModeSpec;
import com.weldezo.is.sleng.ScaleModeSpec;
import com.weldezo.is.sleng.Text;
import com.weldezo.is.sleng.TextAttrSpec;
import com.weldezo.is.util.Dimension2D;
import com.weldezo.is.util.Enum;
import com.weldezo.is.util.Location;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.callbacks.Option;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Typed constant on top of the project's Enum base, which receives the name and ordinal. No field
 * or method here uses T; each field's declared type fixes it so callers know what kind of value
 * goes with that modifier.
 */
public final class ModifierEnum<T> extends Enum {

  /**
   * The six flavor codes below are stored unchecked in the flavor field. LAYER_SWITCH is used only
   * by LAYER.
   */
  public static final int LAYER_SWITCH = 0;

  /**
   * Used only by EFFECT.
   */
  public static final int LAYER_EFFECT = 1;

  public static final int GLOBAL = 2;

  public static final int LAYER_ONLY = 3;

  /**
   * Used by URL_MAP and the composite-capable operations from OPACITY through OP_INVERT.
   */
  public static final int LAYER_OR_COMP = 4;

  /**
   * Used by OP_SHARPEN, OP_USM, OP_USMR, COLOR and I_COLOR.
   */
  public static final int LAYER_OR_GLOBAL = 5;

  /**
   * Yields constants in declaration order, so LAYER comes first. The "BLEND" alias is never
   * yielded because it exists only in VALUES.
   */
  public static Iterator<ModifierEnum<?>> iterator() {
    return VALUE_LIST.iterator();
  }

  /**
   * Exact, case-sensitive lookup by the string name, which can differ from the field name. For
   * example, "RES" finds DST_RES, while "DST_RES" or "res" find nothing. The alias "BLEND"
   * resolves to MASK_USE.
   */
  public static ModifierEnum<?> forName(String name) {
    ModifierEnum<?> result = VALUES.get(name);
    // An unknown name fails here only when assertions are enabled; otherwise null is returned to
    // the caller.
    assert result != null;
    return result;
  }

  /**
   * Returns the value of the first parameter whose name equals IPADDR in any case. Returns null
   * when no such parameter exists.
   */
  @Nullable
  public static String getIpAddrValue(HttpServletRequest request) throws IZoomException {
    // The IP address is looked up among the request parameters, ignoring case
    try {
      // The raw Enumeration is cast to String per element, matching the servlet API's
      // parameter-name type.
      for (Enumeration params = request.getParameterNames(); params.hasMoreElements();) {
        String key = (String)params.nextElement();
        // The literal matches the name registered for the IPADDR constant. If "ipaddr" and
        // "IPADDR" are both sent, the container's enumeration order decides which one wins.
        if (key.equalsIgnoreCase("IPADDR")) {
          // For a repeated parameter, getParameter gives only its first value.
          return request.getParameter(key);
        }
      }
      return null;
    }
    catch (Exception exception) {
      // Any failure while reading the request, including runtime exceptions, is turned into an
      // INVALID_REQUEST error that keeps the cause.
      throw new IZoomException(IZoomException.INVALID_REQUEST,
                               "error occurred attempting to parse request",
                               exception);
    }
  }

  /**
   * Maps each registered name to its constant, plus the "BLEND" alias. It must be declared above
   * the constants, because the constructor writes into it during static initialization; moved
   * lower, it would still be null at that point.
   */
  public static final Map<String, ModifierEnum<?>> VALUES = new HashMap<String, ModifierEnum<?>>();

  /**
   * Holds constants in construction order. The index of each entry equals its ordinal, which
   * resolveInstance relies on. Like VALUES, it must be initialized before any constant.
   */
  public static final List<ModifierEnum<?>> VALUE_LIST = new ArrayList<ModifierEnum<?>>();

  /**
   * Declared with a raw type. As the first constant built it gets ordinal 0, and it is the only
   * LAYER_SWITCH entry.
   */
  public static final ModifierEnum LAYER = modifierEnum("LAYER", LAYER_SWITCH);

  /**
   * Second constant, so its ordinal is 1. Inserting or reordering declarations shifts every later
   * ordinal.
   */
  public static final ModifierEnum<DebugInfoEnum> DEBUG_INFO = modifierEnum("DEBUG_INFO", GLOBAL);
  
  public static final ModifierEnum<Boolean> DISABLERULES = modifierEnum("DISABLERULES", GLOBAL);
  /**
   * Internal entries use names starting with "$", keeping them apart from the plain request names
   * below. I_DIGIMARC_ID ("$DIGIMARC_ID") and DIGIMARC_ID ("DIGIMARCID") therefore do not collide.
   */
  public static final ModifierEnum<ObjectRecord> I_DESCRIPTOR = modifierEnum("$DESCRIPTOR", GLOBAL);
  public static final ModifierEnum<ObjectRecord> I_UNTRANSLATED_DESCRIPTOR = modifierEnum("$UNTRANSLATED_DESCRIPTOR", GLOBAL);
  public static final ModifierEnum<String> I_ROOT_ID = modifierEnum("$ROOT_ID", GLOBAL);
  public static final ModifierEnum<String> I_CATALOG_ID = modifierEnum("$CATALOG_ID", GLOBAL);
  /**
   * Raw type like LAYER; the only LAYER_ONLY entry in this internal block.
   */
  public static final ModifierEnum I_LAYER_ID = modifierEnum("$LAYER_ID", LAYER_ONLY);
  public static final ModifierEnum<String> I_IMAGE_ROOT = modifierEnum("$IMAGE_ROOT", GLOBAL);
  public static final ModifierEnum<String> I_ROOT_PATH = modifierEnum("$ROOT_PATH", GLOBAL);
  public static final ModifierEnum<String> I_DEFAULT_EXT = modifierEnum("$DEFAULT_EXT", GLOBAL);
  public static final ModifierEnum<DigimarcId> I_DIGIMARC_ID = modifierEnum("$DIGIMARC_ID", GLOBAL);
  public static final ModifierEnum<DigimarcInfo> I_DIGIMARC_INFO = modifierEnum("$DIGIMARC_INFO", GLOBAL);
  public static final ModifierEnum<Boolean> I_OBFUSCATE = modifierEnum("$OBFUSCATE", GLOBAL);
  public static final ModifierEnum<Boolean> I_USE_LOCK = modifierEnum("$USE_LOCK", GLOBAL);
  public static final ModifierEnum<Dimension> I_DEFAULT_LIMIT = modifierEnum("$DEFAULT_LIMIT", GLOBAL);
  public static final ModifierEnum<String> I_DEFAULT_FONT = modifierEnum("$DEFAULT_FONT", GLOBAL);
  public static final ModifierEnum<Size> I_SIZE_LIMIT = modifierEnum("$SIZE_LIMIT", GLOBAL);
  public static final ModifierEnum<ModifierList<PSModifierEnum>> I_MODIFIER = modifierEnum("$MODIFIER", GLOBAL);
  public static final ModifierEnum<ModifierList<PSModifierEnum>> I_POST_MODIFIER = modifierEnum("$POST_MODIFIER", GLOBAL);
  public static final ModifierEnum<ZoomTargets> I_TARGETS = modifierEnum("$TARGETS", GLOBAL);
  public static final ModifierEnum<ImageSet> I_IMAGE_SET = modifierEnum("$IMAGE_SET", GLOBAL);
  public static final ModifierEnum<UserData> I_USER_DATA = modifierEnum("$USER_DATA", GLOBAL);
  public static final ModifierEnum<ThumbTypeEnum> I_THUMB_TYPE = modifierEnum("$THUMB_TYPE", GLOBAL);
  public static final ModifierEnum<Long> I_EXPIRATION = modifierEnum("$EXPIRATION", GLOBAL);
  public static final ModifierEnum<Long> I_DEFAULT_EXPIRATION = modifierEnum("$DEFAULT_EXPIRATION", GLOBAL);
  public static final ModifierEnum<LocaleMap> I_LOCALE_MAP = modifierEnum("$LOCALE_MAP", GLOBAL);
  public static final ModifierEnum<LocaleMap> I_LOCALE_STR_MAP = modifierEnum("$LOCALE_STR_MAP", GLOBAL);
  public static final ModifierEnum<Long> I_NON_IMG_EXPIRATION = modifierEnum("$NON_IMG_EXPIRATION", GLOBAL);
  public static final ModifierEnum<Long> I_CACHE_EXPIRATION = modifierEnum("$CACHE_EXPIRATION", GLOBAL);
  public static final ModifierEnum<Request> I_WATERMARK_REQUEST = modifierEnum("$WATERMARK_REQUEST", GLOBAL);
  /**
   * Raw type, so no value type is recorded.
   */
  public static final ModifierEnum I_AUTO_SIZE_MODE = modifierEnum("$AUTO_SIZE_MODE", GLOBAL);
  public static final ModifierEnum<Double> I_THUMB_RES = modifierEnum("$THUMB_RES", GLOBAL);
  /**
   * Registered as "$QUERY", not "$NET_QUERY"; name lookups must use the string.
   */
  public static final ModifierEnum<String> I_NET_QUERY = modifierEnum("$QUERY", GLOBAL);
  public static final ModifierEnum<String> I_NET_PATH = modifierEnum("$NET_PATH", GLOBAL);
  public static final ModifierEnum<ColorConvertOptions> I_ICC_OPTIONS = modifierEnum("$ICC_OPTIONS", GLOBAL);
  public static final ModifierEnum<ColorProfileSet> I_ICC_PROFILE_MAP = modifierEnum("$ICC_PROFILE_MAP", GLOBAL);
  public static final ModifierEnum<ColorProfileSet> I_ICC_SOURCE_PROFILE_MAP = modifierEnum("$ICC_SOURCE_PROFILE_MAP", GLOBAL);
  public static final ModifierEnum<ColorSpace> I_ICC_OUT_COLORSPACE = modifierEnum("$ICC_OUT_COLORSPACE", GLOBAL);
  public static final ModifierEnum<Double> I_PRINT_RES = modifierEnum("$PRINT_RES", GLOBAL);

  public static final ModifierEnum<Request> I_DEFAULT_IMAGE_REQUEST = modifierEnum("$DEFAULT_IMAGE_REQUEST", GLOBAL);
  public static final ModifierEnum<ObjectRecord> I_DEFAULT_IMAGE_RECORD = modifierEnum("$DEFAULT_IMAGE_RECORD", GLOBAL);
  public static final ModifierEnum<CatalogRecordException> I_CATALOG_RECORD_EXCEPTION = modifierEnum("$CATALOG_RECORD_EXCEPTION", GLOBAL);
  public static final ModifierEnum<String> I_RULE_SET_FILE = modifierEnum("$RULE_SET_FILE", GLOBAL);
  public static final ModifierEnum<String> I_ROOT_URL = modifierEnum("$ROOT_URL", GLOBAL);
  public static final ModifierEnum<Boolean> I_ALLOW_DIRECT_URLS = modifierEnum("$ALLOW_DIRECT_URLS", GLOBAL);
  public static final ModifierEnum<Boolean> I_REMOTE_IMAGE_VALIDATION = modifierEnum("$REMOTE_IMAGE_VALIDATION", GLOBAL);
  public static final ModifierEnum<Option<String>> I_HTTP_FLASH_STREAMING_CONTEXT = modifierEnum("$HTTP_FLASH_STREAMING_CONTEXT", GLOBAL);
  public static final ModifierEnum<Option<String>> I_HTTP_APPLE_STREAMING_CONTEXT = modifierEnum("$HTTP_APPLE_STREAMING_CONTEXT", GLOBAL);
  public static final ModifierEnum<Option<String>> I_RTMP_STREAMING_CONTEXT = modifierEnum("$RTMP_STREAMING_CONTEXT", GLOBAL);
  public static final ModifierEnum<String> I_SAVE_PATH = modifierEnum("$SAVE_PATH", GLOBAL);
  public static final ModifierEnum<Boolean> I_SYNTHESIZE_FONT_STYLES = modifierEnum("$SYNTHESIZE_FONT_STYLES", GLOBAL);
  public static final ModifierEnum<Boolean> I_IGNORE_LEADING_AND_TRAILING_PARAGRAPHS = modifierEnum("$IGNORE_LEADING_AND_TRAILING_PARAGRAPHS", GLOBAL);
  public static final ModifierEnum<String> I_REMOTE_ADDRESS = modifierEnum("$REMOTE_ADDRESS", GLOBAL);
  public static final ModifierEnum<Double> I_RES_PREFILTER = modifierEnum("$RES_PREFILTER", GLOBAL);
  public static final ModifierEnum<String> I_ERROR_IMAGE = modifierEnum("$ERROR_IMAGE", GLOBAL);
  public static final ModifierEnum<Integer> I_ERROR_DETAIL = modifierEnum("$ERROR_DETAIL", GLOBAL);

  /**
   * The sole LAYER_EFFECT entry. Its value maps keys to ModifierSet instances.
   */
  public static final ModifierEnum<Map<Object, ModifierSet>> EFFECT = modifierEnum("EFFECT", LAYER_EFFECT);
  /**
   * Named "$HOTSPOTS" with no underscore. URL_MAP below shares the value type but is registered as
   * "MAP" and may also apply to composites.
   */
  public static final ModifierEnum<List<HotSpot>> I_HOT_SPOTS = modifierEnum("$HOTSPOTS", LAYER_ONLY);
  public static final ModifierEnum<List<HotSpot>> URL_MAP = modifierEnum("MAP", LAYER_OR_COMP);
  public static final ModifierEnum<Double> I_INIT_RES = modifierEnum("$INIT_RES", LAYER_ONLY);
  public static final ModifierEnum<ImageSource> I_MASK_PATH = modifierEnum("$MASK_PATH", LAYER_ONLY);
  public static final ModifierEnum<ImageSource>  I_IMAGE_PATH = modifierEnum("$IMAGE_PATH", LAYER_ONLY);

  public static final ModifierEnum<List<String>> I_TRUSTED_DOMAINS = modifierEnum("$TRUSTED_DOMAINS", GLOBAL);

  public static final ModifierEnum<RequestTypeSpec> REQ = modifierEnum("REQ", GLOBAL);

  /**
   * Typed the same as I_MODIFIER, holding a modifier list.
   */
  public static final ModifierEnum<ModifierList<PSModifierEnum>> I_RESOLVED_URL = modifierEnum("$RESOLVED_URL", GLOBAL);
  public static final ModifierEnum<String> I_RESOLVED_IMAGEID = modifierEnum("$RESOLVED_IMAGEID", GLOBAL);

  public static final ModifierEnum<Long> I_COMPILE_TIME = modifierEnum("$COMPILE_TIME", GLOBAL);
  public static final ModifierEnum<Long> I_LOAD_TIME = modifierEnum("$LOAD_TIME", GLOBAL);
  public static final ModifierEnum<String> I_PUBLISH_INFO = modifierEnum("$PUBLISH_INFO", GLOBAL);
  public static final ModifierEnum<Boolean> I_CACHE_VALIDATION_POLICY = modifierEnum("$CACHE_VALIDATION_POLICY", GLOBAL);

  public static final ModifierEnum<Long> I_LAST_MODIFIED = modifierEnum("$LAST_MODIFIED", GLOBAL);
  public static final ModifierEnum<Boolean> I_USE_LAST_MODIFIED = modifierEnum("$USE_LAST_MODIFIED", GLOBAL);
  public static final ModifierEnum<String> I_ENCODING = modifierEnum("$ENCODING", GLOBAL);

  /**
   * Request-level names carry no "$" and often drop underscores: this one is "DEFAULTIMAGE".
   */
  public static final ModifierEnum<String> DEFAULT_IMAGE = modifierEnum("DEFAULTIMAGE", GLOBAL);
  /**
   * Registered as "PRINTRES"; it is a separate entry from I_PRINT_RES ("$PRINT_RES").
   */
  public static final ModifierEnum<Double> URL_PRINT_RES = modifierEnum("PRINTRES", GLOBAL);
  public static final ModifierEnum<String> MESSAGE = modifierEnum("MESSAGE", GLOBAL);
  public static final ModifierEnum<String> WATERMARK = modifierEnum("WATERMARK", GLOBAL);
  public static final ModifierEnum<Location> ALIGN = modifierEnum("ALIGN", GLOBAL);
  public static final ModifierEnum<Color> BGC = modifierEnum("BGC", GLOBAL);
  public static final ModifierEnum<CacheSpec> CACHE = modifierEnum("CACHE", GLOBAL);
  public static final ModifierEnum<ClientTypeEnum> CLI = modifierEnum("CLI", GLOBAL);
  public static final ModifierEnum<FmtSpec> FMT = modifierEnum("FMT", GLOBAL);
  public static final ModifierEnum<String> LOCALE = modifierEnum("LOCALE", GLOBAL);
  public static final ModifierEnum<Integer> HEI = modifierEnum("HEI", GLOBAL);
  public static final ModifierEnum<String> ID = modifierEnum("ID", GLOBAL);
  public static final ModifierEnum<String> HANDLER = modifierEnum("HANDLER", GLOBAL);
  public static final ModifierEnum<JpegQualitySpec> QLT = modifierEnum("QLT", GLOBAL);
  public static final ModifierEnum<Integer> JPEGSIZE = modifierEnum("JPEGSIZE", GLOBAL);
  public static final ModifierEnum<TileRect> RECT = modifierEnum("RECT", GLOBAL);
  public static final ModifierEnum<ResModeSpec> RES_MODE = modifierEnum("RESMODE", GLOBAL);
  public static final ModifierEnum<DefaultImageModeSpec> DEFAULT_IMAGE_MODE = modifierEnum("DEFAULTIMAGEMODE", GLOBAL);
  public static final ModifierEnum<ScaleModeSpec> SCALE_MODE = modifierEnum("SCALEMODE", GLOBAL);
  public static final ModifierEnum<Rectangle> RGN = modifierEnum("RGN", GLOBAL);
  public static final ModifierEnum<Double> SCL = modifierEnum("SCL", GLOBAL);
  public static final ModifierEnum<Integer> WID = modifierEnum("WID", GLOBAL);
  public static final ModifierEnum<String> NAME = modifierEnum("NAME", GLOBAL);

  /**
   * Stored under "CASE_SENSITIVE". This flag does not change forName, which is always
   * case-sensitive.
   */
  public static final ModifierEnum<Boolean> CASE_SENSITIVE = modifierEnum("CASE_SENSITIVE", GLOBAL);

  public static final ModifierEnum<String> VIEW = modifierEnum("VIEW", GLOBAL);
  public static final ModifierEnum<IccProfileSpec> ICC = modifierEnum("ICC", GLOBAL);
  public static final ModifierEnum<Boolean> ICC_EMBED = modifierEnum("ICCEMBED", GLOBAL);
  public static final ModifierEnum<Boolean> XMP_EMBED = modifierEnum("XMPEMBED", GLOBAL);
  public static final ModifierEnum<Boolean> PATH_EMBED = modifierEnum("PATHEMBED", GLOBAL);
  public static final ModifierEnum<QuantizeSpec> QUANTIZE = modifierEnum("QUANTIZE", GLOBAL);
  public static final ModifierEnum<PScanSpec> PSCAN = modifierEnum("PSCAN", GLOBAL);
  public static final ModifierEnum<DigimarcId> DIGIMARC_ID = modifierEnum("DIGIMARCID", GLOBAL);
  public static final ModifierEnum<DigimarcInfo> DIGIMARC_INFO = modifierEnum("DIGIMARCINFO", GLOBAL);
  /**
   * The field is TYPE but the registered name is "I_TYPE", so forName("TYPE") finds nothing.
   */
  public static final ModifierEnum<ObjectTypeEnum> TYPE = modifierEnum("I_TYPE", GLOBAL);
  public static final ModifierEnum<Long> TIMEOUT = modifierEnum("TIMEOUT", GLOBAL);
  public static final ModifierEnum<FitSpec> FIT = modifierEnum("FIT", GLOBAL);
  public static final ModifierEnum<Boolean> EFFECTMASK = modifierEnum("EFFECTMASK", GLOBAL);
  /**
   * Its name is the literal getIpAddrValue searches for, though that helper returns the raw string
   * rather than an IPAddress.
   */
  public static final ModifierEnum<IPAddress> IPADDR = modifierEnum("IPADDR", GLOBAL);
  public static final ModifierEnum<String> LABELKEY = modifierEnum("LABELKEY", GLOBAL);
  public static final ModifierEnum<ImageSet> IMAGESET = modifierEnum("IMAGESET", GLOBAL);

  // global/layer flavor image modifiers

  public static final ModifierEnum<Integer> OP_SHARPEN = modifierEnum("OP_SHARPEN", LAYER_OR_GLOBAL);
  /**
   * OP_USM and OP_USMR share the UnsharpMaskSpec value type but are distinct entries with their
   * own ordinals.
   */
  public static final ModifierEnum<UnsharpMaskSpec> OP_USM = modifierEnum("OP_USM", LAYER_OR_GLOBAL);
  public static final ModifierEnum<UnsharpMaskSpec> OP_USMR = modifierEnum("OP_USMR", LAYER_OR_GLOBAL);

  // layer flavor image modifiers

  public static final ModifierEnum<Point2D.Double> ANCHOR = modifierEnum("ANCHOR", LAYER_ONLY);
  /**
   * The "N" variants (ANCHORN, CROPN, SIZEN, POSN and so on) are separate constants from their
   * plain twins, each with its own name.
   */
  public static final ModifierEnum<Point2D.Double> ANCHORN = modifierEnum("ANCHORN", LAYER_ONLY);
  public static final ModifierEnum<BlendModeEnum> BLEND_MODE = modifierEnum("BLENDMODE", LAYER_ONLY);
  /**
   * Also reachable as "BLEND" through the alias added in the static block.
   */
  public static final ModifierEnum<AlphaUseEnum> MASK_USE  = modifierEnum("MASKUSE", LAYER_ONLY);
  /**
   * COLOR may be global or per layer, whereas BG_COLOR is layer-only. The "$"-prefixed I_COLOR and
   * I_BG_COLOR follow the same split.
   */
  public static final ModifierEnum<IZColor> COLOR = modifierEnum("COLOR", LAYER_OR_GLOBAL);
  public static final ModifierEnum<IZColor> BG_COLOR = modifierEnum("BGCOLOR", LAYER_ONLY);
  public static final ModifierEnum<ColorSpec> I_COLOR = modifierEnum("$COLOR", LAYER_OR_GLOBAL);
  public static final ModifierEnum<ColorSpec> I_BG_COLOR = modifierEnum("$BGCOLOR", LAYER_ONLY);
  public static final ModifierEnum<Rectangle2D.Double> CROP = modifierEnum("CROP", LAYER_ONLY);
  public static final ModifierEnum<Rectangle2D.Double> CROPN = modifierEnum("CROPN", LAYER_ONLY);
  public static final ModifierEnum<double[]> EXTEND = modifierEnum("EXTEND", LAYER_ONLY);
  public static final ModifierEnum<double[]> EXTENDN = modifierEnum("EXTENDN", LAYER_ONLY);
  public static final ModifierEnum<LayerSource> MASK = modifierEnum("MASK", LAYER_ONLY);
  public static final ModifierEnum<Point2D.Double> ORIGIN = modifierEnum("ORIGIN", LAYER_ONLY);
  public static final ModifierEnum<Point2D.Double> ORIGINN = modifierEnum("ORIGINN", LAYER_ONLY);
  public static final ModifierEnum<Point2D.Double> POS = modifierEnum("POS", LAYER_ONLY);
  public static final ModifierEnum<Point2D.Double> POSN = modifierEnum("POSN", LAYER_ONLY);
  /**
   * The field is DST_RES but the registered name is "RES".
   */
  public static final ModifierEnum<Double> DST_RES = modifierEnum("RES", LAYER_ONLY);
  public static final ModifierEnum<Double> ROTATE = modifierEnum("ROTATE", LAYER_ONLY);
  public static final ModifierEnum<Double> SCALE = modifierEnum("SCALE", LAYER_ONLY);
  public static final ModifierEnum<Dimension2D.Double> SIZE = modifierEnum("SIZE", LAYER_ONLY);
  public static final ModifierEnum<Dimension2D.Double> SIZEN = modifierEnum("SIZEN", LAYER_ONLY);
  public static final ModifierEnum<LayerSource> SRC = modifierEnum("SRC", LAYER_ONLY);
  public static final ModifierEnum<Text> TEXT = modifierEnum("TEXT", LAYER_ONLY);
  public static final ModifierEnum<Double> TEXTANGLE = modifierEnum("TEXTANGLE", LAYER_ONLY);
  public static final ModifierEnum<TextAttrSpec> TEXT_ATTR = modifierEnum("TEXTATTR", LAYER_ONLY);

  public static final ModifierEnum<PathAttrSpec> PATH_ATTR = modifierEnum("PATHATTR", LAYER_ONLY);

  public static final ModifierEnum<String> CLIP_PATH = modifierEnum("CLIP_PATH", LAYER_ONLY);
  /**
   * Registered as "XCLIP_PATH", whereas CLIP_XPATH_E below keeps the "CLIP_XPATH_E" spelling.
   */
  public static final ModifierEnum<String> CLIP_XPATH = modifierEnum("XCLIP_PATH", LAYER_ONLY);
  
  public static final ModifierEnum<NamedPaths> CLIP_PATH_E = modifierEnum("CLIP_PATH_E", LAYER_ONLY);
  public static final ModifierEnum<NamedPaths> CLIP_XPATH_E = modifierEnum("CLIP_XPATH_E", LAYER_ONLY);
  public static final ModifierEnum<NamedPaths> CROP_PATH_E = modifierEnum("CROP_PATH_E", LAYER_ONLY);

  public static final ModifierEnum<String> TEXT_FLOW_PATH = modifierEnum("TEXT_FLOW_PATH", LAYER_ONLY);
  public static final ModifierEnum<String> TEXT_FLOW_XPATH = modifierEnum("TEXT_FLOW_XPATH", LAYER_ONLY);
  
  public static final ModifierEnum<String> TEXT_PATH = modifierEnum("TEXT_PATH", LAYER_ONLY);
  
  public static final ModifierEnum<Boolean> HIDE = modifierEnum("HIDE", LAYER_ONLY);
  
  public static final ModifierEnum<PerspectiveSpec> PERSPECTIVE = modifierEnum("PERSPECTIVE", LAYER_ONLY);
  public static final ModifierEnum<PerspectiveSpec> PERSPECTIVEN = modifierEnum("PERSPECTIVEN", LAYER_ONLY);
  
  // layer/composite image modifiers
  public static final ModifierEnum<OpacitySpec> OPACITY = modifierEnum("OPAC", LAYER_OR_COMP);
  /**
   * OPACITY, declared just above, is registered as "OPAC".
   */
  public static final ModifierEnum<FlipEnum> FLIP = modifierEnum("FLIP", LAYER_OR_COMP);
  public static final ModifierEnum<Double> OP_BLUR = modifierEnum("OP_BLUR", LAYER_OR_COMP);
  /**
   * The field says DILATE but the registered name is "OP_GROW".
   */
  public static final ModifierEnum<Double> OP_DILATE = modifierEnum("OP_GROW", LAYER_OR_COMP);
  /**
   * Unlike OP_GROW, the two mask-grow variants are layer-only.
   */
  public static final ModifierEnum<Double> OP_DILATE_MASK = modifierEnum("OP_GROWMASK", LAYER_ONLY);
  public static final ModifierEnum<Double> OP_DILATE_MASKR = modifierEnum("OP_GROWMASKR", LAYER_ONLY);
  public static final ModifierEnum<NoiseSpec> OP_NOISE = modifierEnum("OP_NOISE", LAYER_OR_COMP);
  public static final ModifierEnum<Double> OP_BRIGHTNESS = modifierEnum("OP_BRIGHTNESS", LAYER_OR_COMP);
  public static final ModifierEnum<double[]> OP_COLORBALANCE = modifierEnum("OP_COLORBALANCE", LAYER_OR_COMP);
  public static final ModifierEnum<ColorizeSpec> OP_COLORIZE = modifierEnum("OP_COLORIZE", LAYER_OR_COMP);
  public static final ModifierEnum<Color> OP_COLORIZE2 = modifierEnum("OP_COLORIZE2", LAYER_OR_COMP);
  public static final ModifierEnum<Double> OP_CONTRAST = modifierEnum("OP_CONTRAST", LAYER_OR_COMP);
  public static final ModifierEnum<Double> OP_HUE = modifierEnum("OP_HUE", LAYER_OR_COMP);
  public static final ModifierEnum<Double> OP_SATURATION = modifierEnum("OP_SATURATION", LAYER_OR_COMP);
  public static final ModifierEnum<Boolean> OP_INVERT = modifierEnum("OP_INVERT", LAYER_OR_COMP);

  // media type specific globals
  // By convention, all of these should have names beginning with <media type>_
  public static final ModifierEnum<Double> IMG_RES = modifierEnum("IMG_RES", GLOBAL);
  /**
   * IMG_RES, IMG_ALIGN, IMG_BGC and IMG_DEFAULT_SIZE share value types with the matching THUMB_
   * entries below, but each is a distinct global.
   */
  public static final ModifierEnum<Location> IMG_ALIGN = modifierEnum("IMG_ALIGN", GLOBAL);
  public static final ModifierEnum<Color> IMG_BGC = modifierEnum("IMG_BGC", GLOBAL);
  public static final ModifierEnum<Size> IMG_DEFAULT_SIZE = modifierEnum("IMG_DEFAULT_SIZE", GLOBAL);

  /**
   * Named "THUMB_RES", so it is separate from I_THUMB_RES ("$THUMB_RES").
   */
  public static final ModifierEnum<Double> THUMB_RES = modifierEnum("THUMB_RES", GLOBAL);
  public static final ModifierEnum<Location> THUMB_ALIGN = modifierEnum("THUMB_ALIGN", GLOBAL);
  public static final ModifierEnum<Color> THUMB_BGC = modifierEnum("THUMB_BGC", GLOBAL);
  public static final ModifierEnum<Size> THUMB_DEFAULT_SIZE = modifierEnum("THUMB_DEFAULT_SIZE", GLOBAL);

  /**
   * One of the six flavor codes above, fixed at construction. Code elsewhere branches on it;
   * nothing here checks its range.
   */
  public final int flavor;

  // "BLEND" is an alias for MASKUSE
  static {
    // Runs after every constant above has been built, so MASK_USE is non-null here. The put
    // bypasses the constructor: the alias gets no ordinal, does not appear in VALUE_LIST, and
    // skips the collision check. An existing "BLEND" entry would be silently replaced.
    VALUES.put("BLEND", MASK_USE);
  }

  @NotNull
  private static <T> ModifierEnum<T> modifierEnum(@NotNull String name, int flavor) {
    return new ModifierEnum<T>(name, flavor);
  }

  /**
   * Private, so the static fields are the only instances. Construction has side effects on both
   * shared collections, so each call adds one permanent entry.
   */
  private ModifierEnum(@NotNull String name, int flavor) {
    // Reading the size before the add makes the ordinal equal to this constant's future index.
    // Example: with 3 entries already present, this one becomes ordinal 3 and lands at index 3.
    super(name, VALUE_LIST.size());
    this.flavor = flavor;
    // Must follow the super call so the size read above still excludes this instance.
    VALUE_LIST.add(this);
    // put returns the earlier constant with the same name, if any.
    Object o = VALUES.put(name, this);
    // Checked only when assertions are enabled. Without them a duplicate name leaves both
    // constants in VALUE_LIST, and VALUES keeps only the later one.
    assert o == null : "Modifier name collision: '" + name + '\'';
  }

  /**
   * Returns the registered constant whose VALUE_LIST index equals this instance's ordinal. The
   * result is correct only while ordinals match declaration order, as the constructor guarantees.
   */
  protected Enum resolveInstance() {
    return VALUE_LIST.get(ordinal());
  }
}
