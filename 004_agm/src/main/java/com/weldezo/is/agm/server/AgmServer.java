/*
 * Serves FXG-based image requests by resolving a catalog record, building an AGMRequest (record
 * plus parsed query), and then either answering a special query directly or rendering an
 * FXGDocument. getResponse first calls BuildAGMRequest, then checkNonFXGRequest, whose first
 * matching branch yields a ready response (server and pool info, catalog properties, merge output,
 * batch-job submit, status, delete and output, existence checks). Only when no branch matches does
 * it build an FXGDocument and return its rendered or context response. The constructor writes the
 * configuration into the static FXGConfig.config, which later request code reads, and when the
 * configuration is enabled it also initialises the connection pool and batch-job managers that
 * destroy shuts down.
 */
package com.weldezo.is.agm.server;

import com.weldezo.is.agm.AgmConfiguration;
import com.weldezo.is.agm.AgmServerRequest;
import com.weldezo.is.agm.FXGDOMProcessingException;
import com.weldezo.is.agm.batchJob.BatchJobAssetRendererTask;
import com.weldezo.is.agm.batchJob.BatchJobDetails;
import com.weldezo.is.agm.batchJob.BatchJobStatusGenerator;
import com.weldezo.is.agm.batchJob.BatchJobStoreManager;
import com.weldezo.is.agm.batchJob.BatchJobTaskManager;
import com.weldezo.is.agm.batchJob.BatchJobXMLParser;
import com.weldezo.is.agm.util.AgmUrlDownloader;
import com.weldezo.is.agm.util.DOMParentElementTracker;
import com.weldezo.is.agm.util.FXGUtils;
import com.weldezo.is.agm.util.HttpPuller;
import com.weldezo.is.agm.util.HttpPullerResponse;
import com.weldezo.is.cacheserver.shared.CacheServerAccess;
import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.catalog.util.IPAddressFilterListParser;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.DebugInfoEnum;
import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.TextResponseGenerator;
import com.weldezo.is.provider.TextResponseTypeEnum;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogUtil;
import com.weldezo.is.provider.catalog.MissingRecordTracker;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.ps.provider.CatalogRecordException;
import com.weldezo.is.ps.provider.ResponseStatistics;
import com.weldezo.is.remoting.RemoteConnectionError;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.EmbeddedFxgDoc;
import com.weldezo.is.sleng.FXGContext;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.diskcache.Cache;
import com.weldezo.is.util.text.ParsingException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.weldezo.is.provider.ResponseData.createResponseData;
import static com.weldezo.is.provider.ResponseData.createResponseMessage;

/**
 * Subclasses supply the per-request RequestContext, which provides the catalog and the
 * missing-record tracker used for each request.
 */
public abstract class AgmServer implements FXGServer {

    @NotNull private static final Logger LOGGER = Logger.getLogger(AgmServer.class.getName());
    /**
     * Shared by all instances; each version lookup takes an HttpPuller from this factory rather
     * than reusing one.
     */
    private static Factory<HttpPuller> factory = HttpPuller.httpPullerFactory(10000, 5000);
    /**
     * Passed through only to FXGDocument.getResponse when a rendered image is produced.
     */
    @NotNull private final Cache cache;
    @NotNull private final CacheServerAccess cacheServerAccess;
    @NotNull private final ResponseStatistics statistics;
    /**
     * Parsed client-address filters that may supply an override IP; it stays empty when no list is
     * configured or the configured list fails to parse.
     */
    private Collection<IPAddressFilter> allowIPOverrideAddressList;
    /**
     * A single-thread scheduler that runs only the periodic stats logger; destroy shuts it down.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Counts FXG 1 and FXG 2 document sizes per request and is run by the scheduler every ten
     * minutes.
     */
    AGMStatsLogger stat = new AGMStatsLogger();

