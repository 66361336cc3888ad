package com.weldezo.is.ps.provider;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.CacheSpec;
import com.weldezo.is.provider.EmbeddedProvider;
import com.weldezo.is.provider.EmbeddedRequest;
import com.weldezo.is.provider.HTTPHeader;
import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.RequestContextEnum;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.MissingRecordTracker;
import com.weldezo.is.provider.ruleset.RuleAttributeEnum;
import com.weldezo.is.provider.ruleset.RuleListProcessor;
import com.weldezo.is.provider.ruleset.RuleSetDebugInfo;
import com.weldezo.is.provider.ruleset.RuleSetResults;
import com.weldezo.is.provider.ruleset.RuleSetResultsBuilder;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.ps.provider.util.CacheAgent;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.CacheStorageEnum;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.diskcache.Cache;
import com.weldezo.is.util.error.ApplicationException;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/**
 * Image server processing.
 *
 * This maintains the server level state for processing requests. At a
 * high level the server takes in two arguments, a context documenting
 * server context settings and an image-id path. The server then
 * parses the rulesets, picks up any command text in the ruletext,
 * parses the image-id path and builds a request for the dispatcher to
 * process.
 *
 */
public class PlatformServerImpl implements PlatformServer {

    /**
     * Implements the request building for the PlatformServerImpl
     */
    @NotNull
    private final RequestBuilder requestBuilder;
    
    /**
     * Dispatches built requests to produce responses.
     */
    @NotNull
    private final RequestDispatcher requestDispatcher;

    /**
     * Statistics that tracks request rate, response rate, and overlap.
     */
    @NotNull
    private final ResponseStatistics statistics;
    
    /**
     * Stamped onto every request as I_CACHE_EXPIRATION before dispatch.
     */
    private final long cacheExpiration;

    /**
     * When true, all request types may use the default catalog.
     */
    private final boolean allowDefaultCatalogRequests;

    @NotNull
    private final ImageServer imageServer;


    /**
     * Constructs a platform server instance.
     *
     * @param extendedCommandSet Flag indicating whether extended commands are allowed.
     */
    public PlatformServerImpl(@NotNull ImageServer imageServer, @NotNull FXGServer fxgServer, @NotNull Cache cache, boolean extendedCommandSet,
                              long cacheExpiration, @NotNull ResponseStatistics statistics, @NotNull RequestBuilder requestBuilder,
                              boolean allowDefaultCatalogRequests, @NotNull Map<RequestTypeEnum, RequestHandler> handlers,
                              @NotNull CacheAgent cacheAgent) {
        this.statistics = statistics;

        // The dispatcher is created here from the cache, servers, handlers and cache agent, and it
        // shares the same statistics instance.
        this.requestDispatcher = new RequestDispatcher(cache, imageServer, fxgServer, statistics, extendedCommandSet, handlers, cacheAgent);
        this.requestBuilder = requestBuilder;
        this.cacheExpiration = cacheExpiration;
        this.allowDefaultCatalogRequests = allowDefaultCatalogRequests;
        this.imageServer = imageServer;
    }

    @Override
    @NotNull
    public String getVersion(){
        return statistics.getVersion();
    }

    @Override
    @NotNull
    public String getRevision() {
        return statistics.getRevision();
    }

    @NotNull
    public String getBuildNumber() {
        return statistics.getBuildNumber();
    }

    @Override
    public void addEmbeddedProvider(String prefix, EmbeddedProvider provider) {
        requestBuilder.addEmbeddedProvider(prefix, provider);
    }

