/*
 * Turns a parsed image request into a response by compiling it to sleng code and resolving that
 * code through the cache agent. getResponse takes one of three paths. A SLENG debug request
 * returns the compiled code as plain text. A request that already carries a catalog record
 * exception goes straight to the default-image path. Any other request goes through getImageData,
 * which falls back to the default-image path only when an IppBadImageAnchorException is thrown.
 * The default-image path calls getImageData again on the request stored under
 * I_DEFAULT_IMAGE_REQUEST and marks the result as a missing, default image.
 */
package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.CacheSpec;
import com.weldezo.is.provider.DebugInfoEnum;
import com.weldezo.is.provider.DefaultImageModeSpecConverter;
import com.weldezo.is.provider.FmtSpec;
import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.RequestTypeSpec;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.ps.provider.util.CacheAgent;
import com.weldezo.is.ps.provider.util.CachingPolicy;
import com.weldezo.is.ps.provider.util.Requester;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.DefaultImageModeEnum;
import com.weldezo.is.sleng.DefaultImageModeSpec;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.sleng.ResponseFormatEnum;
import com.weldezo.is.sleng.SlengPrinter;
import com.weldezo.is.sleng.ipp.IppBadImageAnchorException;
import com.weldezo.is.util.IOUtil;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.error.ApplicationException;
import com.weldezo.is.util.error.Scaffold;
import com.weldezo.is.util.text.ParameterException;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

class ImageRequestHandler implements RequestHandler {
  /**
   * Lookup table indexed by ResponseFormatEnum ordinal that says whether this handler serves that
   * format. Every constant needs an entry, because getImageData unboxes the entry for the
   * requested format.
   */
  private static final Boolean[] SUPPORTED_FORMAT = new Boolean[ResponseFormatEnum.class.getEnumConstants().length];
  private final CacheAgent cacheAgent;
  private final ImageServer imageServer;
  private final FXGServer fxgServer;

  /**
   * 365 days in milliseconds (31,536,000,000), used only for tile requests that name an ID.
   */
  private static final long ONE_YEAR = TimeUnit.DAYS.toMillis(365L);

  static {
    SUPPORTED_FORMAT[ResponseFormatEnum.GIF.ordinal()] = true;
    SUPPORTED_FORMAT[ResponseFormatEnum.JPEG.ordinal()] = true;
    SUPPORTED_FORMAT[ResponseFormatEnum.PJPEG.ordinal()] = true;
    SUPPORTED_FORMAT[ResponseFormatEnum.PNG.ordinal()] = true;
    SUPPORTED_FORMAT[ResponseFormatEnum.PNG8.ordinal()] = true;
    SUPPORTED_FORMAT[ResponseFormatEnum.SWF.ordinal()] = true;
    SUPPORTED_FORMAT[ResponseFormatEnum.SWF3.ordinal()] = true;
    SUPPORTED_FORMAT[ResponseFormatEnum.TIF.ordinal()] = true;
    SUPPORTED_FORMAT[ResponseFormatEnum.EPS.ordinal()] = true;
    SUPPORTED_FORMAT[ResponseFormatEnum.PTIF.ordinal()] = true;
    SUPPORTED_FORMAT[ResponseFormatEnum.PCX.ordinal()] = true;
    SUPPORTED_FORMAT[ResponseFormatEnum.DEFLATE.ordinal()] = true;
    SUPPORTED_FORMAT[ResponseFormatEnum.PDF.ordinal()] = true;
    SUPPORTED_FORMAT[ResponseFormatEnum.PROPS.ordinal()] = false;
    SUPPORTED_FORMAT[ResponseFormatEnum.XML.ordinal()] = false;
    SUPPORTED_FORMAT[ResponseFormatEnum.HTML.ordinal()] = false;
    SUPPORTED_FORMAT[ResponseFormatEnum.JAVA_SCRIPT.ordinal()] = false;
    SUPPORTED_FORMAT[ResponseFormatEnum.SIMPLE.ordinal()] = true;
    SUPPORTED_FORMAT[ResponseFormatEnum.F4M.ordinal()] = false;
    SUPPORTED_FORMAT[ResponseFormatEnum.M3U8.ordinal()] = false;
    SUPPORTED_FORMAT[ResponseFormatEnum.PSD.ordinal()] = false;
    SUPPORTED_FORMAT[ResponseFormatEnum.WEBP.ordinal()] = true;
    // Runs only after every entry above is filled, checking the table against the enum it maps.
    Scaffold.validateMapping(ResponseFormatEnum.class, SUPPORTED_FORMAT);
  }

