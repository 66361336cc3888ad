/*
 * For each request, getResponse builds a fresh fvctx request builder, caching policy and
 * missing-image checker from the context that the subclass returns. It creates an FvctxRequester
 * for FVCTX requests and a MediaSetRequester for all other types, then resolves that requester
 * through the cache agent, keyed by the request's root id. The same checker object is passed to
 * the requester, and its missing-image flag is read after the cache agent returns. Catalog record
 * validation and the nesting limit can be changed through setters, and each getResponse call reads
 * their current values.
 */
package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.CacheSpec;
import com.weldezo.is.provider.FmtSpec;
import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.RequestTypeSpec;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.TextResponseTypeEnum;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.ps.provider.fvctx.FvctxCachingPolicy;
import com.weldezo.is.ps.provider.fvctx.FvctxFilterMissingImageChecker;
import com.weldezo.is.ps.provider.fvctx.FvctxImageSetRequest;
import com.weldezo.is.ps.provider.fvctx.FvctxRequestBuilder;
import com.weldezo.is.ps.provider.fvctx.FvctxRequestBuilderImpl;
import com.weldezo.is.ps.provider.fvctx.FvctxRequester;
import com.weldezo.is.ps.provider.fvctx.MediaSetRequest;
import com.weldezo.is.ps.provider.fvctx.MediaSetRequester;
import com.weldezo.is.ps.provider.util.CacheAgent;
import com.weldezo.is.ps.provider.util.CachingPolicy;
import com.weldezo.is.ps.provider.util.Requester;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageEncodingEnum;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.sleng.ResponseFormatEnum;
import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;

/**
 * Builds media set, MBR set and fvctx responses through the cache agent. Subclasses supply the
 * request context.
 */
public abstract class MediaSetRequestHandler implements RequestHandler {
  /**
   * Integer.MAX_VALUE is passed to both requesters, so the frame count per frameset has no
   * practical cap.
   */
  private static final int MAX_FRAMES_PER_FRAMESET = Integer.MAX_VALUE;
  @NotNull
  private final RequestBuilder requestBuilder;
  @NotNull
  private final CacheAgent cacheAgent;
  /**
   * Not final, because setUseCatalogRecordValidation can change it; it is read each time a caching
   * policy is built.
   */
  private boolean useCatalogRecordValidation;
  private final boolean useCache;
  /**
   * Not final, because setNestingLimit can change it; it is passed to whichever requester is
   * created.
   */
  private int nestingLimit;
  private int brochureLimit;
  @NotNull
  private final ImageServer imageServer;
  @NotNull
  private final FXGServer fxgServer;
  @NotNull
  private final ResourceAccessor resourceAccessor;

  MediaSetRequestHandler(@NotNull ImageServer server,
                         @NotNull FXGServer fxgServer,
                         @NotNull RequestBuilder requestBuilder,
                         boolean useCatalogRecordValidation,
                         boolean useCache,
                         int nestingLimit,
                         int brochureLimit,
                         @NotNull CacheAgent cacheAgent,
                         @NotNull ResourceAccessor resourceAccessor) {
    this.requestBuilder = requestBuilder;
    this.cacheAgent = cacheAgent;
    this.useCatalogRecordValidation = useCatalogRecordValidation;
    this.useCache = useCache;
    this.nestingLimit = nestingLimit;
    this.brochureLimit = brochureLimit;
    this.imageServer = server;
    this.fxgServer = fxgServer;
    this.resourceAccessor = resourceAccessor;
  }