    /**
     * @param cache              Caching system
     * @param cacheServerAccess  cache server access
     * @param config             contains all the configuration information required for Server Initialisation
     * @param ipOverrideAddrList addresses allowed to override the client IP address
     * @param statistics         Response statistics collector
     */
    public AgmServer(@NotNull final Cache cache, @NotNull final CacheServerAccess cacheServerAccess, @NotNull AgmConfiguration config,
                     @NotNull final String ipOverrideAddrList, @NotNull final ResponseStatistics statistics) {
        this.cache = cache;
        this.cacheServerAccess = cacheServerAccess;
        this.statistics = statistics;
        // Static and shared, so each new instance overwrites the configuration that all later
        // requests read.
        FXGConfig.config = config;

        // The pool and batch-job managers are set up only when enabled; requests that reach them
        // on a disabled server depend on their own behaviour when not set up.
        if (config.getEnabled()) {
            AgmConnectionManager.setupManager(config);
            BatchJobStoreManager.SetupBatchJobStoreManager(config);
            BatchJobTaskManager.SetUpBatchJobTaskManager(config);
            BatchJobAssetRendererTask.SetUpBatchJobAssetRenderTask(config);
        }

        // Start empty so a blank or invalid setting leaves no override addresses allowed.
        allowIPOverrideAddressList = Collections.emptyList();
        if (!ipOverrideAddrList.isEmpty()) {
            try {
                allowIPOverrideAddressList = IPAddressFilterListParser.ipAddressFilterListParser().parse(ipOverrideAddrList);
            } catch (ParsingException e) {
                // A parse failure is not fatal; the server starts with the empty list set above.
                LOGGER.log(Level.WARNING, "ignoring invalid value for platformServer.allowIPOverrideAddressList: " + ipOverrideAddrList);
            }
        }

        // The first stats run happens ten minutes after construction and then repeats every ten
        // minutes.
        if (config.getEnabled()) {
            scheduler.scheduleAtFixedRate(stat, 10, 10, TimeUnit.MINUTES);
        }
    }

    /**
     * Resolves netPath to a catalog record of type FXG and wraps it, with a QueryProcessor built
     * from that record's catalog settings and the FXG configuration, into an AGMRequest; throws if
     * a requested job-option file is not in the catalog.
     */
    @NotNull
    private AGMRequest BuildAGMRequest(@NotNull final String netPath, @NotNull final String query) throws Exception {

        final Catalog catalog = getCatalog();

        LOGGER.log(Level.FINER, "Building AGM Request\nNetPath:" + netPath + ",\nQuery:" + query);

        //path has to always start with /
        String path = netPath.startsWith("/") ? (netPath) : ("/" + netPath);
        // A lookup miss still returns a record, marked as a substitute, so callers test
        // isSubstitute rather than null.
        ObjectRecord record = catalog.getRecord(path, ObjectTypeEnum.FXG);

        LOGGER.log(Level.FINER, "Catalog RootID: " + catalog.getRootId() + ", Catalog Path:"+catalog.getPath());
        LOGGER.log(Level.FINER, "FXG found in catalog lookup - "+ (record.isSubstitute() == false));

        // The processor is seeded with catalog defaults (pixel limits, macros, save path) so query
        // modifiers are read against the record's own catalog.
        QueryProcessor qp = new QueryProcessor(query,
                record.getCatalog().getDefaultPix(),
                record.getName(), //use the object name, not the net path
                record.getCatalog().getMaxPix(),
                (long) record.getPrintResolution(),
                record.getCatalog().getMacros(),
                record.getCatalog().getSavePath(),
                record.getCatalog().getPath().getPath(),
                FXGConfig.config.getBitmapTileSize(),
                FXGConfig.config.getUseRawFilesForBitmaps());
        // resolve the joboption resource through the catalog
        if (qp.getJobOptionModifier() != null) {
            // The modifier arrives URL-encoded; for example "%2Fopts%2Fprint" is decoded to
            // "/opts/print" before the catalog lookup.
            final ObjectRecord optionRecord = record.getCatalog().getRecord(URLDecoder.decode(qp.getJobOptionModifier(), "UTF-8"), ObjectTypeEnum.FXG);
            if (optionRecord.isSubstitute()) {
                throw new Exception("Unable to find joboption file " + qp.getJobOptionModifier());
            }
            // Replaces the catalog-relative name with the record's resolved image path, so later
            // stages receive a real path instead of the name from the query.
            qp.setJobOptionModifier(optionRecord.getImagePath());
        }

        return new AGMRequest(record, qp);
    }