  ImageRequestHandler(@NotNull ImageServer server, @NotNull FXGServer fxgServer, @NotNull CacheAgent cacheAgent) {
    this.cacheAgent = cacheAgent;
    this.imageServer = server;
    this.fxgServer = fxgServer;
  }

  @NotNull
  @Override
  public Response getResponse(@NotNull Request parsedRequest, @NotNull ProcessingStatus status) throws ParameterException,
                                                                                                       IZoomException, ImageAccessException {
    ModifierSet attr = parsedRequest.getGlobalAttributes();
    DebugInfoEnum debugInfo = parsedRequest.getDebugInfo();
    // The debug path compiles but never runs the code or touches the cache, so no expiration or
    // client cache setting is applied to this response.
    if (debugInfo == DebugInfoEnum.SLENG) {
      boolean postProcess = shouldPostProcess(attr);
      SlengCompiler compiler = new SlengCompiler(imageServer, postProcess, true, false);
      byte[] code;
      // Util.doOptimize decides whether the optimizing compile, which also needs the FXG server,
      // is used in place of the plain one.
      if (Util.doOptimize(parsedRequest)) {
        code = compiler.compileOptimizedRequest(fxgServer, parsedRequest);
      }
      else {
        code = compiler.compileRequest(parsedRequest);
      }
      return new Response().setData(ResponseData.createResponseMessage(SlengPrinter.decompileCode(code), MimeTypeEnum.TEXT_PLAIN)).setRequestType(parsedRequest.getType());
    }
    else if (attr.contains(ModifierEnum.I_CATALOG_RECORD_EXCEPTION)) {
      // The stored catalog exception is passed on as the exception recorded on a default-image
      // response, or rethrown if no default request exists.
      return handleDefaultResponse(attr, debugInfo, attr.getOrDie(ModifierEnum.I_CATALOG_RECORD_EXCEPTION), parsedRequest);
    }
    else {
      Response response;
      try {
        response = getImageData(parsedRequest, debugInfo);
      }
      catch (IppBadImageAnchorException e) {
        response = handleDefaultResponse(attr, debugInfo, e, parsedRequest);
      }
      return response;
    }
  }

  private Response getImageData(Request request,
                                DebugInfoEnum debugInfo)
      throws ParameterException, IZoomException, ImageAccessException {
    ModifierSet attr = request.getGlobalAttributes();
    FmtSpec fmt = attr.getOrDie(ModifierEnum.FMT);
    ResponseFormatEnum format = fmt.format;
    // Unsupported formats are rejected before any compile work. For example, fmt=xml maps to false
    // and throws INVALID_REQUEST with "Invalid response format: XML".
    if (!SUPPORTED_FORMAT[format.ordinal()]) {
      throw new IZoomException(IZoomException.INVALID_REQUEST, "Invalid response format: " + format, null);
    }
    // Comments are compiled into the code only for SLENG or RUN_DEBUGGER debug modes.
    boolean doComments = (debugInfo == DebugInfoEnum.SLENG) || (debugInfo == DebugInfoEnum.RUN_DEBUGGER);
    boolean postProcess = shouldPostProcess(attr);
    SlengCompiler compiler = new SlengCompiler(imageServer, postProcess, doComments, false);
    byte[] code = compiler.compileRequest(request);
    CachingPolicy policy = Util.getCachingPolicy(request);
    Requester requester = Util.getRequester(code, request, compiler, imageServer, fxgServer);

    // The cache agent either returns a cached response for this root id or runs the requester,
    // under the rules of the request's caching policy.
    Response response = cacheAgent.getResponse(request.getRootId(), requester, policy);
    // Expiration is applied to the image response before the LOAD_CACHE check, so the summary
    // response built below does not carry it.
    setExpiration(request, response);
    ModifierSet attributes = request.getGlobalAttributes();
    // Without a CACHE modifier the client cache setting falls back to CacheSpec.ON.
    CacheSpec cacheUse = attributes.get(ModifierEnum.CACHE, CacheSpec.ON);
    response.setClientCacheUse(cacheUse.getClient());
    response.setRequestType(request.getType());
    RequestTypeEnum reqType = attr.getOrDie(ModifierEnum.REQ).type;
    // For LOAD_CACHE the image is still fetched through the cache agent, but the client gets only
    // a three-line text report with the current date and the image byte size, with client caching
    // on.
    if (RequestTypeEnum.LOAD_CACHE.equals(reqType)) {
      byte[] data = IOUtil.toByteArray(
          "#S7Z OK",
          '#' + new Date().toString(),
          "image.length=" + response.getData().getSize()
      );
      return new Response().setData(ResponseData.createResponseData(data, MimeTypeEnum.TEXT_PLAIN)).setClientCacheUse(CacheEnum.ON).setRequestType(request.getType());
    }
    return response;
  }

