/*
 * Turns image-rendering requests into responses by building an IRRequest from the net path, query
 * and rule-set results, then sending it to a handler picked from three maps. The maps are filled
 * once in the constructor. Debug-info handlers win first, then session handlers when a session is
 * defined, then plain handlers by request type. getResponse wraps each call in statistics
 * enter/leave and status notifications, and execRequest retries once after an IPP connection
 * failure. Sessions, error images and embedded (nested) requests are served by separate entry
 * points that share the same request builder, image server and FXG server.
 */
package com.weldezo.is.ps.j2ee.ir;

import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.ir.provider.IRRequest;
import com.weldezo.is.ir.provider.defs.ResponseTimes;
import com.weldezo.is.ir.provider.defs.SessionRequestBean;
import com.weldezo.is.ir.provider.defs.View;
import com.weldezo.is.ir.provider.exceptions.NoVignetteSpecifiedException;
import com.weldezo.is.ir.provider.impl.IRRequestBuilder;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.ir.provider.session.SessionManager;
import com.weldezo.is.provider.DebugInfoEnum;
import com.weldezo.is.provider.EmbeddedProvider;
import com.weldezo.is.provider.EmbeddedRequest;
import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.Query;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.MissingRecordTracker;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.provider.ruleset.RuleAttributeEnum;
import com.weldezo.is.provider.ruleset.RuleListProcessor;
import com.weldezo.is.provider.ruleset.RuleSetDebugInfo;
import com.weldezo.is.provider.ruleset.RuleSetResults;
import com.weldezo.is.provider.ruleset.RuleSetResultsBuilder;
import com.weldezo.is.ps.provider.CatalogRecordException;
import com.weldezo.is.ps.provider.RequestBuilderUtil;
import com.weldezo.is.ps.provider.ResponseStatistics;
import com.weldezo.is.ps.provider.Util;
import com.weldezo.is.ps.provider.util.CacheAgent;
import com.weldezo.is.sleng.CacheStorageEnum;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageAccess;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.sleng.SlengCodeGenerator;
import com.weldezo.is.sleng.ipp.IppConnectionException;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.Statistics;
import com.weldezo.is.util.cache.CacheAccess;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.diskcache.Cache;
import com.weldezo.is.util.error.ApplicationException;
import com.weldezo.is.util.text.parsers.StringParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.weldezo.is.catalog.util.ObjectTypeEnum.DUMMY;
import static com.weldezo.is.catalog.util.ObjectTypeEnum.IR_VNT;
import static com.weldezo.is.ir.provider.impl.IRRequestBuilderUtil.createView;
import static com.weldezo.is.provider.RequestContextEnum.IR;
import static com.weldezo.is.sleng.CacheEnum.OFF;
import static com.weldezo.is.sleng.CacheEnum.ON;
import static com.weldezo.is.util.MimeTypeEnum.TEXT_PLAIN;
import static com.weldezo.is.util.callbacks.Option.none;
import static com.weldezo.is.util.callbacks.Option.some;
import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;

/**
 * Implements {@link ImageRendering}.
 */
public class ImageRenderingImpl implements ImageRendering {
  private static final Logger LOGGER = Logger.getLogger(ImageRenderingImpl.class.getName());

  private final ResponseStatistics statistics;
  private final ImageServer imageServer;
  private final FXGServer fxgServer;
  private final SessionManager sessionManager;
  private final IRRequestBuilder requestBuilder;
  private final ImageHandler imageHandler;
  /**
   * Handlers for requests without a session, keyed by request type. initHandlers puts an entry for
   * every RequestTypeEnum value, so a lookup by type here never yields null.
   */
  private final Map<RequestTypeEnum, RequestHandler> handlers;
  /**
   * Same layout as handlers, except that the image-type entries point to one SessionImageHandler
   * instead of the shared ImageHandler.
   */
  private final Map<RequestTypeEnum, RequestHandler> sessionHandlers;
  /**
   * Debug handlers keyed by debug info. getHandler checks this map before either type map, so a
   * matching debug value overrides the request type.
   */
  private final Map<DebugInfoEnum, RequestHandler> debugHandlers;
  /**
   * Replaced in the constructor by the given list, which is passed to every request build and
   * rule-set run to decide which remote addresses may override the IP address.
   */
  private Collection<IPAddressFilter> allowIPOverrideAddressList = Collections.emptyList();
  
