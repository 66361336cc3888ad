/*
 * Turns one bitmap-like graphic element of an FXG document into a replacement that embeds either a
 * raster image or a separately compiled nested FXG document. The constructor does all of the
 * resolution work up front. It reads the element's size, scale and fit attributes, and it
 * classifies the source through catalog lookups or a pagination content document. It then fixes
 * the caching metadata (cache token, time to live, last modified), which can mean calls to the
 * image server. Later, run() executes process(), which stores a BitmapGraphicUpdate or records the
 * thrown exception. Callers read the result through getBitmapGraphicUpdate() and
 * getLastException() once run() has finished.
 */
package com.weldezo.is.agm.tags;

import com.weldezo.is.agm.Exceptions.BitmapGraphicException;
import com.weldezo.is.agm.Exceptions.BitmapGraphicMaxPixException;
import com.weldezo.is.agm.Exceptions.NestedLevelException;
import com.weldezo.is.agm.server.AGMRequest;
import com.weldezo.is.agm.server.FXGConfig;
import com.weldezo.is.agm.server.FXGDocument;
import com.weldezo.is.agm.server.QueryProcessor;
import com.weldezo.is.agm.util.AgmUrlDownloader;
import com.weldezo.is.agm.util.FXGUtils;
import com.weldezo.is.agm.util.HttpPuller;
import com.weldezo.is.agm.util.HttpPullerResponse;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.ModifierList;
import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.provider.ruleset.Rule;
import com.weldezo.is.sleng.FontId;
import com.weldezo.is.sleng.FontSpec;
import com.weldezo.is.util.Factory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements Runnable so that processing can happen on a worker thread. Construction has to finish
 * first, because process() relies on type, record, source and fxgdoc having been set by init().
 */
public class BitmapGraphic implements Runnable {

    public enum GraphicType {
        IMAGE,
        FXG
    }

    private static final Logger LOGGER = Logger.getLogger(BitmapGraphic.class.getName());

    /**
     * Stays 0.0 when the attribute is missing or cannot be parsed, and a zero width or height
     * forces the fit mode to "clip".
     */
    private double width = 0.0;
    private double height = 0.0;
    private String source;
    /**
     * Defaults to 1.0. The sign of each scale encodes a flip, which processFXG and processRaster
     * keep as ±1 in the update while folding the magnitude into width and height.
     */
    private double scaleX = 1.0;
    private double scaleY = 1.0;

    private GraphicType type;
    private Catalog catalog;
    private FXGDocument fxgdoc;
    private AGMRequest request;
    private ObjectRecord record;
    /**
     * Holds the resolved fit mode passed to the image server. init() always overwrites it,
     * starting from "stretch".
     */
    private String s7Fit = "";
    private String originalSource = "";
    /**
     * Counts failed fvctx requests for this instance. It is only ever incremented, so it limits
     * the attempts across the object's whole life.
     */
    private int cacheErrorRetries = 0;
    private String elementIDString ="";
    /**
     * Set directly in resolveSource for catalog IS assets. Otherwise buildCacheToken fills it,
     * either from the fvctx response or from the nested document.
     */
    String cacheToken;

    String id;
    private FXGDocument parent;
    private boolean paginationEnabled = false;

    private static final String NESTED_FXG_ID = "NESTEDFXG.";
    private static final String CONTENT_FXG_ID = "contentStory.";

    /**
     * Remains null until run() completes without an exception.
     */
    private BitmapGraphicUpdate bitmapUpdate_;

    /**
     * Holds whatever process() threw during run(), so a caller has to check it because run()
     * itself never propagates the failure.
     */
    private Exception lastException_ = null;


    /**
     * Swallows every exception into lastException_, so the executing thread never sees a failure
     * from processing.
     */
    public void run() {
        try {
            process();
        } catch (Exception e) {
            lastException_ = e;
        }
    }

    /**
     * These three values are filled by one of four paths: the nested document, the IS record
     * (expiration plus current time), the image server response headers, or the fallback of -1 and
     * now.
     */
    private long timeToLive_;
    private boolean useLastModified_;
    private long lastModified_;