    /**
     * Handles one request: builds the AGMRequest, records catalog and image ids in status, checks
     * the client address, then either returns a special response from checkNonFXGRequest or
     * renders the FXG document, logging its size for the stats.
     */
    public Response getResponse(@NotNull final ProcessingStatus status,
                                @NotNull final String netPath,
                                @NotNull final String query,
                                @NotNull final String urlPath,
                                @NotNull final String remoteAddr,
                                @NotNull final Option<String> ipAddrOverride) throws Exception {
        // Pairs with statistics.leave in the finally block, which runs on every exit including the
        // early return below, where response is still null.
        statistics.enter();
        status.setOverlap(statistics.getRequestOverlap());

        Response response = null;

        try {
            final AGMRequest request = BuildAGMRequest(netPath, query);

            if (request.getRecord() != null) {
                status.setCatalogId(request.getRecord().getCatalog().getRootId());

                //strip out the catalog path
                final StringBuilder imageIdBuf = new StringBuilder();
                // Builds the image id from catalog id and record name; catalog "acme" with record
                // "shirt" gives "/acme/shirt", and an empty catalog id gives "/shirt".
                imageIdBuf.append("/");
                if (!status.getCatalogId().equals("")) {
                    //add catalog id
                    imageIdBuf.append(status.getCatalogId());
                    imageIdBuf.append('/');
                }
                imageIdBuf.append(request.getRecord().getName());
                status.setImageId(imageIdBuf.toString());
                status.setOriginalPath(request.getRecord().getImagePath());
                // Runs before any response is built, so an address rejected here produces no
                // output, special queries included.
                CatalogUtil.validateClientAddressFilter(request.getRecord().getCatalog(),
                        remoteAddr,
                        ipAddrOverride,
                        allowIPOverrideAddressList);
            }

            // A non-null result means a special query was answered and no FXG rendering takes
            // place.
            Response queryResp = checkNonFXGRequest(request,netPath,urlPath);
            if (queryResp != null)
                return queryResp;

            final ArrayList<String> list = new ArrayList<String>();
            // A fresh list is registered before the FXGDocument is built and unset once the
            // response has been built.
            DOMParentElementTracker.set(list);

            FXGDocument fxgDoc = new FXGDocument(request);
            MissingRecordTracker missingRecordTracker = getRequestContext().getMissingRecordTracker();

            // Checked after the document is constructed, so catalog records missed while building
            // it are included in the decision to fail the request.
            if (missingRecordTracker.shouldGenerateError(RequestTypeEnum.IMG, DebugInfoEnum.NONE)) {
                throw new CatalogRecordException(CatalogRecordException.INVALID_CATALOG_RECORD,
                        missingRecordTracker.generateMissingRecordError(),
                        missingRecordTracker.getMissingRecord(),
                        null);
            }

            // A context request returns the document's context instead of rendered output and does
            // not use the cache.
            if(request.getQueryProcessor().IsContextRequest()) {
                response = fxgDoc.getContextResponse(status);
            }
            else {
                response = fxgDoc.getResponse(status, cache, cacheServerAccess);
            }

            response.setPathBasedAccess(missingRecordTracker.getPathBasedAccess());
            response.setVirtualPathAccess(missingRecordTracker.getVirtualPathAccess());

            DOMParentElementTracker.unset();

            // Only FXG_ONE is counted as version 1; every other version is logged under the FXG 2
            // total.
            if (fxgDoc.getVersion().equals(AGMRequest.FxgVersion.FXG_ONE)) {
                stat.logFxg1(fxgDoc.getFxgSize());
            } else {
                stat.logFxg2(fxgDoc.getFxgSize());
            }
        } finally {
            statistics.leave(response, status);
        }
        return response;
    }

    /**
     * Builds the FXG document for path and query and returns its context; any failure is wrapped
     * in ImageAccessException code 22, and the tracker list is unset in the finally block on every
     * exit.
     */
    @NotNull
    public FXGContext getContext(@NotNull final String path, @NotNull final String query) throws ImageAccessException {
        try {
            final ArrayList<String> list = new ArrayList<String>();
            DOMParentElementTracker.set(list);
            AGMRequest request = BuildAGMRequest(path, query);
            FXGDocument fxgDoc = new FXGDocument(request);
            return fxgDoc.getContext();
        } catch (Exception e) {
            throw new ImageAccessException(22, "Unable to generate context", e);
        } finally {
            DOMParentElementTracker.unset();
        }
    }