  /**
   * Each initHandlers call creates its own handler instances, so the two type maps do not share
   * ContentsHandler, MapHandler and the like. The cache argument reaches only PropsHandler, and
   * cacheExpiration and cacheAgent reach only the ImageHandler.
   */
  public ImageRenderingImpl(
    @NotNull ImageServer imageServer,
    @NotNull FXGServer fxgServer,
    @NotNull Cache cache,
    long cacheExpiration,
    @NotNull IRRequestBuilder requestBuilder,
    @NotNull SessionManager sessionManager,
    @NotNull ResponseStatistics statistics,
    @NotNull CacheAgent cacheAgent,
    @NotNull Collection<IPAddressFilter> ipAddressOverrideList
  ) {
    this.statistics = statistics;
    this.imageServer = imageServer;
    this.fxgServer = fxgServer;
    this.requestBuilder = requestBuilder;
    this.sessionManager = sessionManager;
    handlers = new EnumMap<>(RequestTypeEnum.class);
    sessionHandlers = new EnumMap<>(RequestTypeEnum.class);
    debugHandlers = new EnumMap<>(DebugInfoEnum.class);
    // SERVER_STATISTICS is registered here because its handler needs statistics and the session
    // manager; initDebugHandlers adds the other debug keys and never touches this one.
    debugHandlers.put(DebugInfoEnum.SERVER_STATISTICS, new ServerStatsHandler(statistics, sessionManager));
    allowIPOverrideAddressList = ipAddressOverrideList;
    imageHandler = new ImageHandler(imageServer, fxgServer, cacheExpiration, cacheAgent);
    // Used in place of imageHandler for the session map, so session requests for images never go
    // through the caching ImageHandler.
    RequestHandler sessionHandler = new SessionImageHandler();
    initHandlers(handlers, imageServer, fxgServer, cache, statistics, sessionManager, imageHandler);
    initHandlers(sessionHandlers, imageServer, fxgServer, cache, statistics, sessionManager, sessionHandler);
    initDebugHandlers(debugHandlers, imageServer, fxgServer);
  }

  @Override
  public void addEmbeddedProvider(@NotNull String prefix, @NotNull EmbeddedProvider provider) {
    // Providers are keyed by prefix in the request builder, which resolves embedded references
    // when later requests are built.
    requestBuilder.addEmbeddedProvider(prefix, provider);
  }

  @NotNull
  @Override
  public Option<CacheAccess> getSessionAccess(@NotNull Query query)
      throws ApplicationException {
    // The id is the last value of the "id" modifier in the query, falling back to the empty string
    // when absent.
    String sessionId = query.getLastModifier("id", StringParser.stringParser(), "");

    // An empty id means no session, so nothing is looked up or created.
    if (sessionId.isEmpty()) {
      return none();
    }
    CacheAccess sessionAccess = sessionManager.lookup(sessionId);
    Session session = (Session)sessionAccess.getPayload();
    // The first request for an id creates a session bound to both servers and stores it as the
    // payload, so later lookups with the same id reuse it.
    if (session == null) {
      session = new Session(imageServer, fxgServer);
      sessionAccess.setPayload(session);
    }
    // Touched on every successful lookup, whether the session is new or existing.
    session.touch();
    return some(sessionAccess);
  }
  
