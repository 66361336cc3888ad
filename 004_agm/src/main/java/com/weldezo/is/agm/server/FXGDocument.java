/*
 * Loads an FXG document from a record's file or from given content, parses it into a DOM and wraps
 * each bitmap element in a BitmapGraphic, whose cache tokens, expirations and modification times
 * fold into the document's own. Callers then use getResponse, getContextResponse or getContext.
 * The first and last of these go through send, which runs process once to rewrite bitmap
 * attributes, serializes the DOM, attaches the fonts used and posts the result to a pooled AGM
 * server connection. Render replies are cached on disk and on the cache servers, under a key built
 * from the document's token and the query.
 */
package com.weldezo.is.agm.server;

import com.weldezo.is.agm.AgmServerRequest;
import com.weldezo.is.agm.Exceptions.NestedLevelException;
import com.weldezo.is.agm.FXGDOMProcessingException;
import com.weldezo.is.agm.tags.BitmapGraphic;
import com.weldezo.is.agm.util.DOMParentElementTracker;
import com.weldezo.is.agm.util.FXGUtils;
import com.weldezo.is.cacheserver.shared.CacheServerAccess;
import com.weldezo.is.cacheserver.shared.CacheServerCacheEntry;
import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.TextResponseGenerator;
import com.weldezo.is.provider.TextResponseTypeEnum;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.FXGContext;
import com.weldezo.is.sleng.FontId;
import com.weldezo.is.sleng.FontSpec;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.ServerCacheUseEnum;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.diskcache.Cache;
import com.weldezo.is.util.diskcache.CacheAccess;
import com.weldezo.is.util.diskcache.CacheKey;
import com.weldezo.is.util.diskcache.DigestKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static com.weldezo.is.provider.ResponseData.createResponseData;
import static com.weldezo.is.provider.ResponseData.createResponseMessage;

/**
 * An FXG document: a Graphic root whose version attribute gives its FXG version and whose
 * viewWidth and viewHeight its size in points. Opening it resolves its bitmaps (BitmapImage,
 * BitmapGraphic in FXG 1), nested FXG documents among them, and their cache tokens; processing
 * points each bitmap at its raw file or image server URL and embeds the nested documents. It is
 * rendered by an AGM server of its version, through the server caches.
 */
public class FXGDocument {
    private static final Logger LOGGER = Logger.getLogger(FXGDocument.class.getName());
    /**
     * Scanned in this order, so bitmaps holds every BitmapImage before any BitmapGraphic, and the
     * two lists below stay in step.
     */
    private static final String[] BITMAP_ELEMENTS = {"BitmapImage", "BitmapGraphic"};
    /**
     * Client name under which renders are stored on and fetched from the cache servers.
     */
    private static final String CACHE_CLIENT = "Agm";

    @NotNull
    private final AGMRequest request;
    @Nullable
    private final BitmapGraphic parent;
    @NotNull
    private final Document dom;
    @NotNull
    private final AGMRequest.FxgVersion version;
    private final long fxgSize;
    private final double width;
    private final double height;
    /**
     * Parallel to bitmaps: entry i here is the DOM element of bitmaps entry i, and process relies
     * on that pairing.
     */
    @NotNull
    private final List<Element> bitmapElements = new ArrayList<Element>();
    @NotNull
    private final List<BitmapGraphic> bitmaps = new ArrayList<BitmapGraphic>();
    /**
     * MD5 over the raw source bytes and every bitmap's token, so a change in a nested bitmap
     * changes the document's token too.
     */
    @NotNull
    private final String cacheToken;
    /**
     * When the document expires, in milliseconds since 1970; -1 for no expiration.
     */
    private long timeToLive = -1;
    /**
     * True for file-based documents or when any bitmap asks for it; only then does a response
     * carry lastModified.
     */
    private boolean useLastModified;
    /**
     * Latest modification time of the file, the record and all bitmaps.
     */
    private long lastModified;
    private boolean processed;
    /**
     * Status of the last AGM server reply, set by send and read by getResponse and getContext.
     */
    private int responseCode;

