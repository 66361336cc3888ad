/*
 * Produces the XML response of an fvctx request and the disk-cache key that identifies it.
 * getPixels first reads version, locale and label settings from the request's global attributes.
 * For image-set requests it also builds the public zoom targets and hotspot maps. It then wires a
 * filter, a nesting limiter and an XML writer into one node chain, and hands that chain to a
 * pipeline built for either a single image or an image set. Finally it serializes the writer's
 * document. The cache key is derived separately from the catalog root, the net path and the query
 * modifiers.
 */
package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.provider.Query;
import com.weldezo.is.provider.QueryModifier;
import com.weldezo.is.provider.QueryModifierType;
import com.weldezo.is.provider.QueryParser;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.RequestTypeSpec;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.provider.ZoomTargets;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.ps.provider.ModifierSet;
import com.weldezo.is.ps.provider.Request;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.ps.provider.parsers.query.PSModifierKeyConverter;
import com.weldezo.is.ps.provider.util.Requester;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.HotSpot;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.util.ArrayUtil;
import com.weldezo.is.util.ConversionUtil;
import com.weldezo.is.util.Digest;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.XMLUtil;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.diskcache.CacheKey;
import com.weldezo.is.util.diskcache.DigestKey;
import com.weldezo.is.util.text.ParameterException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;

public class FvctxRequester implements Requester {
    @NotNull
    private final FvctxRequestBuilder requestBuilder;
    @NotNull
    private final RequestContext context;
    @NotNull
    private final FvctxImageSetRequest imageSetRequest;
    @NotNull
    private final FvctxFilter filter;
    /**
     * Only passed on to the pipeline builder.
     */
    private final int maxFramesPerFrameset;
    /**
     * Only passed on to the nesting limiter that sits between the filter and the XML writer.
     */
    private final int nestingLimit;
    /**
     * Built on the first getCacheKey call, then reused for the lifetime of this object.
     */
    private CacheKey cacheKey;
    private final ImageServer imageServer;
    private final FXGServer fxgServer;

    public FvctxRequester(@NotNull FvctxRequestBuilder requestBuilder,
                         @NotNull RequestContext context,
                         @NotNull FvctxImageSetRequest imageSetRequest,
                         @NotNull FvctxFilter filter,
                         int maxFramesPerFrameset,
                         int nestingLimit,
                         @NotNull ImageServer imageServer,
                         @NotNull FXGServer fxgServer) {
        this.requestBuilder = requestBuilder;
        this.context = context;
        this.imageSetRequest = imageSetRequest;
        this.filter = filter;
        this.maxFramesPerFrameset = maxFramesPerFrameset;
        this.nestingLimit = nestingLimit;
        this.imageServer = imageServer;
        this.fxgServer = fxgServer;
    }

    @Override
    @NotNull
    public CacheKey getCacheKey() {
        if (cacheKey == null) {
            cacheKey = createCacheKey();
        }
        return cacheKey;
    }

    @Override
    @NotNull
    public ResponseData createResponseData(@NotNull byte[] data) {
        return ResponseData.createResponseData(data, imageSetRequest.request.getResponseEncoding(), MimeTypeEnum.TEXT_XML);
    }