    /**
     * Returns the document's caching data (time to live, last-modified use and value, cache token
     * bytes) without rendering it; failures become ImageAccessException code 22.
     */
    @Override
    @NotNull
    public EmbeddedFxgDoc getEmbeddedFxgDoc(@NotNull final String netPath, @NotNull final String query) throws ImageAccessException {
        try {
            final ArrayList<String> list = new ArrayList<String>();
            DOMParentElementTracker.set(list);
            AGMRequest request = BuildAGMRequest(netPath, query);
            FXGDocument fxgDoc = new FXGDocument(request);
            return new EmbeddedFxgDoc(fxgDoc.getTimeToLive(), fxgDoc.getUseLastModified(), fxgDoc.getLastModified(), fxgDoc.getCacheToken().getBytes());
        } catch (Exception e) {
            throw new ImageAccessException(22, "Unable to generate version key", e);
        } finally {
            DOMParentElementTracker.unset();
        }
    }

    /**
     * Builds the full embedded document, so a version-key lookup costs as much as
     * getEmbeddedFxgDoc, including the catalog lookup and document construction.
     */
    @NotNull
    public byte[] getVersionKey(@NotNull final String path, @NotNull final String query) throws ImageAccessException {
        final EmbeddedFxgDoc d = getEmbeddedFxgDoc(path, query);
        return d.getVersionKey();
    }

    private String stripOutSensitiveInfo(String props, AgmDebugType debugType) {
        if (debugType == AgmDebugType.SERVER_PROPS) {
            return props;
        }
        Vector<String> secureProps = new Vector<String>();
        String[] parts = props.split("\n");
        for (int i = 0; i < parts.length; i++) {
            secureProps.add(parts[i]);
        }

        Iterator<String> iter = secureProps.iterator();
        String sanitized = "";
        while (iter.hasNext()) {
            String entry = iter.next();
            // Lines with neither prefix are dropped, so input with no matching line yields an
            // empty string.
            if (entry.startsWith("#S7Z") || entry.startsWith("copyright")) {
                sanitized += entry + "\n";
            }
        }
        return sanitized;
    }