    /**
     * Used to track the original thread that kicked off the raw file requests
     */
    private long parentThreadID;

    /**
     * A single factory shared by all instances; each request takes its own HttpPuller from it.
     */
    private static Factory<HttpPuller> factory = HttpPuller.httpPullerFactory(10000, 5000);


    /**
     * Work that can block happens here, including catalog lookups, nested FXG parsing and image
     * server requests, and any failure surfaces as a constructor exception.
     */
    public BitmapGraphic(Element graphicElement, Catalog catalog, AGMRequest request, String id, FXGDocument parent, long parentThreadID) throws BitmapGraphicException, NestedLevelException {

        this.catalog = catalog;
        this.request = request;
        this.id = id;
        this.parent = parent;
        this.parentThreadID = parentThreadID;
        init(graphicElement);
    }

    /**
     * The order matters: pagination detection may set type to FXG before resolveSource runs, the
     * fit mode is final before resolution, and buildCacheToken needs both type and fxgdoc to be
     * ready.
     */
    private void init(Element graphicElement) throws BitmapGraphicException, NestedLevelException {

        String contentFxg = null;
        boolean isReferringToContentFxg = false;

        // DOM getAttribute returns an empty string for a missing attribute, so elementIDString is
        // "" when the element carries no s7:elementID.
        elementIDString = graphicElement.getAttribute("s7:elementID");
        QueryProcessor.AGMServerRequestType agmServerRequestType =  this.request.getQueryProcessor().getAgmServerRequestType();

        //Pagination flows
        if((agmServerRequestType == QueryProcessor.AGMServerRequestType.Paginate ||
                agmServerRequestType == QueryProcessor.AGMServerRequestType.PaginateAsPDF ||
                agmServerRequestType == QueryProcessor.AGMServerRequestType.PaginateAsSWF ||
                agmServerRequestType == QueryProcessor.AGMServerRequestType.PaginateAsRaster ||
                agmServerRequestType == QueryProcessor.AGMServerRequestType.ValidatePagination) &&
                graphicElement.hasAttribute("s7:elementID") && (graphicElement.hasAttribute("s7:storyIndex") && graphicElement.hasAttribute("s7:frameIndex"))) {
            paginationEnabled = true;
            String frameIndex = graphicElement.getAttribute("s7:frameIndex");
            // Only frame index "0" maps to a pagination content document. Other frames still count
            // as pagination-enabled but resolve their source normally.
            if(frameIndex.equals("0")) {
                contentFxg = this.request.getQueryProcessor().getContentFxg(CONTENT_FXG_ID + elementIDString);
                // A content key that the query parameters leave empty aborts construction, with
                // the key name as the exception message.
                if(contentFxg.length() < 1) {
                    LOGGER.log(Level.SEVERE, "Failed to specify " + CONTENT_FXG_ID + elementIDString + "in the query parameters");
                    throw new BitmapGraphicException(CONTENT_FXG_ID + elementIDString);
                }
                isReferringToContentFxg = true;
                type = GraphicType.FXG;
            }
        }

        source = graphicElement.getAttribute("source");

        // An empty or non-numeric attribute makes parseDouble throw NumberFormatException, so the
        // default value set at the field stays.
        try {
            width = Double.parseDouble(graphicElement.getAttribute("width"));
        } catch (NumberFormatException nfe) {
            // keep default width
        }

        try {
            height = Double.parseDouble(graphicElement.getAttribute("height"));
        } catch (NumberFormatException nfe) {
            // keep default height
        }

        try {
            scaleX = Double.parseDouble(graphicElement.getAttribute("scaleX"));
        } catch (NumberFormatException nfe) {
            // keep default scaleX
        }

        try {
            scaleY = Double.parseDouble(graphicElement.getAttribute("scaleY"));
        } catch (NumberFormatException nfe) {
            // keep default scaleY
        }

        // The precedence is that a non-empty s7:fit wins, otherwise fillMode "scale" (any case)
        // becomes "stretch" and any other non-empty fillMode is used verbatim. For example,
        // fillMode="repeat" yields "repeat", which resolveImageSource sends as an &scl request
        // rather than a fit.
        s7Fit = "stretch";
        if(graphicElement.getAttribute("s7:fit") != null && !graphicElement.getAttribute("s7:fit").equals("")) {
            s7Fit = graphicElement.getAttribute("s7:fit");
        } else if(graphicElement.getAttribute("fillMode") != null) {
            String fillModeValue = graphicElement.getAttribute("fillMode");
            if(fillModeValue.equalsIgnoreCase("scale")) {
                s7Fit = "stretch";
            } else if(!fillModeValue.equals("")) {
                s7Fit = fillModeValue;
            }
        }

        // "clip" is not one of the fit modes recognised in resolveImageSource, so a zero dimension
        // makes the raw-file request scale by resolution instead of fitting to a box.
        if (width == 0.0 || height == 0.0) {
            s7Fit = "clip";
        }

        try {
            //Only resolve source if not referencing pagination content fxg
            if (!isReferringToContentFxg) {
                resolveSource();
            } else {
                this.type = GraphicType.FXG;
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINER, "Exception while pre-processing embedded bitmap " + source, e);
            throw new BitmapGraphicException(source);

        }

        // build new fxg doc, and resolve its content
        if (type == GraphicType.FXG) {
            try {
                if (!isReferringToContentFxg) {
                    // A catalog-resolved nested document gets its own AGMRequest built from the
                    // resolved record and this graphic as parent, while a content document is
                    // parsed from the query string under the current request.
                    fxgdoc = new FXGDocument(new AGMRequest(record, this.request.getQueryProcessor()), this);
                } else {
                    fxgdoc = new FXGDocument(request, contentFxg);
                }
            } catch (NestedLevelException e) {
                throw e;
            } catch (Exception e) {
                LOGGER.log(Level.FINER, "Exception while processing embedded FXG (" + source + ")", e);
                throw new BitmapGraphicException(source);
            }
        } else if (type == GraphicType.IMAGE && (record == null || record.isSubstitute())) {
            pullOutImageHeaders();
        }

        // Only the IS-asset branch of resolveSource sets cacheToken before this point, and in that
        // case the fvctx request is skipped.
        if (cacheToken == null) {
            buildCacheToken();
        }

    }