  /**
   * Given a path, find its absolute path. If there is a session then the path is expected
   * to belong to the previous request.
   * 
   * rule 1. if there is session and previous request and path not provided or path matches previous request 
   * then use previous request 
   * rule 2. otherwise, return original path
   */
  @Override
  @NotNull
  public String resolveNetPath(@NotNull Option<Session> session,@NotNull  String netPath) {
    Option<SessionRequestBean> prevRequest = Option.none();
    if (session.isDefined()) {
      prevRequest = session.get().getPreviousRequest();
    }
    // Example: if the previous request had main catalog id "cat/img" and net path "a/b.tif", a
    // netPath of "" or "cat/img" returns "a/b.tif", while "other" or having no session returns
    // netPath unchanged.
    if (prevRequest.isDefined() && (netPath.isEmpty() || netPath.equals(prevRequest.get().getMainCatalogId()))) {
      netPath = prevRequest.get().getNetPath();
    }
    return netPath;
  }

  @NotNull
  @Override
  public Response getResponse(
    @NotNull ProcessingStatus status,
    @NotNull Option<Session> session,
    @NotNull RequestContext context,
    @NotNull String netPath,
    @NotNull String query,
    @NotNull RuleSetResults ruleSetResults,
    @NotNull HttpServletRequest req) throws ApplicationException {
    // enter is paired with leave in the outer finally, so leave runs even when building or
    // executing fails; response is then still null.
    statistics.enter();
    status.setOverlap(statistics.getRequestOverlap());
    Response response = null;
    try {
      Option<SessionRequestBean> prevRequest = Option.none();

      if (session.isDefined()) {
        prevRequest = session.get().getPreviousRequest();
      }

      IRRequest request;
      // notifyParsed runs in a finally, so the status records the parse step even when building
      // throws.
      try {
        request = requestBuilder.build(
          prevRequest,
          context,
          netPath,
          query,
          ruleSetResults,
          req.getRemoteAddr(),
          allowIPOverrideAddressList);
      } finally {
        status.notifyParsed();
      }
      // Asset rule debug info left on the servlet request is merged into the debug info carried by
      // ruleSetResults, so the matched rules and original URL appear in debug output.
      RuleSetDebugInfo assetRuleDebugInfo = (RuleSetDebugInfo)req.getAttribute("DebugAssetRule");
      if (assetRuleDebugInfo != null) {
        ruleSetResults.ruleSetDebugInfo.get().addMatchedRules(assetRuleDebugInfo.matchedRules);
        ruleSetResults.ruleSetDebugInfo.get().originalUrl = assetRuleDebugInfo.originalUrl;
      }
      // Rule results are attached before execution so handlers can read them from the request.
      request.setRuleSetResults(ruleSetResults);
      MissingRecordTracker missingRecordTracker = context.getMissingRecordTracker();
      // The tracker decides from the request type and debug info whether a missing catalog record
      // is fatal. When it is, the request is never executed and notifyFetched is not reached.
      if (missingRecordTracker.shouldGenerateError(request.getRequestType(), request.getDebugInfo())) {
        throw new CatalogRecordException(CatalogRecordException.INVALID_CATALOG_RECORD, missingRecordTracker.generateMissingRecordError(), missingRecordTracker.getMissingRecord(), null);
      }
      try {
        response = execRequest(session, request);
      } finally {
        // Runs even if the handler throws, so the fetch step is always reported once execution
        // starts.
        status.notifyFetched();
      }
      // Path-based and virtual-path access flags come from the tracker filled during the build,
      // not from the handler.
      response.setPathBasedAccess(missingRecordTracker.getPathBasedAccess());
      response.setVirtualPathAccess(missingRecordTracker.getVirtualPathAccess());
      return response;
    } finally {
      statistics.leave(response, status);
    }
  }