    @Override
    @NotNull
    public byte[] getPixels(CacheEnum cacheSetting) throws IZoomException {
        Request request = imageSetRequest.request;
        ModifierSet attr = request.getGlobalAttributes();
        // The requested protocol version is clamped into the supported range before the writer
        // sees it.
        int fvctxVersion = getFvctxVersion(attr.getOrDie(ModifierEnum.REQ));
        LocaleMap localeMap = request.getCatalogValue(ModifierEnum.I_LOCALE_STR_MAP);
        String locale = attr.getOrDie(ModifierEnum.LOCALE);
        String labelKey = attr.get(ModifierEnum.LABELKEY, "");
        FvctxImagePropsBuilder imagePropsBuilder = new FvctxImagePropsBuilderImpl(imageServer, fxgServer);
        ZoomTargets publicTargets = ZoomTargets.zoomTargets();
        List<HotSpot> publicMaps = CollectionUtil.list();
        // Only an image-set request gets public targets and maps. Otherwise the writer receives an
        // empty target set and an empty list. Both failure types are reported under the same error
        // code.
        if (imageSetRequest.isImageSet()) {
            try {
                // The false argument is the optimize flag of the resulting props.
                FvctxImageProps props = imagePropsBuilder.buildImageProps(request, false);
                publicTargets = props.getTargets();
                publicMaps = props.getMaps();
            } catch (ImageAccessException e) {
                throw new IZoomException(IZoomException.FVCTX_PUBLIC_MAPS_TARGETS_ERROR, e.getMessage(), e);
            } catch (ParameterException e) {
                throw new IZoomException(IZoomException.FVCTX_PUBLIC_MAPS_TARGETS_ERROR, e.getMessage(), e);
            }
        }
        FvctxNodeXmlWriter xmlWriter = new FvctxNodeXmlWriter(fvctxVersion, localeMap, locale, labelKey, publicTargets, publicMaps);
        FvctxNodeNestingLimiter nestingLimiter = new FvctxNodeNestingLimiter(nestingLimit, xmlWriter);
        // Data flows from the filter, through the nesting limiter, into the XML writer. The writer
        // stays reachable through xmlWriter so its document can be read after processing.
        FvctxNode node = new FvctxNodeFilter(filter, nestingLimiter);
        FvctxPipelineBuilder pipelineBuilder =
                new FvctxPipelineBuilderImpl(requestBuilder, imagePropsBuilder, node, maxFramesPerFrameset);
        // An empty request skips processing, and the writer's document is serialized as it is.
        if (!imageSetRequest.isEmpty()) {
            if (imageSetRequest.isSingleImage()) {
                FvctxNode pipeline = pipelineBuilder.createSingleImagePipeline();
                FvctxPipelineProcessor.processSingleImageRequest(request, pipeline);
            } else {
                Catalog mainCatalog = imageSetRequest.request.getRecord().getCatalog();
                FvctxNode pipeline = pipelineBuilder.createImageSetPipeline(mainCatalog);
                FvctxPipelineProcessor.processImageSet(imageSetRequest.imageset, pipeline);
            }
        }
        try {
            Document document = xmlWriter.getProduct();
            return XMLUtil.toXMLBytes(document, request.getResponseEncoding(), false);
        } catch (UnsupportedEncodingException e) {
            // The message carries the encoding that could not be used.
            throw new IZoomException(IZoomException.XML_ENCODING_ERROR,
                    imageSetRequest.request.getResponseEncoding().toString(), e);
        }
    }

    @Override
    @NotNull
    public byte[] getVersionKey(CacheEnum cacheSetting) throws ImageAccessException {
        // Always an empty array, so the version key adds nothing for this requester.
        return ArrayUtil.byteArrayOf();
    }

    /**
     * Modifiers of these kinds are left out of the cache key, so requests differing only in them
     * share one cache entry.
     */
    private static final Set<PSModifierEnum> FVCTX_EXCLUDED_MODIFIERS = CollectionUtil.enumSetOf(
            PSModifierEnum.class,
            PSModifierEnum.CACHE
    );

    private CacheKey createCacheKey() {
        ModifierSet attr = imageSetRequest.request.getGlobalAttributes();
        MessageDigest digest = Digest.createMessageDigest();
        Digest.updateDigest(digest, context.getCatalog().getRootId());
        Digest.updateDigest(digest, attr.getOrDie(ModifierEnum.I_NET_PATH));
        Query query = QueryParser.queryParser().parse(attr.getOrDie(ModifierEnum.I_NET_QUERY));
        for (QueryModifier modifier : query.getModifiers()) {
            // Only MODIFIER entries are checked. A modifier whose key is unknown to the converter,
            // or is excluded, is skipped. Entries of every other type are always hashed.
            if (modifier.getType() == QueryModifierType.MODIFIER) {
                PSModifierEnum key = PSModifierKeyConverter.psModifierKeyConverter().convert(modifier.getKey());
                if (key == null || FVCTX_EXCLUDED_MODIFIERS.contains(key)) {
                    continue;
                }
            }
            // The type ordinal is hashed ahead of key and value, so identical key/value pairs of
            // different types give different keys.
            digest.update(ConversionUtil.toByte(modifier.getType().ordinal()));
            Digest.updateDigest(digest, modifier.getKey());
            Digest.updateDigest(digest, modifier.getValue());
        }
        return DigestKey.createDigestKey(digest);
    }

    private static int getFvctxVersion(@NotNull RequestTypeSpec requestType) {
        // For example, version 2 becomes 3, version 5 becomes 4, and versions 3 and 4 pass through
        // unchanged.
        if (requestType.version < FVCTX_MIN_VERSION) {
            return FVCTX_MIN_VERSION;
        } else if (requestType.version > FVCTX_MAX_VERSION) {
            return FVCTX_MAX_VERSION;
        } else {
            return requestType.version;
        }
    }

    private static final int FVCTX_MIN_VERSION = 3;
    private static final int FVCTX_MAX_VERSION = 4;
}
