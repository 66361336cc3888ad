/*
 * Serves a catalog's static resources for a request path: the raw bytes (with HTTP byte ranges and
 * If-Modified-Since), a JSONP wrapper around text, a properties summary, user data, an existence
 * flag, or debug dumps of the record, catalog or rule set. handleRequest wraps the root catalog in
 * tracking decorators and may forward media-set requests to an image servlet. It then runs the
 * catalog's rules to rewrite the path and query, checks the client address, and looks the record
 * up again through a localized catalog before dispatching on the debug_info and req modifiers. One
 * MissingRecordTracker per request is shared between the catalog decorator and the content
 * senders. Several request attributes (ErrorDetail, TransformedUrl, ReqType, PathBasedAccess and
 * others) are written along the way for other code to read.
 */
package com.weldezo.is.ps.j2ee.content;

import com.weldezo.is.catalog.client.ImageDirectory;
import com.weldezo.is.catalog.client.LocalizedCatalog;
import com.weldezo.is.catalog.client.MissingRecordTrackerCatalog;
import com.weldezo.is.catalog.client.ObjectRecordTrackerCatalog;
import com.weldezo.is.catalog.client.RuleSetObjectRecord;
import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.catalog.util.IPAddressFilterListParser;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.monitor.util.Util;
import com.weldezo.is.provider.DebugInfoEnum;
import com.weldezo.is.provider.HTTPHeader;
import com.weldezo.is.provider.JsonResponse;
import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.RequestContextEnum;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.RequestTypeSpec;
import com.weldezo.is.provider.RequestTypeSpecConverter;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.provider.TextResponseGenerator;
import com.weldezo.is.provider.TextResponseTypeEnum;
import com.weldezo.is.provider.UserData;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.CatalogUtil;
import com.weldezo.is.provider.catalog.ClientAddressForbiddenException;
import com.weldezo.is.provider.catalog.MissingRecordTracker;
import com.weldezo.is.provider.catalog.MissingRecordTrackerImpl;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.provider.catalog.ObjectRecordTrackerImpl;
import com.weldezo.is.provider.ruleset.ForwardToEnum;
import com.weldezo.is.provider.ruleset.Rule;
import com.weldezo.is.provider.ruleset.RuleAttributeEnum;
import com.weldezo.is.provider.ruleset.RuleListProcessor;
import com.weldezo.is.provider.ruleset.RuleSetDebugInfo;
import com.weldezo.is.provider.ruleset.RuleSetException;
import com.weldezo.is.provider.ruleset.RuleSetResults;
import com.weldezo.is.ps.j2ee.AbstractImageServingServlet;
import com.weldezo.is.ps.j2ee.ServletHelperUtil;
import com.weldezo.is.ps.j2ee.ServletRequestAccess;
import com.weldezo.is.ps.provider.CatalogRecordException;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.ps.provider.RequestBuilderUtil;
import com.weldezo.is.ps.provider.ResourceAccessor;
import com.weldezo.is.ps.provider.UserDataHandler;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.ps.provider.fvctx.AssetType;
import com.weldezo.is.ps.provider.fvctx.MBRSetResponseGenerator;
import com.weldezo.is.scalautil.ExecutionUtil;
import com.weldezo.is.scalautil.io.StreamUtil;
import com.weldezo.is.scalautil.javautil.OptionUtil;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.util.BOMInputStreamReader;
import com.weldezo.is.util.LongRange;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.TextEncodingTypeEnum;
import com.weldezo.is.util.XMLUtil;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.text.ParamAccess;
import com.weldezo.is.util.text.ParameterException;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.EnumParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.Function1;
import scala.runtime.AbstractFunction1;

/**
 * Provides static content serving functionality.
 */
public class StaticContentHandler {

    /**
     * Parser for the cache modifier, built from CacheEnum with ON and OFF as the values it names;
     * handleRequest uses ON when the modifier is absent.
     */
    private static final Parser<CacheEnum> CACHE_PARSER = EnumParser.enumParserOf(CacheEnum.class, CacheEnum.ON, CacheEnum.OFF);

    /**
     * Keys of the property map that getProperties returns; KEY_TTL holds the expiration converted
     * to hours, or -1 when there is none.
     */
    private static final String KEY_PATH = "path";
    private static final String KEY_LENGTH = "length";
    private static final String KEY_LAST_MODIFIED = "lastModified";
    private static final String KEY_TTL = "expiration";
    private static final String KEY_USER_TYPE = "userType";
    /**
     * Key of the single entry getExists returns, whose value is "1" for a real record and "0" for
     * a substitute.
     */
    private static final String EXISTS = "catalogRecord.exists";

    private static final Logger LOGGER = Logger.getLogger(StaticContentHandler.class.getName());

    @NotNull
    private final ResourceAccessor resourceAccessor;

    /**
     * Upper bound compared against resource.size() in getJSONP; a larger resource is rejected
     * before any of it is read.
     */
    private final long maxJsonFileSize;

    @NotNull
    private final ServletContext context;

    /**
     * Parses the debug_info modifier; handleRequest falls back to DebugInfoEnum.NONE when it is
     * absent.
     */
    @NotNull
    private final Parser<DebugInfoEnum> debugInfoParser = EnumParser.enumParser(DebugInfoEnum.class, false);

    @NotNull
    private final ImageDirectory imageDirectory;

    /**
     * Parses the req modifier into a RequestTypeSpec carrying the request type plus an optional
     * format and encoding.
     */
    @NotNull
    private final Parser<RequestTypeSpec> requestTypeParser = RequestTypeSpecConverter.requestTypeSpecParser();