  @Nullable
  @Override
  public Response getErrorResponse(@NotNull RequestContext context, @NotNull String errorImagePath)
    throws CatalogException, ImageAccessException {

    // The error image path is looked up in the root catalog with the DUMMY type, whatever
    // sub-catalog the request used.
    Catalog catalog = context.getIrCatalog().getRoot();
    ObjectRecord record = catalog.getRecord(errorImagePath, DUMMY);
    String path = record.getImagePath();
    // A record without an image path yields null, and the caller gets no error image.
    if (path == null) {
      return null;
    }
    
    path = requestBuilder.resolvePath(path);
    View view = createView(record.getCatalog());
    // The MIME type follows the response format of the view built from the record's catalog.
    MimeTypeEnum mimeType = Util.getMimeType(view.getResponseFormat());
    SlengCodeGenerator generator = new SlengCodeGenerator(false, false);
    // Sleng order matters: view setup first, then the image open, then post-processing.
    view.generateSleng(generator, false);

    generator.irOpenImage(path);
    view.generatePostSleng(generator, false);
    byte[] sleng = generator.getCode();
    // Passing ON lets the server cache the rendered error image.
    ImageAccess imageAccess = imageServer.getImageAccess(fxgServer, ON, sleng);
    try {
      byte[] pixels = imageAccess.getRaw();
      // The client may cache it, but expiration 0 and the error-image flag mark it as a
      // substitute.
      return new Response()
        .setData(ResponseData.createResponseData(pixels, mimeType))
        .setClientCacheUse(ON)
        .setExpiration(0L).setErrorImage(true);
    } finally {
      // Disposed in finally so the image access is released even if getRaw throws.
      imageAccess.dispose();
    }
  }

  @NotNull
  @Override
  public EmbeddedRequest parseEmbeddedRequest(
    @NotNull RequestContext context,
    @NotNull String servletPath,
    @NotNull String netPath,
    @NotNull String query,
    @NotNull String remoteAddress,
    boolean doComments) throws ApplicationException {
    // The hex thread hash code lets interleaved log lines from concurrent embeds be told apart.
    LOGGER.log(FINE, "Embed: ''{0}{1}?{2}'' {3}", new Object[]{servletPath, netPath, query, Integer.toHexString(Thread.currentThread().hashCode())});
    Catalog catalog = context.getIrCatalog();
    String imageId = RequestBuilderUtil.parseImageId(catalog, netPath);
    RuleSetResults ruleSetResults = RuleListProcessor.processRuleSet(catalog.getRules(), imageId, query, remoteAddress, IR, context.getIPAddressOverride(), allowIPOverrideAddressList);
    // Unless the rules set DEFAULTPIXAPPLYNESTED to true, DEFAULTPIX is forced to zero size for
    // nested requests; for example, a rule-set default of 400x400 becomes 0x0 here.
    if (!ruleSetResults.getAttribute(RuleAttributeEnum.DEFAULTPIXAPPLYNESTED, false)) {
      RuleSetResultsBuilder builder = ruleSetResults.getBuilder();
      builder.attributes.put(RuleAttributeEnum.DEFAULTPIX, Size.zeroSize());
      ruleSetResults = builder.getProduct();
    }
    // The net path is rebuilt from the image id after the rules ran, so a rule that rewrites the
    // id redirects the embedded request.
    String ruleNetPath = RequestBuilderUtil.buildNetPath(catalog, ruleSetResults.imageId);
    String ruleQuery = ruleSetResults.query;
    context.initMainRecord(true, ruleNetPath, ruleQuery, ruleSetResults.attributes, IR_VNT); //TODO: why not IX_RULE here?
    // Embedded requests never use a previous request, so no session state carries over into nested
    // rendering.
    Option<SessionRequestBean> prevRequest = none();

    IRRequest req = requestBuilder.build(prevRequest, context, ruleNetPath, ruleQuery, ruleSetResults, remoteAddress, allowIPOverrideAddressList);
    // An embedded request must resolve to a vignette; a null vignette path raises
    // NoVignetteSpecifiedException for the original net path.
    if (req.getVignette().getPath() == null) {
      throw new NoVignetteSpecifiedException(netPath);
    }
    ResponseTimes rt = req.getResponseTimes();
    byte[] code = req.generateNestedSleng();
    // Client caching ON maps to persistent cache storage, and anything else, including unset
    // (default OFF), maps to memory.
    CacheStorageEnum cacheStorage = (req.getClientCaching(OFF) == ON) ? CacheStorageEnum.PERSISTENT : CacheStorageEnum.MEMORY;
    boolean cachePyramidLevels = true;
    // Time-to-live and last-modified settings are copied from the request's response times into
    // the embedded request.
    return new EmbeddedRequest(code, cacheStorage, cachePyramidLevels, rt.getTimeToLive(), rt.getUseLastModified(), rt.getLastModified());
  }