    /**
     * Tries the special request kinds in a fixed order and returns the first match as a complete
     * Response, or null when the request should be rendered as FXG; because the first match wins,
     * moving a branch changes which kind takes precedence.
     */
    @Nullable
    private Response checkNonFXGRequest(AGMRequest request, String netPath, String url) throws Exception {
        Response resp = null;
        
        // Computed up front for the batch-job branches, which validate it themselves; the other
        // branches ignore it.
        String company = parseCompanyName(netPath);

        if (request.getQueryProcessor().IsPoolStatsRequest()) {
            String result = AgmConnectionManager.getAGMServerPoolInfo();
            resp = new Response().setData(createResponseMessage(result, MimeTypeEnum.TEXT_PLAIN)).setRequestType(RequestTypeEnum.SERVER_STATISTICS);
        }
        // check if query contains getISDownloads
        else if (request.getQueryProcessor().IsActiveISDownloads()) {
            String result = AgmUrlDownloader.getActiveDownloadInfo();
            resp = new Response().setData(createResponseMessage(result, MimeTypeEnum.TEXT_PLAIN)).setRequestType(RequestTypeEnum.SERVER_STATISTICS);
        }
        // check if query contains clearBlocks
        else if (request.getQueryProcessor().IsClearBlockedDownloads()) {
            String result = AgmUrlDownloader.clearBlockedDownloads();
            resp = new Response().setData(createResponseMessage(result, MimeTypeEnum.TEXT_PLAIN)).setRequestType(RequestTypeEnum.SERVER_STATISTICS);
        }
        // empty request without record or catalog returns the AGM server version
        else if (request.getRecord().getImagePath() == null && request.getRecord().getCatalog().getRootId().length()==0 && request.getQueryProcessor().IsEmptyQuery()) {
            // Sensitive lines are removed unless the query's debug type asks for the full server
            // properties.
            final String result = stripOutSensitiveInfo(getAGMServerVersion(),request.getQueryProcessor().getDebugType());
            resp = new Response().setData(createResponseMessage(result, MimeTypeEnum.TEXT_PLAIN)).setRequestType(RequestTypeEnum.SERVER_PROPS);
        }
        else if (request.getQueryProcessor().IsCatalogPropsRequest()) {
            final String result = "catalogId: " + request.getRecord().getCatalog().getRootId() + '\n' +
                    "recordId: " + request.getRecord().getName() + '\n' +
                    "path: " + request.getRecord().getImagePath() + '\n' +
                    "type: " + request.getRecord().getType();
            resp = new Response().setData(createResponseMessage(result, MimeTypeEnum.TEXT_PLAIN)).setRequestType(RequestTypeEnum.CATALOG_PROPS);
                }
        // check if it is Merge Request, If so call the AGM server getMergeOutput
        else if (request.getQueryProcessor().IsMergeRequest()) {
            // Forwarded to the AGM server instead of being rendered from the local FXG document.
            resp = getMergeOutput(request);
                }
        else if (request.getQueryProcessor().IsBatchJobSubmitRequest()) {
            final String result = handleBatchJobSubmitRequest(request, company, url);
            resp = new Response().setData(createResponseMessage(result, MimeTypeEnum.TEXT_XML)).setRequestType(RequestTypeEnum.FVCTX);
                }
        else if (request.getQueryProcessor().IsBatchJobDetailedStatusRequest()) {
            // The three status kinds differ only in the flags passed to the XML generator:
            // detailed turns on asset-level status, internal also turns on internal details.
            final String result = handleBatchJobStatusRequest(request, company, url, true, true, false);
            resp = new Response().setData(createResponseMessage(result, MimeTypeEnum.TEXT_XML)).setRequestType(RequestTypeEnum.FVCTX);
                }
        else if (request.getQueryProcessor().IsBatchJobBriefStatusRequest()) {
            final String result = handleBatchJobStatusRequest(request, company, url, true, false, false);
            resp = new Response().setData(createResponseMessage(result, MimeTypeEnum.TEXT_XML)).setRequestType(RequestTypeEnum.FVCTX);
                }
        else if (request.getQueryProcessor().IsBatchJobInternalStatusRequest()) {
            final String result = handleBatchJobStatusRequest(request, company, url, true, true, true);
            resp = new Response().setData(createResponseMessage(result, MimeTypeEnum.TEXT_XML)).setRequestType(RequestTypeEnum.FVCTX);
                }
        else if (request.getQueryProcessor().IsBatchJobDeleteRequest()) {
            final String result = handleBatchJobDeleteRequest(request, company, url);
            resp = new Response().setData(createResponseMessage(result, MimeTypeEnum.TEXT_XML)).setRequestType(RequestTypeEnum.FVCTX);
                }
        else if (request.getQueryProcessor().IsBatchJobGetOutputRequest()) {
            resp = handleBatchJobGetOutput(request, company, url);
                }
        else if (request.getQueryProcessor().IsBatchJobInternalObjectRetreiveRequest()) {
            String jobID = request.getQueryProcessor().GetJobID();
            // The serialized job object is returned raw; results of two bytes or fewer are sent
            // with status 400 rather than 200.
            byte[] result = BatchJobStoreManager.SerializeLocalBatchJobDetailsObject(jobID);
            resp = new Response().setData(createResponseData(result, MimeTypeEnum.APPLICATION_JAVA_SERIALIZED_OBJECT));
            if (result.length > 2)
                resp.setStatus(200);
            else
                resp.setStatus(400);
        }
        // check errors in request parsing, and return if error occurs
        else if (request.getQueryProcessor().IsRequestTypeModifierInValid()) {
            final String result = "Problem parsing req modifier";
            resp = new Response().setData(createResponseMessage(result, MimeTypeEnum.TEXT_PLAIN)).setRequestType(RequestTypeEnum.MESSAGE).setStatus(403);
        }
        else if(request.getQueryProcessor().IsAssetExistsRequest()) {
            // A JSON request with an invalid handler gets a JSON error body instead of the
            // existence result.
            if (request.getQueryProcessor().getRequestFormat() == TextResponseTypeEnum.JSON && !request.getQueryProcessor().isHandlerValid()) {
                final byte[] data = generateJsonErrorData("Problem parsing modifier.", "Invalid value for modifier 'HANDLER'.", request.getQueryProcessor().getID());
                resp = new Response().setData(createResponseMessage(new String(data), request.getQueryProcessor().getRequestFormat().getMimeType())).setRequestType(RequestTypeEnum.EXISTS);
            } else {
                Properties props = new Properties();
                // "0" when the catalog lookup produced a substitute record, "1" when the record
                // exists.
                props.setProperty("catalogRecord.exists", request.getRecord().isSubstitute() ? "0" : "1");
                final String result = new String(TextResponseGenerator.generate(props, request.getQueryProcessor().getRequestFormat(), request.getQueryProcessor().getID(), request.getQueryProcessor().getHandler()));
                CacheEnum existsCache;
                if (request.getQueryProcessor().getCacheOnClient()) {
                    existsCache = CacheEnum.ON;
                } else {
                    existsCache = CacheEnum.OFF;
                }

                // Expiration is now plus the catalog's non-image expiration in milliseconds; a
                // value of 60000 expires the answer one minute later.
                long existsExpiration = System.currentTimeMillis() + request.getRecord().getCatalog().getNonImgExpiration();
                resp = new Response().setData(createResponseMessage(result, request.getQueryProcessor().getRequestFormat().getMimeType())).setRequestType(RequestTypeEnum.EXISTS).setClientCacheUse(existsCache).setExpiration(existsExpiration);
            }
        }


        return resp;
    }