  private void setExpiration(Request request, Response response) throws IZoomException {
    ModifierSet atts = request.getGlobalAttributes();
    // An ID-addressed tile gets a fixed one-year expiry from now; every other request uses the
    // expiry that Util computes from the request and the image server.
    if (atts.contains(ModifierEnum.ID) && request.getType() == RequestTypeEnum.TILE) {
      response.setExpiration(System.currentTimeMillis() + ONE_YEAR);
    }
    else {
      response.setExpiration(Util.computeExpiration(request, imageServer));
    }
  }

  private Response handleDefaultResponse(ModifierSet attr,
                                         DebugInfoEnum debugInfo,
                                         ApplicationException e,
                                         Request originalRequest) throws ParameterException, IZoomException, ImageAccessException {
    // Without a default image request there is nothing to fall back to, so the original exception
    // is rethrown.
    if (attr.contains(ModifierEnum.I_DEFAULT_IMAGE_REQUEST)) {
      Request request = attr.getOrDie(ModifierEnum.I_DEFAULT_IMAGE_REQUEST);
      // A TMB request keeps its thumbnail type on the default image request, through a fresh REQ
      // spec that sets only the type.
      if (attr.getOrDie(ModifierEnum.REQ).type == RequestTypeEnum.TMB) {
        RequestTypeSpec.Builder builder = new RequestTypeSpec.Builder();
        builder.type(RequestTypeEnum.TMB);
        request.setModifier(ModifierEnum.REQ, builder.getProduct());
      }
      // The caller's CACHE spec is copied so the default image follows the same cache settings as
      // the original request.
      if (attr.contains(ModifierEnum.CACHE)) {
        CacheSpec cacheSpec = attr.getOrDie(ModifierEnum.CACHE);
        request.setModifier(ModifierEnum.CACHE, cacheSpec);
      }
      // The default request runs through getImageData directly, so a bad anchor in it propagates
      // instead of falling back again.
      Response response = getImageData(request, debugInfo);
      response.setMissingImage(true);
      response.setDefaultImage(true);
      // This replaces the expiration set inside getImageData with one derived from the default
      // image request.
      response.setExpiration(Util.computeDefaultExpiration(attr.getOrDie(ModifierEnum.I_DEFAULT_IMAGE_REQUEST)));
      response.setException(e);
      // The mode comes from the original request's catalog, with
      // DefaultImageModeSpecConverter.DEFAULT_SPEC when the catalog has no value.
      DefaultImageModeSpec defaultImageMode = originalRequest.getCatalogValue(
          ModifierEnum.DEFAULT_IMAGE_MODE, DefaultImageModeSpecConverter.DEFAULT_SPEC);
      // In LAYER mode the default image's catalog record, taken from the default request's
      // attributes, is attached to the response.
      if (defaultImageMode.defaultImageMode == DefaultImageModeEnum.LAYER) {
        response.setDefaultImageRecord(request.getGlobalAttributes().getOrDie(ModifierEnum.I_DEFAULT_IMAGE_RECORD));
      }
      return response;
    }
    assert e instanceof ImageAccessException;
    throw (ImageAccessException) e;
  }

  /**
   * Post-processing is enabled for every request type except TILE.
   */
  private static boolean shouldPostProcess(@NotNull ModifierSet attr) {
    RequestTypeSpec requestType = attr.getOrDie(ModifierEnum.REQ);
    return requestType.type != RequestTypeEnum.TILE;
  }
}