    public String getCacheToken() {
        return cacheToken;
    }


    /**
     * For FXG this copies all four caching values from the nested document, so fxgdoc must already
     * be constructed. For IMAGE only the token changes.
     */
    private void buildCacheToken() throws BitmapGraphicException {
        if (type == GraphicType.IMAGE) {
            cacheToken = getCacheTokenFromFVCTX();
        } else if (type == GraphicType.FXG) {
            cacheToken = fxgdoc.getCacheToken();
            timeToLive_ = fxgdoc.getTimeToLive();
            useLastModified_ = fxgdoc.getUseLastModified();
            lastModified_ = fxgdoc.getLastModified();

        }
    }

    /**
     * Asks the server for a 1×1 render only to read its expiration and last-modified headers. On
     * any failure the time to live becomes -1 and last modified becomes the current time. An empty
     * source leaves all three fields unchanged.
     */
    private void pullOutImageHeaders() {
        if (source != null && !source.equals("")) {
            try {
                HttpPuller puller = factory.getProduct();
                URL url = new URL(FXGConfig.config.getImageServerURL() + "?layer=0&src=" + FXGUtils.ISURLEncode(source) + "&wid=1&hei=1");
                HttpPullerResponse response = puller.pullIt(url);
                timeToLive_ = response.getExpiration();
                lastModified_ = response.getLastModified();
                useLastModified_ = true;
            } catch (Exception e) {
                timeToLive_ = -1;
                lastModified_ = new Date().getTime();
                useLastModified_ = true;
                LOGGER.log(Level.WARNING, "Unable to grab image headers for BitmapGraphic " + source);
            }
        }
    }