    /**
     * Releases the AGM connection pool, stops the batch-job task manager immediately and stops the
     * stats scheduler; called once the server is finished with.
     */
    public void destroy() throws Exception {
        AgmConnectionManager.closePool();
        BatchJobTaskManager.ShutdownNow();
        scheduler.shutdown();
    }

    /**
     * Asks an FXG 2 AGM server for its health status and returns the body as text; any failure is
     * logged at FINER and yields an empty string.
     */
    private String getAGMServerVersion() throws Exception {
        AgmServerRequest agmServerRequest = null;
        byte[] versionString = new byte[0];
        try {
            agmServerRequest = AgmConnectionManager.getConnection(AGMRequest.FxgVersion.FXG_TWO, false);
            String serverURL = agmServerRequest.getServerURL(QueryProcessor.AGMServerRequestType.HealthStatus);
            URL agmServer = new URL(serverURL);
            HttpPuller puller = factory.getProduct();
            HttpPullerResponse response = puller.pullIt(agmServer);
            versionString = response.getResponseBody();
        } catch (Exception e) {
            LOGGER.log(Level.FINER,"Unable to get version from agm server",e);
        } finally {
            // Runs on every exit so the connection goes back to the pool, including when the HTTP
            // pull fails.
            AgmConnectionManager.returnConnection(agmServerRequest);
        }
        return new String(versionString);
    }

    /**
     * Sends the merge request to an AGM server and returns its bytes with the server's status
     * code; the connection is invalidated when the server response fails and returned to the pool
     * in the finally block.
     */
    private Response getMergeOutput(AGMRequest request) throws Exception {
        AgmServerRequest agmServerRequest = null;
        try {
            // The fonts-used map is replaced with a new empty one before sending, so fonts
            // recorded by the merge start from none.
            request.setFontsUsed(new HashMap<>());
            agmServerRequest = AgmConnectionManager.getConnection(AGMRequest.FxgVersion.FXG_TWO, true);
            String serverURL = agmServerRequest.getServerURL(request.getQueryProcessor().getAgmServerRequestType());
            LOGGER.log(Level.FINER, "Sending request to AGM Server " + serverURL);
            AgmConnection agmCon = new AgmConnection(serverURL, " ");
            byte[] data;
            int responseCode;
            try {
                data = agmCon.getResponseFromAgmSrv(request);
                responseCode = agmCon.getResponseCode();
            } catch(AGMServerResponseException e) {
                // Invalidated before rethrowing so the pool can act on the failed connection; the
                // exception still reaches the caller.
                AgmConnectionManager.invalidateConnection(agmServerRequest);
                LOGGER.log(Level.FINER, e.getMessage(), e.getCause());
                throw e;
            }
            LOGGER.log(Level.FINER, "Successfully received response from AGM Server " + serverURL);
            // The MIME type depends on the requested format, the server's response code and
            // whether the output is to be saved to a file.
            MimeTypeEnum mimeType = FXGUtils.getMimeTypeExt(false, request.getQueryProcessor().getFormat(), responseCode, request.getQueryProcessor().IsSaveToFile());
            return new Response().setData(createResponseData(data,mimeType)).setClientCacheUse(CacheEnum.ON).setStatus(responseCode);
        } finally {
            if (agmServerRequest != null) {
                AgmConnectionManager.returnConnection(agmServerRequest);
            }
        }
    }

    @NotNull
    protected abstract RequestContext getRequestContext();

    @NotNull
    private Catalog getCatalog() throws Exception, RemoteConnectionError {
        return getRequestContext().getCatalog();
    }