    /**
     * The document of the request's record.
     */
    public FXGDocument(@NotNull AGMRequest request) throws Exception {
        this(request, null, null);
    }

    /**
     * The document of the request's record, embedded as a bitmap of another one.
     */
    public FXGDocument(@NotNull AGMRequest request, @NotNull BitmapGraphic parent) throws Exception {
        this(request, parent, null);
    }

    /**
     * A content story of pagination.
     */
    public FXGDocument(@NotNull AGMRequest request, @NotNull String contentFxg) throws Exception {
        this(request, null, contentFxg);
    }

    /**
     * Reads the source, parses it, reads the version and size from the root, builds the bitmaps
     * while this path sits on the tracker's list, then derives the cache token. A content story
     * has no file, so it has no modification time, no expiration and no self-nesting check.
     */
    private FXGDocument(@NotNull AGMRequest request, @Nullable BitmapGraphic parent, @Nullable String contentFxg)
            throws Exception {
        this.request = request;
        this.parent = parent;
        final ObjectRecord record = request.getRecord();
        final byte[] data;
        final String path = record.getImagePath();
        // The paths of documents currently being opened; nested documents consult it through their
        // BitmapGraphic.
        final ArrayList<String> parents = DOMParentElementTracker.get();
        if (contentFxg != null) {
            data = contentFxg.getBytes("UTF-8");
        } else {
            if (path == null) {
                throw new FXGDOMProcessingException("No FXG document for " + record.getName(), null);
            }
            // A path already on the list means the document embeds itself, directly or through
            // other documents, which would otherwise recurse without end.
            if (parents.contains(path)) {
                throw new NestedLevelException("FXG document nested in itself: " + path);
            }
            final File file = FXGUtils.findFxgFile(path);
            data = FileUtils.readFileToByteArray(file);
            lastModified = Math.max(file.lastModified(), record.getLastModified());
            useLastModified = true;
            // The record's expiration is a span in milliseconds; for example, 60000 becomes the
            // current time plus one minute.
            if (record.getExpiration() > 0) {
                timeToLive = System.currentTimeMillis() + record.getExpiration();
            }
        }
        fxgSize = data.length;
        dom = parse(data);
        final Element root = dom.getDocumentElement();
        // Only the tag's ending is checked.
        if (!root.getTagName().endsWith("Graphic")) {
            throw new FXGDOMProcessingException("Not an FXG document: " + (path != null ? path : "content story"), null);
        }
        // A version starting with "1" (such as "1.0") selects FXG 1. Anything else, including a
        // missing attribute, selects FXG 2.
        version = root.getAttribute("version").startsWith("1") ? AGMRequest.FxgVersion.FXG_ONE : AGMRequest.FxgVersion.FXG_TWO;
        // A missing or non-numeric size gives 0, which makes sizeParameters return "".
        width = parseSize(root, "viewWidth", "width");
        height = parseSize(root, "viewHeight", "height");

        // A content story pushes an empty entry, so the pop in finally always removes exactly what
        // was pushed here.
        parents.add(path != null && contentFxg == null ? path : "");
        try {
            final long threadId = Thread.currentThread().getId();
            for (String name : BITMAP_ELEMENTS) {
                final NodeList elements = dom.getElementsByTagName(name);
                for (int i = 0; i < elements.getLength(); i++) {
                    final Element element = (Element) elements.item(i);
                    bitmapElements.add(element);
                    // Each bitmap's ID is its index in bitmaps, as a string ("0", "1", ...). It
                    // also receives this document and the opening thread's id.
                    bitmaps.add(new BitmapGraphic(element, record.getCatalog(), request, String.valueOf(bitmaps.size()), this,
                                                  threadId));
                }
            }
        } finally {
            // Popped even when a bitmap fails, so the list does not keep this path after the
            // constructor exits.
            parents.remove(parents.size() - 1);
        }

        final Vector<byte[]> tokens = new Vector<byte[]>();
        tokens.add(data);
        for (BitmapGraphic bitmap : bitmaps) {
            if (bitmap.getCacheToken() != null) {
                tokens.add(bitmap.getCacheToken().getBytes("UTF-8"));
            }
            if (bitmap.getTimeToLive() > 0) {
                // Keeps the earliest positive expiration. For example, -1 and a bitmap's 3000 give
                // 3000; 5000 and 3000 give 3000.
                timeToLive = timeToLive > 0 ? Math.min(timeToLive, bitmap.getTimeToLive()) : bitmap.getTimeToLive();
            }
            useLastModified |= bitmap.getUseLastModified();
            lastModified = Math.max(lastModified, bitmap.getLastModified());
        }
        cacheToken = FXGUtils.createMD5String(tokens);
    }