  @Override
  public void setCacheExpiration(long ttl) {
    // Only the shared non-session ImageHandler holds the expiration, so session image handling is
    // not affected by this setter.
    imageHandler.setCacheExpiration(ttl);
  }

  @Override
  public long getCacheExpiration() {
    return imageHandler.getCacheExpiration();
  }

  @Override
  public void destroy() {
    // do nothing
  }
  
  @NotNull
  private Response execRequest(@NotNull Option<Session> session, @NotNull IRRequest request) throws ApplicationException {
    // The handler is chosen before the try block, so the retry below reuses the same handler.
    RequestHandler handler = getHandler(session, request);
    try {
      Response response = handler.getResponse(session, request);
      // A RESPONSE_PROPS debug request replaces the rendered response with a plain-text summary of
      // its properties.
      if (request.getDebugInfo() != DebugInfoEnum.RESPONSE_PROPS) {
        return response;
      } else {
        return getResponseProps(response);
      }
    } catch (@SuppressWarnings({"OverlyBroadCatchBlock"}) IppConnectionException e) {
      LOGGER.warning(Thread.currentThread().toString() + ": " + e.toString());
      LOGGER.log(FINER, "More info: ", e);
      LOGGER.fine(Thread.currentThread().toString() + ": refetching...");
      try {
        return handler.getResponse(session, request);
      } catch (IppConnectionException ignored) {
        // A second failure is reported as a new IppConnectionException whose cause is the first
        // failure; the second exception is dropped.
        throw new IppConnectionException(4, e);
      }
    }
  }