  @NotNull
  @Override
  public Response getResponse(@NotNull Request request, @NotNull ProcessingStatus status) throws ApplicationException {
    RequestContext context = getRequestContext();
    FvctxRequestBuilder fvctxRequestBuilder = new FvctxRequestBuilderImpl(requestBuilder, context, request);
    // The caching policy combines the handler-wide cache and validation flags with the specific
    // request.
    CachingPolicy cachingPolicy = FvctxCachingPolicy.createFvctxCachingPolicy(useCache, useCatalogRecordValidation, request);
    // Without a CACHE modifier, client caching defaults to CacheSpec.ON.
    CacheSpec cacheSpec = request.getGlobalAttributes().get(ModifierEnum.CACHE, CacheSpec.ON);
    FvctxFilterMissingImageChecker missingImageChecker = new FvctxFilterMissingImageChecker(context);
    Requester requester;
    // Only FVCTX requests use FvctxRequester; it receives no brochure limit or response type,
    // which are used only for media sets.
    if (request.getType() == RequestTypeEnum.FVCTX) {
      FvctxImageSetRequest imageSetReq = FvctxImageSetRequest.createImageSetRequest(request, fvctxRequestBuilder);
      requester = new FvctxRequester(fvctxRequestBuilder, context, imageSetReq, missingImageChecker, MAX_FRAMES_PER_FRAMESET, nestingLimit, imageServer, fxgServer);
    }
    else {
      requester = createMediaSetRequester(request, context, fvctxRequestBuilder, missingImageChecker);
    }
    Response response = cacheAgent.getResponse(request.getRootId(), requester, cachingPolicy);
    // The missing-image flag is read only after the cache agent returns, because the requester
    // reports to the shared checker while it runs.
    return response.setClientCacheUse(cacheSpec.getClient()).setRequestType(request.getType()).setExpiration(
        Util.computeNonImgExpiration(request)).setMissingImageHasCatalogEntry(missingImageChecker.isMissingImageHasCatalogEntry());
  }

  @NotNull
  private MediaSetRequester createMediaSetRequester(@NotNull Request request, @NotNull RequestContext context,
                                                    @NotNull FvctxRequestBuilder fvctxRequestBuilder,
                                                    @NotNull FvctxFilterMissingImageChecker missingImageChecker) throws ApplicationException {
    MediaSetRequest mediaSetReq = MediaSetRequest.createMediaSetRequest(request, fvctxRequestBuilder, resourceAccessor);
    TextResponseTypeEnum responseType = request.getResponseType();
    ModifierSet attr = request.getGlobalAttributes();
    RequestTypeSpec requestType = attr.getOrDie(ModifierEnum.REQ);
    // Used when the request has no FMT modifier: F4M with no encoding, which produces XML for MBR
    // sets.
    FmtSpec defaultFormat = FmtSpec.fmtSpecBuilder().encoding(ImageEncodingEnum.NONE).format(ResponseFormatEnum.F4M).getProduct();
    FmtSpec format = attr.get(ModifierEnum.FMT, defaultFormat);
    // For an MBR set, fmt=m3u8 gives a TEXT response; any other format, including the F4M default,
    // gives XML.
    if (requestType.type == RequestTypeEnum.MBR_SET) {
      if (format.format == ResponseFormatEnum.M3U8) {
        responseType = TextResponseTypeEnum.TEXT;
      }
      else {
        responseType = TextResponseTypeEnum.XML;
      }
    }
    else {
      // For a media set, JSON is kept when requested and any other response type is forced to XML;
      // no request type other than MBR_SET or MEDIA_SET is expected here.
      assert requestType.type == RequestTypeEnum.MEDIA_SET;
      if (request.getResponseType() != TextResponseTypeEnum.JSON) {
        responseType = TextResponseTypeEnum.XML;
      }
    }
    return new MediaSetRequester(fvctxRequestBuilder, context, mediaSetReq, missingImageChecker, MAX_FRAMES_PER_FRAMESET, nestingLimit, brochureLimit, imageServer, fxgServer, responseType);
  }

  public void setUseCatalogRecordValidation(boolean useCatalogRecordValidation) {
    this.useCatalogRecordValidation = useCatalogRecordValidation;
  }

  public boolean getUseCatalogRecordValidation() {
    return useCatalogRecordValidation;
  }

  public void setNestingLimit(int nestingLimit) {
    this.nestingLimit = nestingLimit;
  }

  public int getNestingLimit() {
    return nestingLimit;
  }

  /**
   * Called once per getResponse, and the single context returned is shared by the request builder,
   * the missing-image checker and the requester.
   */
  protected abstract RequestContext getRequestContext();
}