    @NotNull
    private static Document parse(@NotNull byte[] data) throws FXGDOMProcessingException {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            throw new FXGDOMProcessingException("Unable to parse FXG document", e);
        }
    }

    private static double parseSize(@NotNull Element root, @NotNull String name, @NotNull String alternative) {
        // The alternative attribute is used only when the first is absent, not when it is
        // unparseable.
        final String value = root.hasAttribute(name) ? root.getAttribute(name) : root.getAttribute(alternative);
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Resolves the bitmaps (on threads of their own with enableMultithreadedBitmaps) and writes their
     * sources and sizes into the document; done once.
     */
    public synchronized void process() throws Exception {
        // Synchronized with the processed flag, so concurrent callers run the bitmaps once. After
        // a failure the flag stays false and the next call retries.
        if (processed) {
            return;
        }
        // Threads are used only with more than one bitmap. Every thread is joined before any
        // result is read.
        if (FXGConfig.config.getEnableMultithreadedBitmaps() && bitmaps.size() > 1) {
            final List<Thread> threads = new ArrayList<Thread>();
            for (BitmapGraphic bitmap : bitmaps) {
                final Thread thread = new Thread(bitmap, "FXG bitmap " + bitmap.getID());
                thread.start();
                threads.add(thread);
            }
            for (Thread thread : threads) {
                thread.join();
            }
        } else {
            for (BitmapGraphic bitmap : bitmaps) {
                bitmap.run();
            }
        }
        for (int i = 0; i < bitmaps.size(); i++) {
            final BitmapGraphic bitmap = bitmaps.get(i);
            // The first failed bitmap in list order is thrown. Attributes of the bitmaps before it
            // are already written by then.
            if (bitmap.getLastException() != null) {
                throw bitmap.getLastException();
            }
            final BitmapGraphic.BitmapGraphicUpdate update = bitmap.getBitmapGraphicUpdate();
            final Element element = bitmapElements.get(i);
            element.setAttribute("source", update.getSource());
            // Width and height are written only when both are positive, while the scales are
            // always written.
            if (update.getWidth() > 0 && update.getHeight() > 0) {
                element.setAttribute("width", String.valueOf(update.getWidth()));
                element.setAttribute("height", String.valueOf(update.getHeight()));
            }
            element.setAttribute("scaleX", String.valueOf(update.getScaleX()));
            element.setAttribute("scaleY", String.valueOf(update.getScaleY()));
        }
        processed = true;
    }

    /**
     * The document as it stands, as XML.
     */
    @NotNull
    public String getFXGFromDOM() throws Exception {
        // Serializes the DOM as it stands, without an XML declaration, so bitmap rewrites appear
        // only after process has run.
        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        final StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(dom), new StreamResult(out));
        return out.toString();
    }

    /**
     * The render (or validation, pagination) the query asks for: from the disk cache or the cache
     * servers when they hold it, else from an AGM server, which a render is then cached from.
     */
    @NotNull
    public Response getResponse(@NotNull ProcessingStatus status, @NotNull Cache cache,
                                @NotNull CacheServerAccess cacheServerAccess) throws Exception {
        final QueryProcessor query = request.getQueryProcessor();
        final QueryProcessor.AGMServerRequestType type = query.getAgmServerRequestType();
        // && binds tighter than ||, so any Render type counts, and any Paginate type except plain
        // Paginate. For example, RenderAndSave renders and Validate does not.
        final boolean render = type.name().startsWith("Render") || type.name().startsWith("Paginate") && type != QueryProcessor.AGMServerRequestType.Paginate;
        final String parameters = sizeParameters();
        // Saving to a file bypasses both caches.
        final boolean cached = render && !query.IsSaveToFile();
        // Cache server entries are grouped by the catalog's root id, and an empty root id falls
        // back to a fixed name.
        final String company = request.getRecord().getCatalog().getRootId().isEmpty() ? "UnknownCompanyName"
                               : request.getRecord().getCatalog().getRootId();
        final CacheKey key = cacheKey(type, parameters);
        byte[] data = null;
        ServerCacheUseEnum cacheUse = ServerCacheUseEnum.IGNORED;
        CacheAccess entry = cached ? cache.lookup(key) : null;
        try {
            // Lookup order: disk cache, then cache servers, then the AGM server.
            if (entry != null && entry.isCacheHit()) {
                data = (byte[]) entry.getPayload();
                cacheUse = ServerCacheUseEnum.REUSED;
                responseCode = 200;
            } else if (cached) {
                final CacheServerCacheEntry serverEntry = cacheServerAccess.get(CACHE_CLIENT, company, key);
                if (serverEntry.getData() != null) {
                    data = serverEntry.getData();
                    // A cache server hit is copied into the disk entry below.
                    cacheUse = ServerCacheUseEnum.CACHE_SERVER_CREATED;
                    responseCode = 200;
                }
            }
            if (data == null) {
                data = send(type, parameters);
                // Only successful replies are stored, so error replies are fetched again next
                // time.
                if (cached && responseCode == 200) {
                    cacheServerAccess.put(CACHE_CLIENT, company, key, data, lastModified);
                    cacheUse = ServerCacheUseEnum.CREATED;
                }
            }
            // Fills the disk entry on a cache server hit or a fresh render, but not on a disk hit.
            if (entry != null && responseCode == 200 && cacheUse != ServerCacheUseEnum.REUSED) {
                entry.setPayload(data);
                entry.setLastModified(lastModified);
            }
        } finally {
            if (entry != null) {
                // Disposed on every path, including exceptions from the cache servers or the AGM
                // server.
                entry.dispose();
            }
        }
        final MimeTypeEnum mimeType = type == QueryProcessor.AGMServerRequestType.Validate
                                      || type == QueryProcessor.AGMServerRequestType.ValidatePagination
                                      ? MimeTypeEnum.TEXT_PLAIN
                                      : FXGUtils.getMimeTypeExt(render, query.getFormat(), responseCode, query.IsSaveToFile());
        final Response response = new Response().setData(createResponseData(data, mimeType)).setStatus(responseCode)
            .setRequestType(RequestTypeEnum.IMG).setServerCacheUse(cacheUse)
            .setClientCacheUse(query.getCacheOnClient() && responseCode == 200 ? CacheEnum.ON : CacheEnum.OFF)
            .setExpiration(timeToLive);
        if (useLastModified) {
            response.setLastModified(lastModified);
        }
        return response;
    }

    /**
     * The document's context as text in the format of req=fvctx,FORMAT: its FXG version, size in
     * points and version key.
     */
    @NotNull
    public Response getContextResponse(@NotNull ProcessingStatus status) throws Exception {
        // Answers from the parsed document alone, without processing bitmaps or contacting an AGM
        // server.
        final QueryProcessor query = request.getQueryProcessor();
        final TextResponseTypeEnum format = query.getRequestFormat() == null ? TextResponseTypeEnum.TEXT : query.getRequestFormat();
        final Properties props = new Properties();
        props.setProperty("fxg.version", version == AGMRequest.FxgVersion.FXG_ONE ? "1" : "2");
        props.setProperty("fxg.width", String.valueOf(width));
        props.setProperty("fxg.height", String.valueOf(height));
        // The cache token as version key lets a client notice when the document or any bitmap
        // changed.
        props.setProperty("fxg.versionKey", cacheToken);
        final byte[] data = TextResponseGenerator.generate(props, format, query.getID(), query.getHandler());
        return new Response().setData(createResponseMessage(new String(data, "UTF-8"), format.getMimeType()))
            .setRequestType(RequestTypeEnum.FVCTX).setExpiration(timeToLive)
            .setClientCacheUse(query.getCacheOnClient() ? CacheEnum.ON : CacheEnum.OFF);
    }

    /**
     * The document for an FXG layer: rendered as PNG by an AGM server into the image server's save
     * folder (once for each version and size), which the image server opens.
     */
    @NotNull
    public FXGContext getContext() throws Exception {
        final String parameters = sizeParameters() + "&fmt=png";
        final File folder = new File(FXGConfig.config.getImageServerSaveDirectory()).getAbsoluteFile();
        // The name hashes the token plus the size, so each version and size gets its own PNG. An
        // existing file is reused without calling the AGM server.
        final File file = new File(folder, FXGUtils.createMD5Filename((cacheToken + parameters).getBytes("UTF-8")) + ".png");
        if (!file.isFile()) {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Unable to create " + folder);
            }
            final byte[] reply = send(QueryProcessor.AGMServerRequestType.RenderAndSave,
                                      parameters + "&saveFile=" + FXGUtils.ISURLEncode(file.getPath()));
            // Fails when the server reports an error or wrote no file, and includes the server's
            // reply text.
            if (responseCode != 200 || !file.isFile()) {
                throw new IOException("AGM server did not render " + request.getRecord().getImagePath() + ": "
                                      + new String(reply, "UTF-8"));
            }
        }
        final URL url = file.toURI().toURL();
        return new FXGContext() {
            @NotNull
            public URL getImageURL() {
                return url;
            }
        };
    }

    /**
     * The size of a raster render in pixels (the document at the resolution, fitted to wid= and
     * hei=, else into the catalog's default size, and within its maximum size) as AGM server
     * parameters; "" for a document without a size.
     */
    @NotNull
    private String sizeParameters() {
        // Example: 200 by 100 points at resolution 144 gives w=400 and h=200. wid=100 alone gives
        // scale 0.25, so wid=100&hei=50. With no wid or hei and a default of 300 by 300, the scale
        // is min(1, 0.75, 1.5)=0.75, giving 300 by 150.
        final QueryProcessor query = request.getQueryProcessor();
        final double w = width * query.getImageResolution() / 72.0;
        final double h = height * query.getImageResolution() / 72.0;
        if (w <= 0 || h <= 0) {
            return "";
        }
        double scale = 1;
        final int wid = query.getWidth();
        final int hei = query.getHeight();
        final Size defaultPix = query.getDefaultPix();
        final Size maxPix = query.getMaxPix();
        if (wid > 0 || hei > 0) {
            scale = Math.min(wid > 0 ? wid / w : Double.MAX_VALUE, hei > 0 ? hei / h : Double.MAX_VALUE);
        } else if (defaultPix != null && defaultPix.width > 0 && defaultPix.height > 0) {
            // The default size is capped at scale 1, so it only shrinks, whereas wid= and hei= can
            // enlarge.
            scale = Math.min(1, Math.min(defaultPix.width / w, defaultPix.height / h));
        }
        if (maxPix != null && maxPix.width > 0 && maxPix.height > 0) {
            // The maximum size caps the scale whichever way it was chosen.
            scale = Math.min(scale, Math.min(maxPix.width / w, maxPix.height / h));
        }
        // Each side is rounded and kept at least 1 pixel.
        return "wid=" + Math.max(1, Math.round(w * scale)) + "&hei=" + Math.max(1, Math.round(h * scale));
    }

    /**
     * The document's version key and what the query asks of the render.
     */
    @NotNull
    private CacheKey cacheKey(@NotNull QueryProcessor.AGMServerRequestType type, @NotNull String parameters) throws Exception {
        final QueryProcessor query = request.getQueryProcessor();
        final MessageDigest digest = MessageDigest.getInstance("MD5");
        // Fields are joined by newlines, so a change in any query value that affects the render
        // yields a different key.
        digest.update((cacheToken + '\n' + type + '\n' + query.getFormat() + '\n' + query.getPixelType() + '\n'
                       + query.getImageResolution() + '\n' + parameters + '\n' + query.getJobOptionModifier() + '\n'
                       + query.getBitmapTileSize() + '\n' + query.getEmbeddedFxgs()).getBytes("UTF-8"));
        return DigestKey.createDigestKey(digest);
    }

    /**
     * Processes the document and has an AGM server of its version answer it; the status is kept in
     * responseCode. A server that does not answer is stopped.
     */
    @NotNull
    private byte[] send(@NotNull QueryProcessor.AGMServerRequestType type, @NotNull String parameters) throws Exception {
        // Processing first puts the bitmap sources and sizes into the DOM before it is serialized.
        process();
        request.setFxg(getFXGFromDOM());
        request.setFontsUsed(getFontsUsed());
        // Pooled connection for the document's FXG version.
        AgmServerRequest server = AgmConnectionManager.getConnection(version, false);
        try {
            final AgmConnection connection = new AgmConnection(server.getServerURL(type), parameters);
            final byte[] data = connection.getResponseFromAgmSrv(request);
            // If the call throws, responseCode keeps its earlier value.
            responseCode = connection.getResponseCode();
            return data;
        } catch (AGMServerResponseException e) {
            // The connection is invalidated and cleared, so the finally passes null instead of
            // returning it to the pool. After other exceptions the connection is returned as
            // usual.
            AgmConnectionManager.invalidateConnection(server);
            server = null;
            LOGGER.log(Level.FINER, e.getMessage(), e.getCause());
            throw e;
        } finally {
            AgmConnectionManager.returnConnection(server);
        }
    }

    /**
     * The fonts of the catalog that the document's text and its nested documents name (fontFamily,
     * fontWeight bold, fontStyle italic).
     */
    @NotNull
    public Map<FontId, FontSpec> getFontsUsed() {
        // With no catalog fonts the element scan is skipped, but fonts of nested documents are
        // still merged.
        final Map<FontId, FontSpec> result = new HashMap<FontId, FontSpec>();
        final Map<FontId, FontSpec> fonts = request.getRecord().getFonts();
        final NodeList elements = dom.getElementsByTagName("*");
        for (int i = 0; fonts != null && i < elements.getLength(); i++) {
            final Element element = (Element) elements.item(i);
            if (element.hasAttribute("fontFamily")) {
                final FontId id = FontId.createFontId(element.getAttribute("fontFamily"),
                                                      "bold".equals(element.getAttribute("fontWeight")),
                                                      "italic".equals(element.getAttribute("fontStyle")));
                // Tries the exact family, weight and style, then the base font. For example, a
                // bold "Arial" with no bold entry maps to plain Arial, still keyed by the bold id.
                final FontSpec font = fonts.containsKey(id) ? fonts.get(id) : fonts.get(id.getBaseFontId());
                if (font != null) {
                    result.put(id, font);
                }
            }
        }
        for (BitmapGraphic bitmap : bitmaps) {
            final Map<FontId, FontSpec> nested = bitmap.getFontsUsed();
            if (nested != null) {
                // Nested documents' entries overwrite this document's for equal ids.
                result.putAll(nested);
            }
        }
        return result;
    }

    @NotNull
    public String getCacheToken() {
        return cacheToken;
    }

    /**
     * An absolute time in milliseconds, or -1; it is not a remaining span.
     */
    public long getTimeToLive() {
        return timeToLive;
    }

    public boolean getUseLastModified() {
        return useLastModified;
    }

    public long getLastModified() {
        return lastModified;
    }

    @NotNull
    public AGMRequest.FxgVersion getVersion() {
        return version;
    }

    /**
     * The size of the document's source in bytes.
     */
    public long getFxgSize() {
        return fxgSize;
    }

    @Nullable
    public BitmapGraphic getParent() {
        return parent;
    }
}