    /**
     * Service the net request
     *
     * @param status The processing status object to track and inform the caller
     * about the current server processing status.
     * @param context The context settings for this request.
     * @param netPath The requested image path.
     * @param netQuery The query URL query string
     * @param remoteAddress IP address of the client sending the request.
     * @return The response object from the platform server.
     */
    @Override
    public Response getResponse(ProcessingStatus status, RequestContext context, String netPath, String netQuery, String imageId, RuleSetResults ruleSetResults, String remoteAddress, HttpServletRequest req) throws ApplicationException {
        // Entered before anything can fail, so the finally block's leave() always pairs with it,
        // and the overlap read next includes this request.
        statistics.enter();
        status.setOverlap(statistics.getRequestOverlap());
        imageServer.okToChangeConnection();
        Response response = null;
        try {
            Request request;
            try {
                request = requestBuilder.buildRequest(context, ruleSetResults,
                        remoteAddress, false);
            }
            finally {
                // In a finally block so the status moves past parsing even when building the
                // request throws.
                status.notifyParsed();
            }

            // A debug asset rule set by an earlier stage is merged in. When the attribute is
            // present, the rule set results must already carry debug info, because get() is called
            // without a check.
            RuleSetDebugInfo assetRuleDebugInfo = (RuleSetDebugInfo) req.getAttribute("DebugAssetRule");
            if(assetRuleDebugInfo != null) {
                ruleSetResults.ruleSetDebugInfo.get().addMatchedRules(assetRuleDebugInfo.matchedRules);
                ruleSetResults.ruleSetDebugInfo.get().originalUrl = assetRuleDebugInfo.originalUrl;
            }

            request.setRuleSetResults(ruleSetResults);

            // An empty root id means the request is served from the default catalog.
            if (context.getCatalog().getRootId().isEmpty()) {
                RequestTypeEnum requestType = request.getGlobalAttributes().getOrDie(ModifierEnum.REQ).type;
                // Either the server-wide flag or the request type can allow default catalog
                // access. Only when both deny it is the request rejected.
                if (!allowDefaultCatalogRequests && !requestType.isAllowDefaultCatalogRequests()) {
                    throw new IZoomException(IZoomException.DEFAULT_CATALOG_FORBIDDEN,
                            "Access to default catalog is not permitted for request type " + requestType, null);
                }
            }

            MissingRecordTracker missingRecordTracker = context.getMissingRecordTracker();
            // A missing catalog record normally fails the request. A default-image request is
            // still served, and the exception travels with it as an attribute.
            if (missingRecordTracker.shouldGenerateError(request.getType(), request.getDebugInfo())) {
                CatalogRecordException catalogRecordException = new CatalogRecordException(CatalogRecordException.INVALID_CATALOG_RECORD,
                    missingRecordTracker.generateMissingRecordError(), missingRecordTracker.getMissingRecord(), null);
                if (request.getGlobalAttributes().contains(ModifierEnum.I_DEFAULT_IMAGE_REQUEST)) {
                    // If every missing record is the default image itself, no error is attached,
                    // so only the default image is shown.
                    if (!allMissingRecordsAreForDefaultImage(missingRecordTracker, request.getDefaultImage())) {
                        // default-image and an error image should both be displayed, so put the exception together with the default-image
                        request.getGlobalAttributes().set(ModifierEnum.I_CATALOG_RECORD_EXCEPTION, catalogRecordException);
                    }
                } else {
                    throw catalogRecordException;
                }
            }
            // Set before dispatch so the handlers see the server's configured expiration.
            request.getGlobalAttributes().set(ModifierEnum.I_CACHE_EXPIRATION, cacheExpiration);

            try {
                response = requestDispatcher.getResponse(request, status);
            }
            finally { status.notifyFetched(); }
            // Header names and values are substituted against the built request. Because they are
            // added after dispatch, they are applied whatever the handler returned.
            List<HTTPHeader> origHeaders = ruleSetResults.customHeaders;
            for(HTTPHeader entry : origHeaders) {
                String headerName = entry.getName();
                String headerValue = entry.getValue();
                HTTPHeader.ModPolicy modPolicy = entry.getModPolicy();
                headerName = RequestBuilderUtil.variableSubstitutionURLSource(headerName, request);
                headerValue = RequestBuilderUtil.variableSubstitutionURLSource(headerValue, request);
                response.addCustomHeader(new HTTPHeader(headerName, headerValue, modPolicy));
            }
            response.setTrial(context.getCatalog().getIsTrial());
            response.setPathBasedAccess(missingRecordTracker.getPathBasedAccess());
            response.setVirtualPathAccess(missingRecordTracker.getVirtualPathAccess());

            long lastModified = Util.computeLastModified(request);
            response.setLastModified(lastModified);
            // MESSAGE responses are never cached by clients. Other types follow the CACHE
            // modifier, which defaults to ON.
            if (request.getType() == RequestTypeEnum.MESSAGE) {
                response.setClientCacheUse(CacheEnum.OFF);
            } else {
                CacheSpec cacheUse = request.getGlobalAttributes().get(ModifierEnum.CACHE, CacheSpec.ON);
                response.setClientCacheUse(cacheUse.getClient());
            }
        }
        finally {
            // Runs on failure too. The response is then still null.
            statistics.leave(response, status);
        }

        return response;
    }