  /**
   * Builds a text response that carries only the request type and a properties listing. Example:
   * data of 1024 bytes gives the line "size=1024". Null values are written as "null" by
   * String.valueOf.
   */
  public static Response getResponseProps(Response response) {
    Response result = new Response()
        .setRequestType(response.getRequestType());

    Properties props = new Properties();
    props.setProperty("size", String.valueOf(response.getData().getSize()));
    props.setProperty("type", String.valueOf(response.getRequestType()));
    props.setProperty("digest", String.valueOf(response.getData().getDigest()));
    props.setProperty("cache-use", String.valueOf(response.getServerCacheUse()));
    props.setProperty("cache-key", String.valueOf(response.getCacheKey()));
    props.setProperty("expiration", String.valueOf(response.getExpiration()));
    props.setProperty("lastModified", String.valueOf(response.getLastModified()));
    props.setProperty("content-type", String.valueOf(response.getData().getContentType()));
    props.setProperty("client-cache-enabled", String.valueOf(response.isClientCacheEnabled()));
    props.setProperty("status", String.valueOf(response.getStatus()));
    props.setProperty("substitute", String.valueOf(response.isMissingImage()));
    props.setProperty("errorImage", String.valueOf(response.isErrorImage()));

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try {
      // Properties.store writes the comment and a date line before the entries. Writing to a
      // ByteArrayOutputStream does not throw IOException, hence the AssertionError.
      props.store(buffer, "Response Properties");
      buffer.close();
      result.setData(ResponseData.createResponseData(buffer.toByteArray(), TEXT_PLAIN));
      return result;
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  @NotNull
  private RequestHandler getHandler(@NotNull Option<Session> session, @NotNull IRRequest request) {
    DebugInfoEnum debugInfo = request.getDebugInfo();
    RequestTypeEnum requestType = request.getRequestType();

    RequestHandler handler;
    // Debug handlers take precedence. For example, a RECORD debug request with a session still
    // goes to DebugInfoHandler.
    if (debugHandlers.containsKey(debugInfo)) { //handle ?debug=bla requests
      handler = debugHandlers.get(debugInfo);
    } else if (session.isDefined()) { //handle requests that have valid session ID
      handler = sessionHandlers.get(requestType);
    } else { //handle normal requests with no session ID
      handler = handlers.get(requestType);
    }

    // The type maps hold every request type, and the debug map is read only after containsKey, so
    // this holds as long as no null handler was stored.
    assert handler != null;
    return handler;
  }

  private static void initHandlers(
    Map<RequestTypeEnum, RequestHandler> handlers,
    ImageServer server,
    FXGServer fxgServer,
    Cache cache,
    Statistics stats,
    SessionManager sessionManager,
    RequestHandler imageHandler) {
    // One shared InvalidRequestHandler first answers every request type, so types not listed below
    // get an invalid-request response instead of a null handler.
    RequestHandler invalidRequestHandler = new InvalidRequestHandler();
    for (RequestTypeEnum req : RequestTypeEnum.values()) {
     
        handlers.put(req, invalidRequestHandler);

    }
    handlers.put(RequestTypeEnum.CONTENTS, new ContentsHandler(server, fxgServer));
    // The given imageHandler serves DEBUG, DECAL, IMG, OBJECT, RELOAD and RESET, which is why the
    // session map differs from the plain map only in these entries.
    handlers.put(RequestTypeEnum.DEBUG, imageHandler);
    handlers.put(RequestTypeEnum.DECAL, imageHandler);
    handlers.put(RequestTypeEnum.IMAGE_PROPS, new ImagePropsHandler(server));
    handlers.put(RequestTypeEnum.IMG, imageHandler);
    handlers.put(RequestTypeEnum.HOTSPOTS, new MapHandler(server, fxgServer));
    handlers.put(RequestTypeEnum.OBJECT, imageHandler);
    handlers.put(RequestTypeEnum.RESPONSE_PROPS, new PropsHandler(server, fxgServer, cache));
    handlers.put(RequestTypeEnum.RELEASE_FILE, new ReleaseVignetteHandler());
    handlers.put(RequestTypeEnum.RELOAD, imageHandler);
    handlers.put(RequestTypeEnum.RESET, imageHandler);
    handlers.put(RequestTypeEnum.RESOLVE_REQUEST, new ResolveHandler());
    handlers.put(RequestTypeEnum.SERVER_PROPS, new ServerPropsHandler(server, stats));
    handlers.put(RequestTypeEnum.USERDATA, new UserDataHandler());
    handlers.put(RequestTypeEnum.VALIDATE, new ValidateHandler());
  }

  private static void initDebugHandlers(
    @NotNull Map<DebugInfoEnum, RequestHandler> handlers,
    @NotNull ImageServer server,
    @NotNull FXGServer fxgServer) 
  {
    // CATALOG, RECORD and RULESET share one DebugInfoHandler instance, while the render debug
    // views each get their own handler bound to both servers.
    RequestHandler debugInfoHandler = new DebugInfoHandler();
    handlers.put(DebugInfoEnum.CATALOG, debugInfoHandler);
    handlers.put(DebugInfoEnum.RECORD, debugInfoHandler);
    handlers.put(DebugInfoEnum.RULESET, debugInfoHandler);
    handlers.put(DebugInfoEnum.RENDER_SCENE, new RenderSceneHandler(server, fxgServer));
    handlers.put(DebugInfoEnum.RENDER_STATE, new RenderStateHandler(server, fxgServer));
  }

}
