/*
 * Static helpers that turn a request's global attributes and per-layer modifier sets into serving
 * decisions: the response MIME type, the caching policy, expiration and last-modified times, and
 * which requester renders the compiled code. Most methods read a value from the global ModifierSet
 * and then fold in each layer's value with min or max. The MIME table is filled once in the static
 * block, before any lookup can run. The rest trace a failed request back to an image id, check
 * that id against the request's object record tracker, and screen path prefixes.
 */
package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.CacheSpec;
import com.weldezo.is.provider.FmtSpec;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.RequestTypeSpec;
import com.weldezo.is.provider.Response;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.ps.provider.defs.TileRect;
import com.weldezo.is.ps.provider.util.CachingPolicy;
import com.weldezo.is.ps.provider.util.CatalogCachingPolicy;
import com.weldezo.is.ps.provider.util.ExpirationPolicy;
import com.weldezo.is.ps.provider.util.ImageRequester;
import com.weldezo.is.ps.provider.util.Requester;
import com.weldezo.is.ps.provider.util.TileRequester;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.ExpirationBuilder;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.sleng.ResponseFormatEnum;
import com.weldezo.is.sleng.ScaleModeEnum;
import com.weldezo.is.sleng.ScaleModeSpec;
import com.weldezo.is.sleng.VersionKeyBuilder;
import com.weldezo.is.sleng.ipp.IppAccessException;
import com.weldezo.is.sleng.ipp.IppBadImageAnchorException;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.RectInt;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.error.Scaffold;
import com.weldezo.is.util.text.ParameterException;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Util {
  private static final Logger LOGGER = Logger.getLogger(Util.class.getName());

  /**
   * Indexed by ResponseFormatEnum ordinal and sized to the number of constants, so a lookup costs
   * one array read. Entries stay null until the static block assigns them.
   */
  private static final MimeTypeEnum[] MIME_TYPES = new MimeTypeEnum[ResponseFormatEnum.class.getEnumConstants().length];

  public static String LOCALIZATION_DUMMY_IMAGE_PATH_PREFIX = "TRANSLATED_IDS_NOT_FOUND";

  static {
    // Several formats share one MIME type: JPEG and PJPEG both give image/jpeg, PNG and PNG8
    // image/png, TIF and PTIF image/tiff.
    MIME_TYPES[ResponseFormatEnum.GIF.ordinal()] = MimeTypeEnum.IMAGE_GIF;
    MIME_TYPES[ResponseFormatEnum.JPEG.ordinal()] = MimeTypeEnum.IMAGE_JPEG;
    MIME_TYPES[ResponseFormatEnum.PJPEG.ordinal()] = MimeTypeEnum.IMAGE_JPEG;
    MIME_TYPES[ResponseFormatEnum.PNG.ordinal()] = MimeTypeEnum.IMAGE_PNG;
    MIME_TYPES[ResponseFormatEnum.PNG8.ordinal()] = MimeTypeEnum.IMAGE_PNG;
    MIME_TYPES[ResponseFormatEnum.TIF.ordinal()] = MimeTypeEnum.IMAGE_TIFF;
    MIME_TYPES[ResponseFormatEnum.EPS.ordinal()] = MimeTypeEnum.IMAGE_EPS;
    MIME_TYPES[ResponseFormatEnum.PTIF.ordinal()] = MimeTypeEnum.IMAGE_TIFF;
    MIME_TYPES[ResponseFormatEnum.SWF.ordinal()] = MimeTypeEnum.APPLICATION_X_SHOCKWAVE_FLASH;
    MIME_TYPES[ResponseFormatEnum.SWF3.ordinal()] = MimeTypeEnum.APPLICATION_X_SHOCKWAVE_FLASH;
    MIME_TYPES[ResponseFormatEnum.XML.ordinal()] = MimeTypeEnum.TEXT_XML;
    MIME_TYPES[ResponseFormatEnum.PCX.ordinal()] = MimeTypeEnum.IMAGE_X_PCX;
    MIME_TYPES[ResponseFormatEnum.DEFLATE.ordinal()] = MimeTypeEnum.APPLICATION_OCTET_STREAM;
    MIME_TYPES[ResponseFormatEnum.PROPS.ordinal()] = MimeTypeEnum.TEXT_PLAIN;
    MIME_TYPES[ResponseFormatEnum.HTML.ordinal()] = MimeTypeEnum.TEXT_HTML;
    MIME_TYPES[ResponseFormatEnum.JAVA_SCRIPT.ordinal()] = MimeTypeEnum.TEXT_JAVASCRIPT;
    MIME_TYPES[ResponseFormatEnum.PDF.ordinal()] = MimeTypeEnum.APPLICATION_PDF;
    MIME_TYPES[ResponseFormatEnum.SIMPLE.ordinal()] = MimeTypeEnum.APPLICATION_OCTET_STREAM;
    MIME_TYPES[ResponseFormatEnum.F4M.ordinal()] = MimeTypeEnum.TEXT_XML;
    MIME_TYPES[ResponseFormatEnum.M3U8.ordinal()] = MimeTypeEnum.TEXT_PLAIN;
    MIME_TYPES[ResponseFormatEnum.PSD.ordinal()] = MimeTypeEnum.APPLICATION_PHOTOSHOP;
    MIME_TYPES[ResponseFormatEnum.WEBP.ordinal()] = MimeTypeEnum.IMAGE_WEBP;
    Scaffold.validateMapping(ResponseFormatEnum.class, MIME_TYPES);
  }

  private Util() {
  }

  /**
   * I_CACHE_VALIDATION_POLICY must be present because getOrDie is used. When it is true, the
   * policy holds the newest last-modified stamp across the global set and all layers. Otherwise it
   * holds the smallest cache TTL. CACHE defaults to CacheSpec.ON, and only its server-side setting
   * is passed on.
   */
  public static CachingPolicy getCachingPolicy(Request request) {
    ModifierSet attributes = request.getGlobalAttributes();
    boolean useCatalogValidation = attributes.getOrDie(ModifierEnum.I_CACHE_VALIDATION_POLICY);
    CacheEnum cacheUse = attributes.get(ModifierEnum.CACHE, CacheSpec.ON).getServer();
    if (useCatalogValidation) {
      long timeStamp = computeCatalogTimeStamp(request);
      return new CatalogCachingPolicy(cacheUse, timeStamp);
    }
      long timeToLive = computeCacheTimeToLive(request);
      return new ExpirationPolicy(cacheUse, timeToLive);
  }

 /**
  * The MIME type and the optimize flag are worked out first, because every branch hands them to
  * its requester. A TILE request, or any request carrying RECT, gets a TileRequester with a
  * version taken from ID, or "undefined" if ID is absent. Everything else gets an ImageRequester
  * with neither rect nor version.
  */
 public static Requester getRequester(@NotNull byte[] code, @NotNull Request request, @Nullable SlengCompiler compiler, @NotNull ImageServer imageServer, @NotNull FXGServer fxgServer)
      throws IZoomException, ParameterException {
    ModifierSet attributes = request.getGlobalAttributes();
    RequestTypeSpec requestType = attributes.getOrDie(ModifierEnum.REQ);
    Size sizeLimit = request.getMaxPix();
    boolean optimize = doOptimize(request);

    MimeTypeEnum mimeType = getMimeType(request);
    if (requestType.type == RequestTypeEnum.TILE) {
      RectInt rect = attributes.get(ModifierEnum.RECT).rect;
      // SCL is inverted, so SCL 0.25 gives scale 4.0 and a missing SCL gives 1.0. Because this is
      // double division, SCL 0 yields positive infinity rather than an exception.
      double scale = 1.0 / attributes.get(ModifierEnum.SCL, 1.0);
      TileRect tileRect = TileRect.tileRect(rect, scale);
      String version = attributes.get(ModifierEnum.ID, "undefined");
      return new TileRequester(code, mimeType, tileRect, sizeLimit, version, compiler, optimize, imageServer, fxgServer);
    }

    if (attributes.contains(ModifierEnum.RECT)) {
      TileRect tileRect = attributes.get(ModifierEnum.RECT);
      String version = attributes.get(ModifierEnum.ID, "undefined");
      return new TileRequester(code, mimeType, tileRect, sizeLimit, version, compiler, optimize, imageServer, fxgServer);
    }
      return new ImageRequester(code, mimeType, sizeLimit, compiler, optimize, imageServer, fxgServer);
  }

  /**
   * A TTL of -1 counts as unset. A global -1 takes the first layer value found, and after that any
   * layer -1 is skipped while other values keep the minimum. Example: global -1 with layers 600,
   * -1, 300 gives 600, then stays 600, then becomes 300.
   */
  static long computeTimeToLive(Request request) {
    ModifierSet attributes = request.getGlobalAttributes();
    long timeToLive = attributes.getOrDie(ModifierEnum.I_EXPIRATION);
    for (ModifierSet layer : request.getLayers()) {
      if (layer.contains(ModifierEnum.I_EXPIRATION)) {
        long layerTimeToLive = layer.getOrDie(ModifierEnum.I_EXPIRATION);
        if (timeToLive == -1) {
          timeToLive = layerTimeToLive;
        } else {
          if (layerTimeToLive != -1) {
            timeToLive = Math.min(timeToLive, layerTimeToLive);
          }
        }
      }
    }
    return timeToLive;
  }

  static long computeDefaultTimeToLive(Request request) {
    ModifierSet attributes = request.getGlobalAttributes();
    return attributes.getOrDie(ModifierEnum.I_DEFAULT_EXPIRATION);
  }

  static long computeNonImgTimeToLive(Request request) {
    ModifierSet attributes = request.getGlobalAttributes();
    return attributes.getOrDie(ModifierEnum.I_NON_IMG_EXPIRATION);
  }

  /**
   * The TTL is turned into an absolute expiration first. The request is then compiled with a new
   * SlengCompiler on every call, so ExpirationBuilder can adjust that expiration from the compiled
   * code. Both checked failures are rethrown as IZoomException with COULD_NOT_COMPUTE_EXPIRATION
   * and the original as cause.
   */
  static long computeExpiration(Request request, ImageServer server) throws IZoomException {
    long timeToLive = computeTimeToLive(request);
    long expiration = Response.ttl2Expiration(timeToLive);
    try {
      SlengCompiler compiler = new SlengCompiler(server, false, false, false);
      byte[] code = compiler.compileRequest(request);
      expiration = ExpirationBuilder.getExpiration(server, code, expiration);
      return expiration;
    } catch (ImageAccessException e) {
      throw new IZoomException(IZoomException.COULD_NOT_COMPUTE_EXPIRATION, "computeExpiration failed", e);
    } catch (ParameterException e) {
      throw new IZoomException(IZoomException.COULD_NOT_COMPUTE_EXPIRATION, "computeExpiration failed", e);
    }
  }

  static long computeDefaultExpiration(Request request) {
    return Response.ttl2Expiration(computeDefaultTimeToLive(request));
  }

  static long computeNonImgExpiration(Request request) {
    return Response.ttl2Expiration(computeNonImgTimeToLive(request));
  }

  /**
   * Returns the newest I_LAST_MODIFIED of the global set and every layer. Unlike
   * computeLastModified, every layer must carry the value, since getOrDie is used, and no
   * use-last-modified flag is consulted.
   */
  public static long computeCatalogTimeStamp(Request request) {
    ModifierSet attr = request.getGlobalAttributes();
    long lastModified = attr.getOrDie(ModifierEnum.I_LAST_MODIFIED);
    for (ModifierSet layer : request.getLayers()) {
      lastModified = Math.max(lastModified, layer.getOrDie(ModifierEnum.I_LAST_MODIFIED));
    }

    return lastModified;
  }

  /**
   * A -1 result means dates are not used. A layer that lacks I_USE_LAST_MODIFIED counts as false,
   * so one such layer turns the whole result into -1 and logs a warning.
   */
  static long computeLastModified(Request request) {
    ModifierSet attr = request.getGlobalAttributes();

    // check if useLastModified flag is set for request catalog
    // if flag is set continue with its initial lastModified value
    // otherwise return -1 indicating that dates will not be used
    if (!Boolean.TRUE.equals(attr.getOrDie(ModifierEnum.I_USE_LAST_MODIFIED))) {
      return -1;
    }

    long lastModified = attr.getOrDie(ModifierEnum.I_LAST_MODIFIED);
    for (ModifierSet layer : request.getLayers()) {
      // ensure that any catalogs referenced by current catalog
      // has its useLastModified flag set
      if (!Boolean.TRUE.equals(layer.get(ModifierEnum.I_USE_LAST_MODIFIED, Boolean.FALSE))) {
        LOGGER.log(Level.WARNING, "UseLastModified is inconsistent in cross catalog reference");
        return -1;
      }

      lastModified = Math.max(lastModified, layer.getOrDie(ModifierEnum.I_LAST_MODIFIED));
    }

    return lastModified;
  }

  /**
   * Per set, I_CACHE_EXPIRATION takes precedence over I_EXPIRATION, and the global set must have
   * one of them. Unlike computeTimeToLive, -1 gets no special case here. A global 3600 with a
   * layer whose only value is I_EXPIRATION -1 therefore yields -1.
   */
  static long computeCacheTimeToLive(Request request) {
    long timeToLive = getCacheExpiration(request.getGlobalAttributes());
    for (ModifierSet layer : request.getLayers()) {
      if (containsCacheExpiration(layer)) {
        long layerTimeToLive = getCacheExpiration(layer);
        timeToLive = Math.min(timeToLive, layerTimeToLive);
      }
    }
    return timeToLive;
  }

  /**
   * Builds a fresh version key from the compiled code and compares it byte by byte with the cached
   * entry's key. Any difference means modified, including a null cached key, because Arrays.equals
   * with exactly one null argument returns false.
   */
  public static boolean isModified(@NotNull ImageServer server, @NotNull FXGServer fxgServer, @NotNull CacheEntry entry, @NotNull byte[] code)
      throws ImageAccessException {
      byte[] versionKey = VersionKeyBuilder.buildVersionKey(server, fxgServer, code).getBytes();
      byte[] cachedVersionKey = entry.versionKey;
      return !Arrays.equals(versionKey, cachedVersionKey);
  }

  /**
   * FMT must be present, since getOrDie is used. The actual mapping is done by the overload that
   * takes a ResponseFormatEnum.
   */
  static MimeTypeEnum getMimeType(Request request) {
    ModifierSet attributes = request.getGlobalAttributes();
    FmtSpec format = attributes.getOrDie(ModifierEnum.FMT);
    return getMimeType(format.format);
  }

  /*
  * Optimization is used unless the scale mode is COMPATIBLE.
  */
  public static boolean doOptimize(Request request) throws ParameterException {
    // SCALE_MODE is read from the global attributes only; a catalog and URL that set none optimize.
    ScaleModeSpec scaleModeSpec = request.getGlobalAttributes().get(ModifierEnum.SCALE_MODE);
    return scaleModeSpec == null || scaleModeSpec.scaleMode != ScaleModeEnum.COMPATIBLE;
  }

    /**
     * Looks up the table by ordinal. A null format throws NullPointerException, and a format the
     * static block never assigned returns null.
     */
    public static MimeTypeEnum getMimeType(ResponseFormatEnum responseFormat) {
    return MIME_TYPES[responseFormat.ordinal()];
  }

 /**
  * Checks the same two keys, in the same order, as getCacheExpiration below.
  * computeCacheTimeToLive relies on this so it only reads layers that hold one of the keys.
  */
 private static boolean containsCacheExpiration(ModifierSet modifiers) {
  if (modifiers.contains(ModifierEnum.I_CACHE_EXPIRATION)) {
    return true;
  } else {
    return modifiers.contains(ModifierEnum.I_EXPIRATION);
  }
}
  private static long getCacheExpiration(ModifierSet modifiers) {
  if(modifiers.contains(ModifierEnum.I_CACHE_EXPIRATION)) {
    return modifiers.getOrDie(ModifierEnum.I_CACHE_EXPIRATION);
  } else {
    return modifiers.getOrDie(ModifierEnum.I_EXPIRATION);
  }
}

/**
 * The Option holds at most one throwable. An IppBadImageAnchorException, whether thrown directly
 * or as the immediate cause, gives an original path that the tracker maps to an image id. A
 * CatalogRecordException supplies its failing record id directly. Any other case leaves the empty
 * string, which callers read as no id found.
 */
public static String findFailingImageId(@NotNull Option<? extends Throwable> exception, RequestContext context) {
  String failingImageId = "";
  for (Throwable except : exception) {
    if ((except instanceof IppBadImageAnchorException) || (except.getCause() instanceof IppBadImageAnchorException)) {
        final String originalPath;
      if (except instanceof IppBadImageAnchorException) {
        originalPath = ((IppBadImageAnchorException) except).getOriginalPath();
        } else {
        originalPath = ((IppBadImageAnchorException) except.getCause()).getOriginalPath();
        }
      failingImageId = context.getObjectRecordTracker().findImageId(originalPath);
    } else if (except instanceof CatalogRecordException) {
      failingImageId = ((CatalogRecordException) except).failingRecordId;
    }
  }
  return failingImageId;
}

 public static boolean isInPSCatalog(@NotNull String imageId, @NotNull RequestContext context) {
  return context.getObjectRecordTracker().isInCatalog(imageId);
 }

  /**
   * A throwable that is not an IppAccessException is replaced by its immediate cause before the
   * lookup, so only one level is unwrapped. An empty id returns false without asking the catalog.
   */
  public static boolean missingImageHasCatalogEntry(@NotNull Option<? extends Throwable> ex, @NotNull RequestContext context) {
    for (Throwable e : ex) {
      if (!(e instanceof IppAccessException)) {
         ex = Option.some(e.getCause());
      }
    }
    String failingImageId = findFailingImageId(ex, context);
    if (failingImageId.isEmpty()) {
      return false;
    }
    return isInPSCatalog(failingImageId, context);
  }

  /**
   * Rejects a path that begins with a backslash, written literally or percent-encoded in either
   * case, or with two slashes. A single leading slash passes. Examples: "/a/b" gives false, "//a"
   * gives true, "%5ca" gives true.
   */
  public static boolean isInvalidPath(@NotNull String s) {
    if (s.startsWith("\\")) return true;
    if (s.startsWith("%5C")) return true; // encoded \
    if (s.startsWith("%5c")) return true; // encoded \
    if (s.startsWith("//")) return true;  // more than 1 / from root
    return false;
  }
}