    /**
     * This method returns an error response built from the given path and query.
     * @param netPath URL Path
     * @param remoteAddress IP address of the client
     * @return The response object from the platform server.
     */
    @Override
    public Response getErrorResponse(String netPath, String netQuery, String remoteAddress)
            throws ApplicationException
    {
        // A fresh status is used, and statistics are not entered or left, so error responses are
        // not counted as request overlap.
        ProcessingStatus status = new ProcessingStatus();

        Request request = requestBuilder.buildCompleteRequest(netPath, netQuery, remoteAddress);

        Response response = requestDispatcher.getResponse(request, status);

        response.setLastModified(Util.computeLastModified(request));
        // The default is ON here, the same as in getResponse.
        response.setClientCacheUse(request.getGlobalAttributes().get(ModifierEnum.CACHE, CacheSpec.ON).getClient());
        return response;
    }

    /**
     * Parse an embedded request to a sleng file.
     *
     * @param context The context information for the sleng file.
     * @param path The image path portion of the request.
     * @param query The query portion of the request.
     * @param remoteAddress The client IP address.
     * @param doComments Flag indicating whether to include the comments in the SLENG.
     * @return Compiled sleng file
     */
    @Override
    @NotNull
    public EmbeddedRequest parseEmbeddedRequest(@NotNull RequestContext context, String path, String query, String remoteAddress, boolean doComments) throws ApplicationException {
        Catalog catalog = context.getCatalog();
        String imageId = RequestBuilderUtil.parseImageId(catalog, path);
        RuleSetResults rules = RuleListProcessor.processRuleSet(catalog.getRules(), imageId, query, remoteAddress, RequestContextEnum.IS, context.getIPAddressOverride(), requestBuilder.getAllowIPOverrideAddressList());

        // Turn off default-pixel resizing for embedded requests unless the rule set applies it to nested requests.
        if (!rules.getAttribute(RuleAttributeEnum.DEFAULTPIXAPPLYNESTED, false)) {
            RuleSetResultsBuilder builder = rules.getBuilder();
            builder.attributes.put(RuleAttributeEnum.DEFAULTPIX, Size.zeroSize());
            rules = builder.getProduct();
        }

        Request request = requestBuilder.buildRequest(context, rules, remoteAddress, true);
        SlengCompiler compiler = new SlengCompiler(imageServer, true, doComments, false);
        byte[] sleng = compiler.compileRequest(request);

        // The default is OFF here, unlike the ON default for top-level responses. A client setting
        // of ON selects persistent storage, and anything else selects memory.
        CacheSpec cacheToDisk = request.getGlobalAttributes().get(ModifierEnum.CACHE, CacheSpec.OFF);
        CacheStorageEnum cacheStorage = cacheToDisk.getClient() == CacheEnum.ON ? CacheStorageEnum.PERSISTENT : CacheStorageEnum.MEMORY;
        boolean cachePyramidLevels = false;
        long timeToLive = Util.computeTimeToLive(request);
        // -1 from computeLastModified means no last-modified time, so the embedded result does not
        // use one.
        boolean useLastModified = Util.computeLastModified(request) != -1;
        long catalogTimeStamp = Util.computeCatalogTimeStamp(request);
        return new EmbeddedRequest(sleng, cacheStorage, cachePyramidLevels, timeToLive, useLastModified, catalogTimeStamp);
    }

    @Override
    public void destroy() {
        // Only the request builder is disposed. The dispatcher and image server are left as they
        // are.
        requestBuilder.dispose();
    }

    /**
     * Matches by suffix, so any missing id ending with the default image path counts. An empty map
     * returns true.
     */
    private boolean allMissingRecordsAreForDefaultImage(MissingRecordTracker missingRecordTracker, String defaultImage) {
        Map<String, ObjectTypeEnum> missingRecords = missingRecordTracker.getMissingRecords();
        boolean allDefaultImage = true;
        for (String missing : missingRecords.keySet()) {
            if (!missing.endsWith(defaultImage)) {
                allDefaultImage = false;
            }
        }
        return allDefaultImage;
    }
}