    /**
     * Parses the fvctx XML reply and returns the "iv" attribute of an fset element. With several
     * fset elements the last one wins, and with none the result is null.
     */
    private String getCacheTokenFromFVCTX() throws BitmapGraphicException {
        String ret = null;

        try {
            URL url = new URL(FXGConfig.config.getImageServerURL() + "?layer=0&src=" + FXGUtils.ISURLEncode(source) + "&req=fvctx");
            HttpPuller puller = factory.getProduct();
            HttpPullerResponse response = puller.pullIt(url);

            InputStream is = new ByteArrayInputStream(response.getResponseBody());
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try {
                    // If a feature cannot be set, parsing still continues with the factory's
                    // defaults; a warning is all that is recorded.
                    dbf.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
                } catch (ParserConfigurationException pce) {
                    LOGGER.log(Level.WARNING, "Unable to set feature " +
                            "http://apache.org/xml/features/dom/defer-node-expansion to false. FXG parsing might throw null exception.");
                }
                // do not resolve external entities in the server response
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException pce) {
                    LOGGER.log(Level.WARNING, "Unable to disable external entities for fvctx parsing.");
                }
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();

                Document dom = db.parse(is);
                Element docEle = dom.getDocumentElement();
                NodeList nl = docEle.getElementsByTagName("fset");
                if (nl != null && nl.getLength() > 0) {
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element el = (Element) nl.item(i);
                        ret = el.getAttribute("iv");
                    }
                }
            } finally {
                IOUtils.closeQuietly(is);
            }

        } catch (Exception e) {
            if (cacheErrorRetries >= 3) {
                throw new BitmapGraphicException(this.originalSource);
            }
            LOGGER.log(Level.WARNING, "Error Occured while building cache token for BitmapGraphic (" + source + ")", e.getMessage());
            cacheErrorRetries++;
            LOGGER.log(Level.WARNING, "Retrying again.Number of retries = " + cacheErrorRetries);
            ret = getCacheTokenFromFVCTX();
        }

        return ret;
    }

    public FXGDocument getParent() {
        return parent;
    }

    public FXGDocument getFXGDoc() {
        return fxgdoc;
    }

    /**
     * Returns null only when type was never set.
     */
    public Map<FontId, FontSpec> getFontsUsed() {
        if (type == GraphicType.IMAGE) {
            return new HashMap<>();
        } else if (type == GraphicType.FXG) {
            return fxgdoc.getFontsUsed();
        }
        return null;
    }

    /**
     * Anything other than IMAGE or FXG is rejected, which keeps bitmapUpdate_ null.
     */
    private void process() throws BitmapGraphicException, BitmapGraphicMaxPixException {
        if (type == GraphicType.IMAGE) {
            bitmapUpdate_ = processRaster();
        } else if (type == GraphicType.FXG) {
            bitmapUpdate_ = processFXG();
        } else {
            LOGGER.log(Level.WARNING, "Attempted to process unknown BitmapGraphic type");
            throw new BitmapGraphicException(source);
        }
    }

    /**
     * fxgdoc.process() must run before getFXGFromDOM(). Example: width 100 with scaleX -2 gives
     * width 200, and the update's scaleX is -1.0.
     */
    private BitmapGraphicUpdate processFXG() throws BitmapGraphicException {
        try {
            fxgdoc.process();

            //Handle flipping in fxg
            width *= Math.abs(scaleX);
            height *= Math.abs(scaleY);

            // Check if this is content fxg for pagination, if so embed new compiled fxg in output embed
            if (paginationEnabled && elementIDString.length() > 0) {
                // Content documents are rejected when the compiled document reports version
                // FXG_ONE.
                if(fxgdoc.getVersion() == AGMRequest.FxgVersion.FXG_ONE) {
                    throw new BitmapGraphicException(CONTENT_FXG_ID + elementIDString);
                }

                // Content output goes under the fixed key contentStory.<elementID>, so the embed
                // reference matches the key that the pagination query names.
                request.getQueryProcessor().addContentFXG(CONTENT_FXG_ID + elementIDString, fxgdoc.getFXGFromDOM().toString());
                return new BitmapGraphicUpdate("@Embed('" + CONTENT_FXG_ID + elementIDString + "')", width, height, scaleX / Math.abs(scaleX), scaleY / Math.abs(scaleY), type);
            }

            // Store fxg in request object.
            // Generating random UUID for each new embed so that there are no collisions at java level.
            // Caching is based on fxgdoc.getCacheToken() thus it is safe to generate random ID per embed.
            String id = UUID.randomUUID().toString();
            // Each nested embed gets a fresh UUID key, so two graphics that share a source still
            // register separate entries.
            request.getQueryProcessor().addNestedFXG(NESTED_FXG_ID + id, fxgdoc.getFXGFromDOM().toString());

            return new BitmapGraphicUpdate("@Embed('" + NESTED_FXG_ID + id + "')", width, height, scaleX / Math.abs(scaleX), scaleY / Math.abs(scaleY), type);

        } catch (Exception e) {
            // The error path prefers the record's image path for the log message. If reading that
            // path throws, it falls back to whatever value path already had.
            String path = "Unknown";
            try {
                if (record != null) {
                    path = record.getImagePath();
                } else {
                    path = source;
                }
            } catch (Exception ee) {
                // keep the path known so far
            }
            LOGGER.log(Level.SEVERE, "Exception while processing BitmapGraphic " + path, e);
            throw new BitmapGraphicException(source);
        }
    }

    /**
     * Width and height are scaled before the pixel check, so the limit applies to the displayed
     * size rather than the authored one.
     */
    private BitmapGraphicUpdate processRaster() throws BitmapGraphicException, BitmapGraphicMaxPixException {
        //Handle flipping in fxg
        width *= Math.abs(scaleX);
        height *= Math.abs(scaleY);

        try {
            // if we are preprocessing to get raw files of same quality as in replacement FXGDocument, then we need to include scale factors too.
            if (request.getQueryProcessor().UseRawFilesForBitmaps()) {
                //ImageResolution in dpi and scale factor (ScaleX or ScaleY) in pt.
                double rawWidth = (width / 72.0) * request.getQueryProcessor().getImageResolution();
                double rawHeight = (height / 72.0) * request.getQueryProcessor().getImageResolution();

                if ((rawWidth * rawHeight) > 400000000) {          //raw width*height=20000*20000 (400M buffered image)
                    throw new BitmapGraphicMaxPixException(source, (long) (rawWidth * rawHeight), 400000000L);
                }

                // longValue truncates, and Math.max keeps each dimension at least 1. For example,
                // 0.4 px becomes 1. The record passed here is the request's record, not the one
                // resolved for this graphic.
                String fixedSource = resolveImageSource(source, request.getRecord(), Math.max(1, new Double(rawWidth).longValue()), Math.max(1, new Double(rawHeight).longValue()), s7Fit, cacheToken);
                return new BitmapGraphicUpdate("@Embed('" + fixedSource + "')", width, height, scaleX / Math.abs(scaleX), scaleY / Math.abs(scaleY), type);
            } else { // ELSE bypass intermediate processing and use IS-URL for bitmap importing
                return new BitmapGraphicUpdate("@Embed('" + FXGConfig.config.getImageServerURL() + "?layer=0&src=" + FXGUtils.ISURLEncode(source) + "')", width, height, scaleX / Math.abs(scaleX), scaleY / Math.abs(scaleY), type);
            }
        } catch (BitmapGraphicMaxPixException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.FINER, "Exception while processing bitmap " + source, e);
            throw new BitmapGraphicException(source);
        }
    }

    private void resolveSource() throws Exception {
        // handle base source: @Embed('layer0&src=')
        String embedTag = "@Embed('";
        int startIndex = source.indexOf(embedTag);
        if(startIndex > -1) {
            startIndex = startIndex + embedTag.length();
            int endIndex = source.lastIndexOf("'");
            source = source.substring(startIndex, endIndex);
            this.originalSource = source;
            if(source.startsWith("layer=0&src=")) {
                source = source.substring(12);
            }
        }

        // IMAGE is the default, and only the catalog FXG record or a ".fxg" suffix below switches
        // it to FXG.
        type = GraphicType.IMAGE;

        //If the source is already a remote IS url, just return and do nothing
        if (source.startsWith("is{") || source.startsWith("is(") || source.startsWith("ir{") || source.startsWith("ir(") || source.startsWith("/is/") || source.startsWith("/ir/") || source.startsWith("{")  ) {
            //However take care of /is/image and /ir/render type urls
            if(source.startsWith("/is/image/")) {
                source = source.substring(10);
                source = "is{" + source + "}";
            } else if (source.startsWith("/ir/render/")) {
                source = source.substring(11);
                source = "ir{" + source + "}";
            } else if (source.startsWith("{") && source.endsWith("}") ) {

                source = source.substring(1, source.indexOf("}"));
                source = "is{" + catalog.getRootId() + "?src=(" + source + ")}";
            }

            return;
        }

        //Identity the portion of the string of interest (last part after the slashes and without any extensions attached)
        String ipsid = getIPSIDFromSource(source);

        //There are cases when the source does not have the root name (namespace) of the catalog in the source itself.
        //If it is not, then we need to add it to the source.
        int idx = request.getRecord().getName().indexOf("/");
        if(idx == -1)
            idx = 0;
        else
            idx = idx + 1;

        String rootName = request.getRecord().getName().substring(0,idx);
        if (!source.startsWith(rootName)) {
            source = rootName + source;
        }

        // pull ObjectRecord from catalog
        try {
            if (ipsid.startsWith("/") || ipsid.startsWith("\\")) {
                ipsid = ipsid.substring(1);
            }

            //We might need to prepend the root name of the catalog in some cases
            String rootPathWithIPSID;
            if (ipsid.startsWith(catalog.getRootId() + "/")) {
                rootPathWithIPSID = ipsid;
            } else {
                rootPathWithIPSID = catalog.getRootId() + "/" + ipsid;
            }

            String relativeRootPathWithIPSID = "/" + rootPathWithIPSID;
            // first check for .fxg asset
            record = catalog.getRecord(relativeRootPathWithIPSID, ObjectTypeEnum.FXG);
            if (!record.isSubstitute() && record.getType() == ObjectTypeEnum.FXG) {
                type = GraphicType.FXG;
                source = record.getImagePath();
            } else {
                // A ".fxg" suffix forces FXG even when the catalog returned a substitute. The
                // nested document is then built from that substitute record.
                if (source.endsWith(".fxg")) {
                    type = GraphicType.FXG;
                } else {
                    // check for .is asset
                    record = catalog.getRecord(relativeRootPathWithIPSID, ObjectTypeEnum.IS);
                    if (!record.isSubstitute() && record.getType() == ObjectTypeEnum.IS) {
                        // The MD5 token covers last modified, image path, record name, and the
                        // modifiers and rules. Changing any of them therefore changes the cache
                        // key. Expiration is turned into an absolute time by adding the current
                        // time.
                        source = "is(" + rootPathWithIPSID + ")";
                        timeToLive_ = record.getExpiration() + new Date().getTime();
                        lastModified_ = record.getLastModified();

                        Vector<byte[]> tokens = new Vector<byte[]>();
                        tokens.add(Long.toString(record.getLastModified()).getBytes());
                        String imagePath = record.getImagePath();
                        if (imagePath != null) {
                            tokens.add(imagePath.getBytes());
                        }
                        tokens.add(record.getName().getBytes());

                        tokens.add(GetModifiersAndRulesForSimpleAsset(record));                                
                        cacheToken = FXGUtils.createMD5String(tokens);
                        useLastModified_ = true;
                    } else {
                        // check for .ir asset
                        record = catalog.getRecord(relativeRootPathWithIPSID, ObjectTypeEnum.IR_VNT);
                        if (!record.isSubstitute() && record.getType() == ObjectTypeEnum.IR_VNT) {
                            source = "ir(" + rootPathWithIPSID + ")";
                        } else {
                            // check for .svg asset
                            record = catalog.getRecord(relativeRootPathWithIPSID, ObjectTypeEnum.SVG);
                            if (!record.isSubstitute() && record.getType() == ObjectTypeEnum.SVG) {
                                source = "svg(" + rootPathWithIPSID + ")";
                            } else if (record.isSubstitute()) {
                                // fall back to an is() reference under the catalog root
                                source = "is(" + (source.startsWith(catalog.getRootId() + "/") ? "" : catalog.getRootId() + "/") + source + ")";
                            }
                        }
                    }
                }
            }
        } catch (CatalogException e) {
            throw new Exception("Unable to generate record for image " + ipsid, e);
        }
    }
    /**
     * Macros are included when their name appears anywhere in either modifier string, and they are
     * added in the map's iteration order. All catalog rules are always appended, whether or not
     * they apply to this record.
     */
    private byte[] GetModifiersAndRulesForSimpleAsset(ObjectRecord record) {
        String modifiers = record.getModifier().toString();
        String postModifiers = record.getPostModifier().toString();
        
        StringBuilder sb = new StringBuilder();
        
        Map<String, ModifierList<PSModifierEnum>> macros = record.getCatalog().getMacros();
        for (Map.Entry<String, ModifierList<PSModifierEnum>> macro: macros.entrySet()) {
            if (modifiers.contains(macro.getKey()) || postModifiers.contains(macro.getKey())) {
                sb.append(macro.getValue().toString());
            }
        }
        
        sb.append(modifiers);
        sb.append(postModifiers);

        List<Rule> rules = record.getCatalog().getRules();
        for(Rule r : rules) {
            sb.append(r.toString());
        }
        
        return sb.toString().getBytes();
    }
    
    /**
     * Trims to the last path segment without an extension only when splitting on "/" gives exactly
     * three parts and a dot exists. Example: "acme/dir/img.png" becomes "img". "acme/img.png" has
     * two parts and is returned unchanged. For "a.b/c/d" the dot comes before the start, so the
     * result runs to the end: "d".
     */
    private static String getIPSIDFromSource(String sourcePath) {
        if (sourcePath.contains("\\") || sourcePath.contains("/") || sourcePath.contains(".")) {

            int startI = sourcePath.lastIndexOf("/");
            if (startI == -1) {
                startI = sourcePath.lastIndexOf("\\");
            }
            startI += 1;
            String spt[] = sourcePath.split("/");

            if (spt.length == 3 && sourcePath.lastIndexOf(".") > -1) {
                int endI = sourcePath.lastIndexOf(".");
                if (endI == -1 || startI > endI) {
                    endI = sourcePath.length();
                }
                sourcePath = sourcePath.substring(startI, endI);
            }
        }
        return sourcePath;
    }

    /**
     * Builds a saveToFile request for a raw file. For non-FXG_ONE parents, fit becomes constrain
     * with both sizes, hfit wrap with width only, vfit wrap with height only, and
     * constrain/crop/stretch are sent as given. FXG_ONE parents get all six verbatim. Any other
     * mode sends scl=72/resolution, for example 0.24 at 300 dpi. parent must be non-null.
     */
    private String resolveImageSource(String sourcePath, ObjectRecord record,
                                      long width, long height,
                                      String s7Fit, String cacheToken) throws Exception {

        String rootIdPath = record.getCatalog().getRootId() + "/";
        String rootPath = record.getCatalog().getPath().getPath().substring(2) + "/";

        sourcePath = FXGUtils.ISURLEncode(sourcePath);

        String serverURL = FXGConfig.config.getImageServerURL() + "ISAGMINTEGRATION" + "?layer=0&src=" + sourcePath;

        serverURL = serverURL + "&req=saveToFile&fmt=simple-alpha," + request.getQueryProcessor().getPixelType();

        // add in fit, wid, hei
        if (s7Fit.equalsIgnoreCase("fit") ||
                s7Fit.equalsIgnoreCase("hfit") ||
                s7Fit.equalsIgnoreCase("vfit") ||
                s7Fit.equalsIgnoreCase("constrain") ||
                s7Fit.equalsIgnoreCase("crop") ||
                s7Fit.equalsIgnoreCase("stretch")) {
            if(parent.getVersion() != AGMRequest.FxgVersion.FXG_ONE) {
                if (s7Fit.equalsIgnoreCase("fit")) {
                    serverURL = serverURL + "&fit=constrain,1&wid=" + width + "&hei=" + height;
                } else if (s7Fit.equalsIgnoreCase("hfit")) {
                    serverURL = serverURL + "&fit=wrap,1&wid=" + width;
                } else if (s7Fit.equalsIgnoreCase("vfit")) {
                    serverURL = serverURL + "&fit=wrap,1&hei=" + height;
                } else {
                    serverURL = serverURL + "&fit=" + s7Fit + ",1"; // 1 is for position as default seems to be top and not center
                    serverURL = serverURL + "&wid=" + width + "&hei=" + height;
                }
            } else {
                serverURL = serverURL + "&fit=" + s7Fit + ",1";
                serverURL = serverURL + "&wid=" + width + "&hei=" + height;

            }

        } else {
            serverURL = serverURL + "&scl=" + (72.0 / request.getQueryProcessor().getImageResolution());
        }

        serverURL = serverURL + "&name=/" + rootIdPath;
        try {
            // The downloader is keyed by cacheToken and the parent thread ID. Its
            // BitmapGraphicException becomes a plain Exception, which processRaster wraps again as
            // BitmapGraphicException(source).
            return AgmUrlDownloader.requestURL(serverURL, cacheToken, rootPath, parentThreadID);
        } catch (BitmapGraphicException e) {
            LOGGER.log(Level.FINER, "Unable to generate raw file from " + sourcePath);
            throw new Exception("Unable to render fxg. Unable to resample <BitmapGraphic>");
        }
    }

    public String getID() {
        return id;
    }

    public GraphicType getType() {
        return type;
    }

    public BitmapGraphicUpdate getBitmapGraphicUpdate() {
        return bitmapUpdate_;
    }

    public Exception getLastException() {
        return lastException_;
    }

    public long getTimeToLive() {
        return timeToLive_;
    }

    public boolean getUseLastModified() {
        return useLastModified_;
    }

    public long getLastModified() {
        return lastModified_;
    }

    /**
     * @return String representative of hierarchical elementID attribute
     */
    public String getHierarchicalElementID() {
        // Recurses through enclosing graphics. Example: an enclosing graphic "A" and own ID "B"
        // give "A.B". An empty own ID still appends the dot, giving "A.".
        StringBuilder sb = new StringBuilder();

        String parentHierch = "";
        if (parent.getParent() != null) {
            parentHierch = parent.getParent().getHierarchicalElementID();
        }

        if (!parentHierch.isEmpty()) {
            sb.append(parentHierch);
            sb.append(".");
        }

        sb.append(elementIDString);
        return sb.toString();
    }

    public class BitmapGraphicUpdate {

        /*
         * Path to the updated image resource
         */
        private String source;

        /*
         * Updated display width
         */
        private double width;

        /*
         * Updated height
         */
        private double height;

        /*
         * Updated scaleX value
         */
        private double scaleX;

        /*
         * Updated scaleY value
         */
        private double scaleY;

        private GraphicType type;

        public BitmapGraphicUpdate(String source, double width, double height, double scaleX, double scaleY, GraphicType type) {
            this.source = source;
            this.width = width;
            this.height = height;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.type = type;
        }

        public String getSource() {
            return source;
        }

        public double getWidth() {
            return width;
        }

        public double getHeight() {
            return height;
        }

        public double getScaleX() {
            return scaleX;
        }

        public double getScaleY() {
            return scaleY;
        }

        public GraphicType getType() {
            return type;
        }
    }
}