    /**
     * Removes at most one leading and one trailing slash: "/acme/" becomes "acme", while "//acme"
     * becomes "/acme", which companyNameValid then rejects.
     */
    private String parseCompanyName(String netPath) {
        StringBuilder company = new StringBuilder().append(netPath);
        if(company.toString().startsWith("/")) {
            company.deleteCharAt(0);
        }
        // check for trailing slash
        if(company.toString().endsWith("/")) {
            company.deleteCharAt(company.length()-1);
        }
        return company.toString();
    }

    /**
     * A company name is valid only when it is non-empty and contains no slash, so it must be a
     * single path segment.
     */
    private boolean companyNameValid(String company) {
        if (company.length() < 1 || company.contains("/")) {
            return false;
        }
        return true;
    }

    /**
     * Parses the submitted job XML into job entries, stores and queues each entry with a usable
     * id, and returns the XML status of all entries; an invalid company or missing jobData instead
     * returns a one-entry error status.
     */
    private String handleBatchJobSubmitRequest(AGMRequest request, String company, String url) throws FXGDOMProcessingException {
        String jobData = request.getQueryProcessor().GetJobData();
        Vector<BatchJobDetails> batchJobDetailsList = new Vector<BatchJobDetails>();
        String result;
        if (!companyNameValid(company)) {
            BatchJobDetails temp = new BatchJobDetails("company is not specified correctly in the request");
            batchJobDetailsList.add(temp);
            result = BatchJobStatusGenerator.GenerateXMLStatus(batchJobDetailsList, true, false, false);
        }
        else if (jobData == null) {
            BatchJobDetails temp = new BatchJobDetails("jobData Parameter is missing in the request");
            batchJobDetailsList.add(temp);
            result = BatchJobStatusGenerator.GenerateXMLStatus(batchJobDetailsList, true, false, false);
        }
        else {
            batchJobDetailsList = BatchJobXMLParser.ParseXMLAndGenerateBatchJobIDs(jobData);


            for (BatchJobDetails batchJobDetails : batchJobDetailsList) {
                // Entries whose id is one character or shorter are not submitted but still appear
                // in the returned status.
                if (batchJobDetails.GetJobID().length() > 1) {
                    // The job is queued for execution only after it has been stored, and only if
                    // storing succeeds.
                    if (BatchJobStoreManager.SubmitBatchJob(batchJobDetails, company, url))        // this will save the submitted job
                    {
                        BatchJobTaskManager.SubmitJob(batchJobDetails.GetJobID());
                    }
                }
            }

            result = BatchJobStatusGenerator.GenerateXMLStatus(batchJobDetailsList, true, false, false);
        }

        return result;
    }

    /**
     * Looks up the jobs named in the query (not for delete, with recovery allowed) and formats
     * their status with the given flags.
     */
    private String handleBatchJobStatusRequest(AGMRequest request, String company, String url, boolean briefStatus, boolean assetLevelStatus, boolean internalDetails) {
        Vector<BatchJobDetails> batchJobDetailsList = this.GetBatchJobDetailsListFromQuery(company, url, false, true, request);

        return BatchJobStatusGenerator.GenerateXMLStatus(batchJobDetailsList, briefStatus, assetLevelStatus, internalDetails);
    }

    /**
     * Builds the job list from the comma-separated jobID parameter, looking up each id with the
     * given delete and recovery flags; an invalid company or missing parameter each give a single
     * error entry instead.
     */
    private Vector<BatchJobDetails> GetBatchJobDetailsListFromQuery(String company, String url, boolean forDelete, boolean recoveryPermitted, AGMRequest request) {
        String jobIDParam = request.getQueryProcessor().GetJobID();
        Vector<BatchJobDetails> batchJobDetailsList = new Vector<BatchJobDetails>();

        if (!companyNameValid(company)) {
            BatchJobDetails temp = new BatchJobDetails("company is not specified correctly in the request");
            batchJobDetailsList.add(temp);
        } else if (jobIDParam != null) {
            // "a,b" gives two lookups in that order; each id is looked up separately and the
            // results are listed in the same order.
            String jobIDs[] = jobIDParam.split(",");  // get all multiple job ids
            for (String jobID : jobIDs) {
                batchJobDetailsList.add(BatchJobStoreManager.GetBatchJobDetails(jobID, company, url, forDelete, recoveryPermitted));
            }
        } else {
            BatchJobDetails temp = new BatchJobDetails("jobID Paramenter missing in the request");
            batchJobDetailsList.add(temp);
        }

        return batchJobDetailsList;
    }