    /**
     * Address filters passed both to rule processing and to the client address check; the
     * constructor always replaces this initial list with an empty or a parsed one.
     */
    private Collection<IPAddressFilter> allowIPOverrideAddressList = CollectionUtil.list();

    /**
     * Writes the record's fields as plain-text properties. Like every text response here, it hands
     * the exact bytes and content type to StaticContentHttpRequestHandler and raises the sending
     * flag before the body is written.
     */
    private static void handleGetRecord(ObjectRecord record, HttpServletRequest request, HttpServletResponse response)
        throws IOException, CatalogException {
        final Map<String, String> map = CatalogUtil.toMap(record);

        final String contentType = MimeTypeEnum.TEXT_PLAIN.toString();
        response.setContentType(contentType);

        final byte[] data = TextResponseGenerator.generate(map, TextResponseTypeEnum.PROPS, "", "");
        StaticContentHttpRequestHandler.setContentRequestAttributes(request, data, contentType);

        setIsSendingData(request);
        response.getOutputStream().write(data);
    }

    /**
     * Same output path as handleGetRecord, but the properties come from the catalog that owns the
     * record rather than from the record itself.
     */
    private static void handleGetCatalog(ObjectRecord record, HttpServletRequest request, HttpServletResponse response)
        throws IOException, CatalogException {
        final Catalog catalog = record.getCatalog();
        final Map<String, String> map = CatalogUtil.toMap(catalog);

        final String contentType = MimeTypeEnum.TEXT_PLAIN.toString();
        response.setContentType(contentType);
        final byte[] data = TextResponseGenerator.generate(map, TextResponseTypeEnum.PROPS, "", "");

        StaticContentHttpRequestHandler.setContentRequestAttributes(request, data, contentType);

        setIsSendingData(request);
        response.getOutputStream().write(data);
    }

    /**
     * Serializes a rule-set debug document to indented UTF-8 XML and writes it as text/xml.
     */
    private static void handleRuleSetDebug(@NotNull Document document, @NotNull HttpServletRequest request,
                                           @NotNull HttpServletResponse response) throws IOException {
        final String contentType = MimeTypeEnum.TEXT_XML.toString();
        response.setContentType(contentType);
        final String xmlString = XMLUtil.toXMLString(document, TextEncodingTypeEnum.UTF_8, true);
        // Encodes with the same UTF-8 that was given to the serializer, so the bytes agree with
        // the encoding used for the text.
        final byte[] data = xmlString.getBytes(TextEncodingTypeEnum.UTF_8.toString());
        StaticContentHttpRequestHandler.setContentRequestAttributes(request, data, contentType);

        setIsSendingData(request);
        response.getOutputStream().write(data);
    }

    /**
     * Formats the record's user data, defaulting to UTF-8 encoding and TEXT format, and uses the
     * owning catalog's locale map so the locale modifier can select localized values. Unlike the
     * other text responses, Content-Length comes from the formatter's reported size.
     */
    private static void getUserData(@NotNull RequestTypeSpec type, @NotNull ObjectRecord record,
                                    @NotNull HttpServletRequest request, @NotNull HttpServletResponse response,
                                    @NotNull String locale, @NotNull String jsonId, @NotNull String jsonHandler)
        throws IOException, IZoomException {
        UserData userData = record.getUserData();
        final TextEncodingTypeEnum encoding = type.encoding != null ? type.encoding : TextEncodingTypeEnum.UTF_8;
        final TextResponseTypeEnum responseType = type.format != null ? type.format : TextResponseTypeEnum.TEXT;
        final LocaleMap localeMap = record.getCatalog().getLocaleStrMap();
        final ResponseData responseData = UserDataHandler.formatUserData(userData, encoding, responseType,
                localeMap, locale, jsonId, jsonHandler);
        String contentType = responseData.getContentType();
        // A JAVASCRIPT format overrides the formatter's content type with application/json; every
        // other format keeps the type the formatter reported.
        if (type.format != null && type.format.equals(TextResponseTypeEnum.JAVASCRIPT)) {
            contentType = MimeTypeEnum.APPLICATION_JSON.toString();
        }
        response.setContentType(contentType);
        response.setContentLength(responseData.getSize());
        final byte[] data = responseData.getData();
        // Only checked when assertions are enabled; otherwise a null here would fail inside
        // setContentRequestAttributes or write().
        assert data != null;
        StaticContentHttpRequestHandler.setContentRequestAttributes(request, data, contentType);
        setIsSendingData(request);
        response.getOutputStream().write(data);
    }

    /**
     * Answers whether the record really exists. A substitute record, which the catalog returns in
     * place of a missing one, yields "0". The format defaults to TEXT, and mimeType throws for
     * formats it does not map, after the data is generated but before any header is set.
     */
    private static void getExists(@NotNull RequestTypeSpec type, @NotNull ObjectRecord record,
                                  @NotNull HttpServletRequest request, @NotNull HttpServletResponse response,
                                  @NotNull String jsonId, @NotNull String jsonHandler) throws IOException, IZoomException {
        final TextResponseTypeEnum responseType = type.format != null ? type.format : TextResponseTypeEnum.TEXT;
        Map<String,Object> props = new HashMap<>();
        props.put(EXISTS,booleanToString(!record.isSubstitute()));
        final byte[] data = TextResponseGenerator.generate(props, responseType, jsonId, jsonHandler);

        final String contentType = mimeType(responseType);
        response.setContentType(contentType);
        StaticContentHttpRequestHandler.setContentRequestAttributes(request, data, contentType);
        setIsSendingData(request);
        response.getOutputStream().write(data);
    }

    /**
     * Maps a text format to its MIME type: TEXT and PROPS give text/plain, XML gives text/xml, and
     * both JSON and JAVASCRIPT give text/javascript. Any other format fails with INVALID_REQUEST.
     */
    private static String mimeType(TextResponseTypeEnum format) throws IZoomException {
        final MimeTypeEnum result;
        switch (format) {
            case TEXT:
            case PROPS:
                result = MimeTypeEnum.TEXT_PLAIN;
                break;
            case XML:
                result = MimeTypeEnum.TEXT_XML;
                break;
            case JSON:
            case JAVASCRIPT:
                result = MimeTypeEnum.TEXT_JAVASCRIPT;
                break;
            default:
                throw new IZoomException(IZoomException.INVALID_REQUEST, "Unsupported format: " + format);
        }
        return String.valueOf(result);
    }

    /**
     * getDateHeader already returns -1 when the header is absent; an unparseable date is also
     * mapped to -1, so a malformed header is treated as absent and the full content is sent.
     */
    private static long ifModifiedSince(HttpServletRequest request) {
        try {
            return request.getDateHeader("If-Modified-Since");
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    /**
     * Ranges are half-open [from, to), as built by getRanges, so to may equal fileLength. For a
     * 100-byte file, "bytes=90-99" becomes [90, 100) and passes; a negative start or an end past
     * 100 fails with INVALID_REQUEST.
     */
    private static void validateRanges(List<LongRange> ranges, long fileLength) throws IZoomException {
        for (LongRange range : ranges) {
            if (range.from < 0) {
                throw new IZoomException(IZoomException.INVALID_REQUEST, "Negative range start: " + range.from);
            }
            if (range.to > fileLength) {
                throw new IZoomException(IZoomException.INVALID_REQUEST, "Range end reaches past the end of file: "
                        + range.to);
            }
        }
    }

    /**
     * Parses the Range header. It returns null when there is no header. It returns an empty list
     * when the unit is not "bytes", when any specifier fails to parse, or when every specifier is
     * unsatisfiable. Otherwise it returns half-open ranges clamped to the file length.
     */
    @Nullable
    private static List<LongRange> getRanges(@NotNull HttpServletRequest request, long fileLength) {
        String value = request.getHeader("Range");
        if (value == null) {
            return null;
        }
        // Splitting on "=" leaves the unit in buffer[0] and the comma-separated specifiers in
        // buffer[1].
        final String[] buffer = value.split("=");
        final List<LongRange> result = CollectionUtil.list();
        if (!"bytes".equals(buffer[0])) {
            return result; //every ignored/unintelligible header is an invalid header
        }
        final String[] rangeSpecifiers = buffer[1].split(",");
        for (String rangeSpecifier : rangeSpecifiers) {
            try {
                // String.split drops trailing empty strings, so "500-" yields one bound and takes
                // the open-ended branch below, while "-200" yields an empty first bound and is
                // read as a suffix length.
                final String[] bounds = rangeSpecifier.split("-");
                // With a 1000-byte file, "500-" has no second bound, so max starts at 1000 and is
                // clamped to 999 below, giving [500, 1000); "0-499" gives [0, 500).
                long max = bounds.length < 2 ? fileLength : Long.parseLong(bounds[1]);
                long min;
                if (bounds[0].isEmpty()) {
                    // A suffix range counts back from the end. For a 1000-byte file, "-200" gives
                    // min 800 and max 999, so [800, 1000). "-5000" is capped at the file length
                    // and gives min 0, covering the whole file.
                    min = fileLength - Math.min(max, fileLength);
                    max = fileLength - 1;
                } else {
                    min = Long.parseLong(bounds[0]);
                    max = Math.min(max, fileLength - 1);
                }
                // Dropped specifiers leave the others in place. For a 1000-byte file, "1200-1300"
                // clamps max to 999, which is below 1200, so that range is skipped.
                if (max >= min) { // still unsatisfiable, if all ranges are unsatisfiable, result will be empty
                    result.add(LongRange.longRange(min, max + 1));
                }
            } catch (NumberFormatException e) {
                // A single unparseable specifier, such as one with a leading space after the
                // comma, empties the whole result, so getContent answers 416 instead of serving
                // the other ranges.
                LOGGER.log(Level.WARNING, "invalid range header - " + e.getMessage());
                result.clear();
                return result; //every ignored/unintelligible header is an invalid header
            }
        }
        return result; //if result.isEmpty(), all ranges were unsatisfiable
    }

    /**
     * A blank ipOverrideAddrList leaves the override list empty. An unparseable one is logged and
     * also leaves it empty, so construction never fails on that value.
     */
    public StaticContentHandler(@NotNull ImageDirectory imageDirectory, @NotNull ServletContext context,
                                @NotNull String ipOverrideAddrList, long maxJsonFileSize,
                                @NotNull ResourceAccessor resourceAccessor) {
        this.imageDirectory = imageDirectory;
        this.context = context;
        allowIPOverrideAddressList = Collections.emptyList();
        this.maxJsonFileSize = maxJsonFileSize;
        this.resourceAccessor = resourceAccessor;

        if (!ipOverrideAddrList.isEmpty()) {
            try {
                // Unchecked cast of the parser's result to the collection type the rule processor
                // and address check expect.
                allowIPOverrideAddressList = (Collection<IPAddressFilter>) IPAddressFilterListParser.ipAddressFilterListParser().parse(ipOverrideAddrList);
            } catch (ParsingException e) {
                LOGGER.log(Level.WARNING, "ignoring invalid value for platformServer.allowIPOverrideAddressList: " + ipOverrideAddrList);
            }
        }
    }

    /**
     * Processes one static request end to end. The order matters: rules must run before the
     * address check and before the record is fetched again, because both depend on the rewritten
     * id, query and attributes. processingStatus is notified parsed and fetched before any body is
     * written, and sent only when no exception escapes.
     */
    public void handleRequest(@NotNull String netPath, @NotNull HttpServletRequest request,
                              @NotNull HttpServletResponse response, @NotNull ProcessingStatus processingStatus)
        throws ParameterException, CatalogException, IOException, IZoomException, RuleSetException,
        ClientAddressForbiddenException, ServletException, CatalogRecordException {

        // Reads the original query; here it only decides whether handleMbrSetForward may act,
        // while every later modifier is read from the rule-rewritten query.
        final ParamAccess queryAccess = new ServletRequestAccess(request);
        // Created per request and shared with the decorator below and with getContent and
        // getJSONP, which raise an error from the misses it has recorded.
        final MissingRecordTracker missingRecordTracker = new MissingRecordTrackerImpl();

        // The object-record tracker wraps the root catalog, and the missing-record tracker wraps
        // that. Every lookup through rootCatalog after this point therefore goes through both
        // decorators.
        Catalog rootCatalog = imageDirectory.getRootCatalog(false, false, ServletHelperUtil.domain(request));
        ObjectRecordTrackerCatalog objectRecordTrackerCatalog = new ObjectRecordTrackerCatalog(rootCatalog, new ObjectRecordTrackerImpl());
        MissingRecordTrackerCatalog missingRecordTrackerCatalog = new MissingRecordTrackerCatalog(objectRecordTrackerCatalog, missingRecordTracker);
        rootCatalog = missingRecordTrackerCatalog;

        // A forwarded media-set request has been fully answered by the image servlet, so no rule
        // processing or content handling runs for it here.
        if(handleMbrSetForward(request, response, netPath, (ServletRequestAccess)queryAccess, rootCatalog)) {
            return;
        }

        // The request's path is absolute: a record missing from the catalog the path names stands in that
        // catalog (its rules, client address filter and error detail), not in the default one.
        ObjectRecord record = rootCatalog.getRecord('/' + netPath, ObjectTypeEnum.STATIC);
        Catalog recordCatalog = record.getCatalog();
        // Set before the rules run, so error handling for any later failure can use the owning
        // catalog's error detail.
        request.setAttribute("ErrorDetail", recordCatalog.getErrorDetail());

        // The image id is parsed relative to the record's own catalog, and the rules of that
        // catalog run against it together with the query, the remote address and an optional
        // override address taken from the request.
        final String parsedImageId = RequestBuilderUtil.parseImageId(recordCatalog, netPath);
        final String parsedQuery = ServletHelperUtil.netQuery(request);
        final RuleSetResults ruleSetResults = RuleListProcessor.processRuleSet(recordCatalog.getRules(),
                parsedImageId, parsedQuery, request.getRemoteAddr(), RequestContextEnum.STATIC,
                Option.some(ModifierEnum.getIpAddrValue(request)), allowIPOverrideAddressList);
        // Discards STATIC misses noted by the lookups so far, so the later lookup of the rewritten
        // path is what decides whether a missing-record error is raised.
        missingRecordTracker.clearMissingRecords(ObjectTypeEnum.STATIC);
        // A rule can carry ALLOWDIRECTACCESS, a set of object types that is handed to the tracker
        // as an override of its access checks.
        if (ruleSetResults.attributes.containsKey(RuleAttributeEnum.ALLOWDIRECTACCESS)) {
            @SuppressWarnings("unchecked")
            Set<ObjectTypeEnum> value = ruleSetResults.attributes.get(RuleAttributeEnum.ALLOWDIRECTACCESS);
            missingRecordTracker.setRuleSetOverride(value);
        }
        // A rewrite is detected by a case-insensitive comparison of id and query, or by a Context
        // attribute already present, such as the one handleMbrSetForward sets. In that case the
        // rewritten URL is published, and path-based and virtual-path access are both turned off
        // for the tracker.
        if (!parsedImageId.equalsIgnoreCase(ruleSetResults.imageId) || !parsedQuery.equalsIgnoreCase(ruleSetResults.query) ||
                request.getAttribute("Context") != null) {
            request.setAttribute("TransformedUrl",
                    Rule.buildURL(ruleSetResults.imageId, ruleSetResults.query));
            missingRecordTracker.setPathBasedAccess(false);
            missingRecordTracker.setVirtualPathAccess(false);
        }

        // Runs after the rules so their results take part in the address decision; a client that
        // fails the filter stops here with ClientAddressForbiddenException.
        CatalogUtil.validateClientAddressFilter(recordCatalog, ruleSetResults, request.getRemoteAddr(),
                Option.some(ModifierEnum.getIpAddrValue(request)), allowIPOverrideAddressList);

        final ParamAccess modifiedQueryAccess = new ServletRequestAccess(ruleSetResults.query);
        // Absent locale is null here, and the LocalizedCatalog wraps the tracking catalog, so
        // localized lookups are still tracked.
        final String locale = modifiedQueryAccess.getAsString(StaticContentModifierEnum.LOCALE.name(), null);
        rootCatalog = new LocalizedCatalog(rootCatalog, locale);

        // The record is fetched again under the rewritten id, then wrapped so that the rule
        // attributes travel with it into the handlers below.
        final String modifiedNetPath = RequestBuilderUtil.buildNetPath(recordCatalog, ruleSetResults.imageId);
        record = rootCatalog.getRecord(modifiedNetPath, ObjectTypeEnum.STATIC);
        record = new RuleSetObjectRecord(record, ruleSetResults.attributes, false);

        request.setAttribute("RootId", ServletHelperUtil.companyName(record.getCatalog().getRootId()));
        request.setAttribute("ReqPath", Util.parseRequestPath(request.getRequestURI()));

        final String userType = modifiedQueryAccess.getAsString(StaticContentModifierEnum.TYPE.name(), null);
        // The type modifier must match the record's user type, ignoring case. resolvePath runs
        // first, so a null path or an unresolvable resource surfaces as its own exception instead
        // of the type mismatch.
        if (userType != null && !userType.equalsIgnoreCase(record.getUserType())) {
            resolvePath(record, request);
            throw new FileNotFoundException("Requested type ('" + userType + "') doesn't match resource type ('"
                    + record.getUserType() + "') for: " + modifiedNetPath);
        }

        final DebugInfoEnum debugInfo = modifiedQueryAccess.
                getCustom(StaticContentModifierEnum.DEBUG_INFO.name(), DebugInfoEnum.NONE, debugInfoParser);

        final CacheEnum cache = modifiedQueryAccess.
                getCustom(StaticContentModifierEnum.CACHE.name(), CacheEnum.ON, CACHE_PARSER);
        // With caching off, no-store and no-cache are sent here, and setCacheHeaders later skips
        // Expires and Last-Modified.
        final boolean isCacheOff = (cache == CacheEnum.OFF);
        if (isCacheOff) {
            response.setHeader("Cache-Control", "no-store");
            response.setHeader("Pragma", "no-cache");
        }

        // Headers from the rules are applied before any branch writes a body, so none of the body
        // writes below can leave them unsent.
        setCustomHeaders(ruleSetResults, response);

        processingStatus.notifyParsed();

        processingStatus.notifyFetched();

        // RECORD, CATALOG and RULESET dump diagnostic data using the record's image expiration;
        // the remaining known modes all serve the resource through handleGetStaticContent.
        switch (debugInfo) {
            case RECORD:
                setCacheHeaders(record, response, isCacheOff, false);
                handleGetRecord(record, request, response);
                break;
            case CATALOG:
                setCacheHeaders(record, response, isCacheOff, false);
                handleGetCatalog(record, request, response);
                break;
            case RULESET:
                setCacheHeaders(record, response, isCacheOff, false);
                final RuleSetDebugInfo assetRuleDebugInfo = (RuleSetDebugInfo) request.getAttribute(
                        "DebugAssetRule");
                // A rule-set debug result stored earlier on the request under DebugAssetRule is
                // merged in, so the dump shows its matched rules and original URL alongside this
                // pass's rules.
                if (assetRuleDebugInfo != null) {
                    ruleSetResults.ruleSetDebugInfo.get().addMatchedRules(assetRuleDebugInfo.matchedRules);
                    ruleSetResults.ruleSetDebugInfo.get().originalUrl = assetRuleDebugInfo.originalUrl;
                }
                final Document ruleDocument = XMLUtil.createDocument();
                final Element ruleChild = ruleSetResults.createDebugXMLElement(ruleDocument);
                ruleDocument.appendChild(ruleChild);
                handleRuleSetDebug(ruleDocument, request, response);
                break;
            case NO_REDIRECT:
            case CHECK_REDIRECT:
            case NONE:
                handleGetStaticContent(request, response, modifiedQueryAccess, record, missingRecordTracker, isCacheOff);
                break;
            default:
                // Only reached if DebugInfoEnum holds a value not listed above.
                throw new ParameterException(2, "debug_info", debugInfo.toString(), null);
        }

        processingStatus.notifySent();
    }

    /**
     * Dispatches on the req modifier, which defaults to RequestTypeSpec.requestTypeSpec(). Cache
     * headers differ per branch: properties and existence use the catalog's non-image expiration,
     * user data uses the record's expiration, IMG sets its own inside getContent, and
     * STATIC_CONTENT sets none.
     */
    private void handleGetStaticContent(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response,
                                        @NotNull ParamAccess queryAccess, @NotNull ObjectRecord record,
                                        @NotNull MissingRecordTracker missingRecordTracker, boolean isCacheOff)
        throws ParameterException, IOException, IZoomException, CatalogException, CatalogRecordException {

        final RequestTypeSpec requestType = queryAccess.getCustom(StaticContentModifierEnum.REQ.name(), RequestTypeSpec.requestTypeSpec(), requestTypeParser);
        // Only the JSONP branch needs a concrete encoding; after this check requestType.encoding
        // is UTF_8 for it, since getJSONP requires a non-null encoding.
        if (requestType.type == RequestTypeEnum.STATIC_CONTENT) {
            checkEncodingType(requestType);
        }
        // Absent modifiers become empty strings here, unlike the null locale used in
        // handleRequest.
        final String locale = queryAccess.getAsString(StaticContentModifierEnum.LOCALE.name(), "");
        final String jsonId = queryAccess.getAsString(StaticContentModifierEnum.ID.name(),""); // json name
        final String jsonHandler = queryAccess.getAsString(StaticContentModifierEnum.HANDLER.name(),""); // json callback

        switch (requestType.type) {
            case RESPONSE_PROPS:
                setCacheHeaders(record, response, isCacheOff, true);
                request.setAttribute("ReqType", RequestTypeEnum.RESPONSE_PROPS);
                getProperties(record, request, response, requestType,jsonId,jsonHandler);
                break;
            case IMG:
                request.setAttribute("ReqType", RequestTypeEnum.STATIC_CONTENT);
                getContent(record, request, response, missingRecordTracker, isCacheOff);
                break;
            case USERDATA:
                setCacheHeaders(record, response, isCacheOff, false);
                request.setAttribute("ReqType", RequestTypeEnum.USERDATA);
                getUserData(requestType, record, request, response, locale,jsonId,jsonHandler);
                break;
            case EXISTS:
                setCacheHeaders(record, response, isCacheOff, true);
                request.setAttribute("ReqType", RequestTypeEnum.EXISTS);
                getExists(requestType, record, request, response, jsonId,jsonHandler);
                break;
            case STATIC_CONTENT:
                request.setAttribute("ReqType", RequestTypeEnum.STATIC_CONTENT);
                getJSONP(record, request, response, missingRecordTracker, jsonId,jsonHandler, requestType.encoding);
                break;
            default:
                // ReqType is recorded before throwing so that error handling still sees a request
                // type.
                request.setAttribute("ReqType", RequestTypeEnum.STATIC_CONTENT);
                throw new IZoomException(IZoomException.INVALID_REQUEST, requestType.type.toString());
        }
    }

    /**
     * Mutates the spec: a missing encoding becomes UTF_8, and any other explicit encoding fails
     * with INVALID_ENCODE.
     */
    private void checkEncodingType(@NotNull RequestTypeSpec requestType) throws IZoomException {
        if (requestType.encoding == null) {
            requestType.encoding = TextEncodingTypeEnum.UTF_8;
            return;
        }
        if (requestType.encoding != TextEncodingTypeEnum.UTF_8) {
            throw new IZoomException(IZoomException.INVALID_ENCODE, requestType.toString());
        }
    }

    /**
     * Builds a small property set describing the resource and writes it in the requested format,
     * defaulting to PROPS. resolvePath is what supplies the byte length, so an unresolvable file
     * fails the whole response.
     */
    private void getProperties(@NotNull ObjectRecord record, @NotNull HttpServletRequest request,
                               @NotNull HttpServletResponse response, @NotNull RequestTypeSpec type,
                               @NotNull String jsonId, @NotNull String jsonHandler)
        throws IOException, IZoomException, CatalogException {
        final TextResponseTypeEnum format = type.format != null ? type.format : TextResponseTypeEnum.PROPS;
        final ResourceAccessor.Resource file = resolvePath(record, request);

        final Map<String, String> props = CollectionUtil.map();
        props.put(KEY_PATH, record.getImagePath());
        props.put(KEY_LENGTH, String.valueOf(file.size()));
        props.put(KEY_LAST_MODIFIED, String.valueOf(record.getLastModified()));
        final long expiration = record.getExpiration();
        // -1 and Long.MAX_VALUE both mean the record has no expiry and are reported as -1.
        if (expiration == -1 || expiration == Long.MAX_VALUE) {
            props.put(KEY_TTL, String.valueOf(-1));
        } else {
            // Converts milliseconds to hours as a decimal: 86400000 gives "24.0" and 1800000 gives
            // "0.5".
            props.put(KEY_TTL, String.valueOf(expiration / 1000.0 / 3600.0));
        }
        props.put(KEY_USER_TYPE, record.getUserType());
        final byte[] data = TextResponseGenerator.generate(props, format, jsonId, jsonHandler);

        final String contentType = mimeType(format);
        response.setContentType(contentType);
        response.setContentLength(data.length);
        StaticContentHttpRequestHandler.setContentRequestAttributes(request, data, contentType);
        setIsSendingData(request);
        response.getOutputStream().write(data);
    }

    /**
     * Fails with ILLEGAL_PATH when the record has no path; otherwise the companion resolves the
     * path into a readable resource through resourceAccessor.
     */
    private ResourceAccessor.Resource resolvePath(ObjectRecord record, HttpServletRequest request)
        throws IZoomException, FileNotFoundException, CatalogException {
        final String path = record.getImagePath();
        if (path == null) {
            throw new IZoomException(IZoomException.ILLEGAL_PATH, record.getName() + " Path attribute cannot be null");
        }
        return StaticContentHandlerCompanion.resolvePath(path, record, request, resourceAccessor);
    }

    /**
     * Sends the raw resource. In order, it advertises byte ranges, raises any recorded
     * missing-record error, publishes the access flags, resolves the file and its MIME type,
     * evaluates If-Modified-Since, and then serves the whole file, one range, several ranges as
     * multipart, or a 416.
     */
    private void getContent(@NotNull ObjectRecord record, @NotNull HttpServletRequest request,
                            @NotNull HttpServletResponse response, @NotNull MissingRecordTracker missingRecordTracker,
                            boolean isCacheOff)
        throws IOException, IZoomException, CatalogException, CatalogRecordException {

        response.setHeader("Accept-Ranges", "bytes"); //byte ranges are always advertised

        // The tracker decides whether a missing record recorded during lookup must fail this
        // plain-content request; if it must, the response never reaches the file.
        if (missingRecordTracker.shouldGenerateError(RequestTypeEnum.IMG, DebugInfoEnum.NONE)) {
            throw new CatalogRecordException(CatalogRecordException.INVALID_CATALOG_RECORD, missingRecordTracker
                    .generateMissingRecordError(), missingRecordTracker.getMissingRecord(), null);
        }

        request.setAttribute("PathBasedAccess", missingRecordTracker.getPathBasedAccess());
        request.setAttribute("VirtualPathAccess", missingRecordTracker.getVirtualPathAccess());

        final ResourceAccessor.Resource resource = resolvePath(record, request);

        final scala.Option<String> contentType = StaticContentHandlerCompanion.resolveMimeType(resource, record, context);
        // No data is passed because the body is streamed from the resource; "unknown" stands in
        // when no MIME type could be determined.
        StaticContentHttpRequestHandler.setContentRequestAttributes(request, null, OptionUtil.getOr(contentType, "unknown"));

        // Truncated to whole seconds because HTTP dates carry second precision; 12345678 becomes
        // 12345000, matching the Last-Modified header sent by setCacheHeaders.
        final long lastModified = record.getLastModified() / 1000 * 1000;
        // Only exact equality suppresses the body, so a missing header (-1) or any other date
        // leads to a full send.
        boolean sendData = (ifModifiedSince(request) != lastModified);
        if (!sendData) {
            // The 304 status stays unless the Range branch below replaces it: an unsatisfiable
            // header sets 416, and a valid one with data to send sets 206.
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        }
        final long fileLength = resource.size();
        final List<LongRange> ranges = getRanges(request, fileLength);
        if (ranges == null) {//no Range header
            setCacheHeaders(record, response, isCacheOff, false);
            if (sendData) {
                setIsSendingData(request);
                HttpMultipartResponseUtil.sendWhole(response, resource, contentType);
            }
        } else if (ranges.isEmpty()) {//unsatisfiable Range header
            response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
            response.setHeader("Content-Range", "bytes */" + fileLength);
            response.getWriter().write("Requested Range not satisfiable");
        } else {//valid Range header
            validateRanges(ranges, fileLength);
            setCacheHeaders(record, response, isCacheOff, false);
            if (sendData) {
                setIsSendingData(request);
                // The content type is set only when the companion resolved one.
                for (String type : OptionUtil.iter(contentType)) {
                    response.setContentType(type);
                }
                // Sums the lengths of all ranges; it is used as Content-Length only in the
                // single-range case.
                final long totalLength = HttpMultipartResponseUtil.totalLength(
                        com.weldezo.is.scalautil.javautil.CollectionUtil.toSeq(ranges));
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                if (ranges.size() == 1) {// satisfiable single range
                    HttpMultipartResponseUtil.setContentLength(response, totalLength);
                    HttpMultipartResponseUtil.sendSinglePart(response, resource, ranges.get(0));
                } else if (ranges.size() > 1) {// satisfiable multiple ranges
                    HttpMultipartResponseUtil.sendMultipart(response, resource, contentType,
                            com.weldezo.is.scalautil.javautil.CollectionUtil.toSeq(ranges));
                }
            }
        }
    }

    /**
     * Reads the whole resource as text in the given encoding, wraps it as JSONP using the callback
     * and id, and writes it back in the same encoding. It repeats getContent's missing-record
     * check but does not handle ranges or conditional requests.
     */
    private void getJSONP(@NotNull ObjectRecord record, @NotNull HttpServletRequest request,
                          @NotNull HttpServletResponse response, @NotNull MissingRecordTracker missingRecordTracker,
                          @NotNull String jsonId, @NotNull String jsonHandler,
                          @NotNull TextEncodingTypeEnum textEncodingTypeEnum)
        throws IOException, IZoomException, CatalogException, CatalogRecordException {

        response.setHeader("Accept-Ranges", "bytes"); //byte ranges are always advertised

        if (missingRecordTracker.shouldGenerateError(RequestTypeEnum.STATIC_CONTENT, DebugInfoEnum.NONE)) {
            throw new CatalogRecordException(CatalogRecordException.INVALID_CATALOG_RECORD, missingRecordTracker
                    .generateMissingRecordError(), missingRecordTracker.getMissingRecord(), null);
        }

        request.setAttribute("PathBasedAccess", missingRecordTracker.getPathBasedAccess());
        request.setAttribute("VirtualPathAccess", missingRecordTracker.getVirtualPathAccess());
        final ResourceAccessor.Resource resource = resolvePath(record, request);

        // The size check comes before reading, so an oversized resource is never loaded into
        // memory.
        if(resource.size() > maxJsonFileSize) {
            throw new IZoomException(IZoomException.INVALID_REQUEST, " File exceeded size limits (<2MB) ");
        }

        final String data = readValidateEncodings(resource,textEncodingTypeEnum);

        final String contentType = MimeTypeEnum.TEXT_JAVASCRIPT.toString();
        response.setContentType(contentType);
        // The encoding reaching this method is always UTF_8 because checkEncodingType ran first,
        // so this charset matches the bytes written below.
        response.setCharacterEncoding("UTF-8");

        StaticContentHttpRequestHandler.setContentRequestAttributes(request, null, contentType);
        final String content = JsonResponse.generateJSONP(TextResponseGenerator.callbackToOption(jsonHandler), data, jsonId);
        response.getOutputStream().write(content.getBytes(textEncodingTypeEnum.toString()));
    }

    /**
     * Decodes the whole stream into one string with the given charset; withCloseable closes the
     * reader after the function returns.
     */
    private String readValidateEncodings(@NotNull ResourceAccessor.Resource resource,
                                         @NotNull TextEncodingTypeEnum textEncodingTypeEnum) throws IZoomException {
        Function1<BOMInputStreamReader,String> function1 = new AbstractFunction1<BOMInputStreamReader,String>(){
            @Override
            public String apply(BOMInputStreamReader in) {
                return StreamUtil.readString(in);
            }
        };
        return ExecutionUtil.withCloseable(new BOMInputStreamReader(resource.getInput(),textEncodingTypeEnum.toString()), function1);
    }

    /**
     * Sets Expires to now plus the chosen expiration, in milliseconds. The catalog's non-image
     * expiration is used for property-style responses, and the record's own expiration otherwise.
     * -1 suppresses the header, and values are capped at 365 days (31536000000 ms), so a two-day
     * expiration gives now plus 172800000.
     */
    private static void setExpiration(ObjectRecord record, HttpServletResponse response, boolean useNonImgExpiration) {
        final long expiration;
        if (useNonImgExpiration) {
            expiration = record.getCatalog().getNonImgExpiration();
        } else {
            expiration = record.getExpiration();
        }
        if (expiration != -1) {
            // capped at one year
            response.setDateHeader("Expires", System.currentTimeMillis() + Math.min(expiration, 31536000000L));
        }
    }

    /**
     * Applies rule-supplied headers in list order: SET replaces any earlier value of the header
     * and ADD appends another, so a SET after an ADD of the same name leaves only the SET value.
     */
    private static void setCustomHeaders(RuleSetResults ruleSetResults,
                                                    HttpServletResponse response) {
        List<HTTPHeader> origHeaders = ruleSetResults.customHeaders;
        for (HTTPHeader entry : origHeaders) {
            String headerName = entry.getName();
            String headerValue = entry.getValue();
            final HTTPHeader.ModPolicy modPolicy = entry.getModPolicy();
            switch (modPolicy) {
                case SET:
                    response.setHeader(headerName, headerValue);
                    break;
                case ADD:
                    response.addHeader(headerName, headerValue);
                    break;
                default:
                    assert false;
                    break;
            }
        }
    }

    private static String booleanToString(boolean b) {
        return b ? "1" : "0";
    }

    /**
     * Handles a request without a query whose path ends in a supported media-set extension. It
     * looks up both an IS and a STATIC record under the path without that extension. If one
     * qualifies, it rewrites the request to the image servlet with a query derived from the
     * extension and forwards it there. It returns true only when it forwarded.
     */
    private boolean handleMbrSetForward(@NotNull HttpServletRequest req, @NotNull HttpServletResponse resp,
                                        @NotNull String netPath, @NotNull ServletRequestAccess queryAccess,
                                        @NotNull Catalog rootCatalog) throws IOException, CatalogException, ServletException {
        if (!queryAccess.isEmpty()) {
            return false;
        }
        final int lastDot = netPath.lastIndexOf('.');
        // lastDot > 0 requires at least one character before the dot; for "videos/clip.m3u8", ext
        // is ".m3u8" (dot included) and the stripped path is "videos/clip".
        if (lastDot > 0) {
            String ext = netPath.substring(lastDot);
            String netPathStripped = netPath.substring(0, lastDot);
            if (MBRSetResponseGenerator.isExtensionSupported(ext)) {
                final ObjectRecord staticRecord = rootCatalog.getRecord(netPathStripped, ObjectTypeEnum.STATIC);
                final ObjectRecord imageRecord = rootCatalog.getRecord(netPathStripped, ObjectTypeEnum.IS);
                Option<ObjectRecord> objectRecordToUse = chooseMbrSetRecord(imageRecord, staticRecord);
                if (objectRecordToUse.isDefined()) {
                    final String mbrSetQuery = MBRSetResponseGenerator.deriveQueryPathFromExt(ext);
                    String url = AbstractImageServingServlet.buildTransformedRequest(ForwardToEnum.IMAGE, netPathStripped,
                            mbrSetQuery);
                    // These attributes make the forwarded request look rewritten to the image
                    // servlet, the same way handleRequest marks rule rewrites.
                    req.setAttribute("Context", ForwardToEnum.IMAGE);
                    req.setAttribute("TransformedUrl",url);
                    AbstractImageServingServlet.handleRequest(req, resp,
                            AbstractImageServingServlet.getServletByPath(context, url));
                    return true;
                }
            }
        }
        return false; // not handled
    }

    /**
     * Prefers the image record, but only when it is real and is a video set; otherwise it takes
     * the static record if it is real. When both are substitutes it returns none, and the request
     * continues down the normal static path.
     */
    @NotNull
    private Option<ObjectRecord> chooseMbrSetRecord(@NotNull ObjectRecord imageRecord, @NotNull ObjectRecord staticRecord) {
        //find out if video set
        Option<ObjectRecord> objectRecordToUse = Option.none();
        if(!imageRecord.isSubstitute() && AssetType.isVideoSet(imageRecord.getAssetType())) {
            objectRecordToUse = Option.some(imageRecord);
        } else if(!staticRecord.isSubstitute()) {
            objectRecordToUse = Option.some(staticRecord);
        }
        return objectRecordToUse;
    }

    /**
     * With caching off, neither Expires nor Last-Modified is sent. Last-Modified is truncated to
     * whole seconds so it compares equal with the If-Modified-Since value a client echoes back.
     */
    private static void setCacheHeaders(@NotNull ObjectRecord record, @NotNull HttpServletResponse response,
                                        boolean isCacheOff, boolean useNonImgExpiration) {
        if (!isCacheOff) {
            setExpiration(record, response, useNonImgExpiration);
            response.setDateHeader("Last-Modified", record.getLastModified() / 1000 * 1000);
        }
    }

    /**
     * Raises a flag that other code placed on the request before this handler ran. It is set just
     * before a body is written, and is skipped when no such attribute exists.
     */
    private static void setIsSendingData(@NotNull HttpServletRequest request) {
        final AtomicBoolean isThreadSendingData = ((AtomicBoolean)request.getAttribute(
                "ThreadIsSendingData"));
        //isThreadSendingData may be null
        if (isThreadSendingData != null) {
            isThreadSendingData.set(true);
        }
    }
}