    /**
     * Looks up the listed jobs for deletion, with recovery not permitted, and returns their brief
     * XML status.
     */
    private String handleBatchJobDeleteRequest(AGMRequest request, String company, String url) {
        Vector<BatchJobDetails> batchJobDetailsList = this.GetBatchJobDetailsListFromQuery(company, url, true, false, request);

        return BatchJobStatusGenerator.GenerateXMLStatus(batchJobDetailsList, true, false, false);
    }

    /**
     * Returns the finished job's output file as PDF bytes if the first listed job completed
     * successfully; otherwise returns that job's XML status, or an XML error entry when reading
     * the file fails.
     */
    private Response handleBatchJobGetOutput(AGMRequest request, String company, String url) {
        Vector<BatchJobDetails> batchJobDetailsList = this.GetBatchJobDetailsListFromQuery(company, url, false, true, request);

        BatchJobDetails batchJob = batchJobDetailsList.get(0);       // only the first job is used for output

        if (batchJob.GetJobStatus() == BatchJobDetails.JobStatus.CompletedWithSuccess) {
            // The path is taken from the job details and read whole into memory.
            File file = new File(batchJob.GetFinalFileLocation());

            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] tempBuffer = new byte[100 * 1024];            // create a 100KB byte array

                BufferedInputStream inputStream = null;
                BufferedOutputStream outputStream = null;

                try {
                    int bytesRead = 0;

                    inputStream = new BufferedInputStream(new FileInputStream(file));
                    outputStream = new BufferedOutputStream(output);

                    // The first pass writes zero bytes because bytesRead starts at 0; each later
                    // pass writes what the previous read returned, and a read of -1 at end of file
                    // ends the loop.
                    while (bytesRead >= 0) {                        // move all data from the File to the output stream
                        outputStream.write(tempBuffer, 0, bytesRead);
                        bytesRead = inputStream.read(tempBuffer);
                    }
                } finally {
                    // All three streams are closed quietly, so a close failure cannot hide the
                    // data already copied.
                    IOUtils.closeQuietly(inputStream);
                    IOUtils.closeQuietly(outputStream);
                    IOUtils.closeQuietly(output);
                }

                // data has been read, now send it to the client
                byte[] temp = output.toByteArray();
                // Client caching is turned on for the completed output.
                return new Response().setData(createResponseData(temp, MimeTypeEnum.APPLICATION_PDF)).setClientCacheUse(CacheEnum.ON);
            } catch (Exception e) {
                // Any failure while reading is reported to the client as a generic XML status
                // rather than thrown.
                LOGGER.log(Level.SEVERE, "Some IO Exception occured, Exception Details: " + e.getMessage() + " ");
                {
                    BatchJobDetails temp = new BatchJobDetails("Some IO Error Occured, please try again");
                    Vector<BatchJobDetails> batchJobDetails = new Vector<BatchJobDetails>();
                    batchJobDetails.add(temp);
                    String xml = BatchJobStatusGenerator.GenerateXMLStatus(batchJobDetails, true, false, false);
                    return new Response().setData(createResponseMessage(xml, MimeTypeEnum.TEXT_XML)).setRequestType(RequestTypeEnum.FVCTX);
                }
            }

        } else {
            // Jobs that are pending, failed or unknown get their current status back instead of
            // output.
            Vector<BatchJobDetails> batchJobDetails = new Vector<BatchJobDetails>();
            batchJobDetails.add(batchJob);
            String temp = BatchJobStatusGenerator.GenerateXMLStatus(batchJobDetails, true, false, false);
            return new Response().setData(createResponseMessage(temp, MimeTypeEnum.TEXT_XML)).setRequestType(RequestTypeEnum.FVCTX);
        }
    }


    /**
     * Builds a JSON error body with the given title and message under the given id; public and
     * static so it can be used without a server instance.
     */
    public static byte[] generateJsonErrorData(@NotNull final String errorTitle, @NotNull final String errorMessage, @NotNull final String jsonId) {
        Properties props = new Properties();
        props.setProperty ("message", errorMessage);
        props.setProperty("title", errorTitle);
        return TextResponseGenerator.generateError(props, TextResponseTypeEnum.JSON, jsonId);
    }

}
