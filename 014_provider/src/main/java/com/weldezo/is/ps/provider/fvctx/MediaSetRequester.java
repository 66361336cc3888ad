/*
 * Serves a media set or MBR set request for the cache agent: getCacheKey names the response and
 * getPixels builds its bytes. For an MBR set, the request's video entries go straight to
 * MBRSetResponseGenerator. Otherwise getPixels picks a JSON or XML writer, puts the missing-image
 * filter and nesting limiter in front of it, and walks the set into that pipeline by set type. For
 * a media set, each entry is written as a video, a frame, or a frame holding a set, followed by
 * its swatch. The writer's product is then encoded in the response encoding.
 */
package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.provider.FmtSpec;
import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.provider.Query;
import com.weldezo.is.provider.QueryModifier;
import com.weldezo.is.provider.QueryModifierType;
import com.weldezo.is.provider.QueryParser;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.provider.TextResponseTypeEnum;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogUtil;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.ps.provider.ModifierSet;
import com.weldezo.is.ps.provider.Request;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.ps.provider.parsers.query.PSModifierKeyConverter;
import com.weldezo.is.ps.provider.util.Requester;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.sleng.ResponseFormatEnum;
import com.weldezo.is.util.ArrayUtil;
import com.weldezo.is.util.ConversionUtil;
import com.weldezo.is.util.Digest;
import com.weldezo.is.util.TextEncodingTypeEnum;
import com.weldezo.is.util.XMLUtil;
import com.weldezo.is.util.diskcache.CacheKey;
import com.weldezo.is.util.diskcache.DigestKey;
import com.weldezo.is.util.error.ApplicationException;
import com.weldezo.is.util.text.coders.Base16Coder;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;

/**
 * Makes the document of a media set request (req=set: XML or JSON) or MBR set request (req=mbrset:
 * F4M or M3U8) from its MediaSetRequest: the images, sets, swatches and videos of its set through a
 * pipeline of the missing image filter, the nesting limiter and the writer. Cached under the digest
 * of its catalog, path, format and query (but cache=).
 */
public class MediaSetRequester implements Requester {
  @NotNull
  private final FvctxRequestBuilder requestBuilder;
  @NotNull
  private final RequestContext context;
  @NotNull
  private final MediaSetRequest mediaSetRequest;
  /**
   * Used by the filter at the head of the node chain built in getPixels.
   */
  @NotNull
  private final FvctxFilterMissingImageChecker missingImageChecker;
  /**
   * Per-set frame cap passed to FvctxPipelineBuilderImpl.
   */
  private final int maxFrames;
  /**
   * Passed to FvctxNodeNestingLimiter.
   */
  private final int nestingLimit;
  /**
   * Passed to the writer.
   */
  private final int brochureLimit;
  @NotNull
  private final ImageServer imageServer;
  private final FXGServer fxgServer;
  /**
   * Picks the writer (JSON for JSON, XML otherwise) and the MBR format (M3U8 for TEXT, F4M
   * otherwise); it is also hashed into the cache key and supplies the MIME type.
   */
  @NotNull
  private final TextResponseTypeEnum responseType;
  /**
   * Null until the first getCacheKey call.
   */
  private CacheKey cacheKey;

  public MediaSetRequester(@NotNull FvctxRequestBuilder requestBuilder, @NotNull RequestContext context,
                           @NotNull MediaSetRequest mediaSetRequest,
                           @NotNull FvctxFilterMissingImageChecker missingImageChecker, int maxFrames, int nestingLimit,
                           int brochureLimit, @NotNull ImageServer imageServer, FXGServer fxgServer,
                           @NotNull TextResponseTypeEnum responseType) {
    this.requestBuilder = requestBuilder;
    this.context = context;
    this.mediaSetRequest = mediaSetRequest;
    this.missingImageChecker = missingImageChecker;
    this.maxFrames = maxFrames;
    this.nestingLimit = nestingLimit;
    this.brochureLimit = brochureLimit;
    this.imageServer = imageServer;
    this.fxgServer = fxgServer;
    this.responseType = responseType;
  }

  /**
   * Made once: the cache agent asks for it at each cache it looks in.
   */
  @NotNull
  public CacheKey getCacheKey() {
    if (cacheKey == null) {
      cacheKey = createCacheKey();
    }
    return cacheKey;
  }

  @NotNull
  private CacheKey createCacheKey() {
    final ModifierSet attr = mediaSetRequest.getRequest().getGlobalAttributes();
    final MessageDigest digest = Digest.createMessageDigest();
    // Root catalog id, net path and response type are hashed first, so the same path and query in
    // another catalog or format gives a different key.
    Digest.updateDigest(digest, context.getCatalog().getRootId());
    Digest.updateDigest(digest, attr.getOrDie(ModifierEnum.I_NET_PATH));
    Digest.updateDigest(digest, responseType.name());
    // The query is parsed so each modifier is hashed as type, key and value; cache= modifiers are
    // skipped, so requests that differ only in their cache setting share a key.
    final Query query = QueryParser.queryParser().parse(attr.getOrDie(ModifierEnum.I_NET_QUERY));
    for (QueryModifier modifier : query.getModifiers()) {
      if (modifier.getType() == QueryModifierType.MODIFIER
          && PSModifierKeyConverter.psModifierKeyConverter().convert(modifier.getKey()) == PSModifierEnum.CACHE) {
        continue;
      }
      // The type ordinal goes in as one byte ahead of key and value, which keeps modifiers of
      // different types with the same text apart.
      digest.update(ConversionUtil.toByte(modifier.getType().ordinal()));
      Digest.updateDigest(digest, modifier.getKey());
      Digest.updateDigest(digest, modifier.getValue());
    }
    return DigestKey.createDigestKey(digest);
  }

  @NotNull
  public ResponseData createResponseData(@NotNull byte[] data) {
    // The encoding comes from the request and the MIME type from the response type.
    return ResponseData.createResponseData(data, mediaSetRequest.getRequest().getResponseEncoding(),
                                           responseType.getMimeType());
  }

  /**
   * Nothing in the document is versioned apart from its catalog record.
   */
  @NotNull
  public byte[] getVersionKey(CacheEnum cacheSetting) {
    return ArrayUtil.byteArrayOf();
  }

  @NotNull
  public byte[] getPixels(CacheEnum cacheSetting) throws IZoomException {
    final Request request = mediaSetRequest.getRequest();
    final ModifierSet attr = request.getGlobalAttributes();
    final TextEncodingTypeEnum encoding = request.getResponseEncoding();
    final String netPath = attr.getOrDie(ModifierEnum.I_NET_PATH);
    try {
      // MBR sets skip the pipeline; the record's name becomes the F4M manifest id.
      if (request.getType() == RequestTypeEnum.MBR_SET) {
        // Only TEXT gives M3U8; every other response type, JSON included, gives F4M.
        final ResponseFormatEnum format = responseType == TextResponseTypeEnum.TEXT ? ResponseFormatEnum.M3U8
                                                                                     : ResponseFormatEnum.F4M;
        return MBRSetResponseGenerator.generate(format, request.getRecord().getName(), mediaSetRequest.getVideoEntries(),
                                                encoding);
      }
      // The locale map and locale both default to empty when the request lacks them.
      final LocaleMap localeMap = request.getCatalogValue(ModifierEnum.I_LOCALE_STR_MAP, LocaleMap.EMPTY_LOCALE_MAP);
      final String locale = attr.get(ModifierEnum.LOCALE, "");
      // a set's own metadata; a single image's is its frame's
      final MediaSetMetaData publicMetaData = mediaSetRequest.isImageSet()
          ? new MediaSetMetaData(request.getTargets(), request.getRecord().getHotSpots(),
                                 Collections.singletonList(request.getUserData()), localeMap, locale)
          : MediaSetMetaData.mediaSetMetaData(localeMap, locale);
      // The req modifier's version is passed to the writer.
      final int version = attr.getOrDie(ModifierEnum.REQ).version;
      final String labelKey = attr.get(ModifierEnum.LABELKEY, "");
      final MediaSetNodeWriter<?> writer = responseType == TextResponseTypeEnum.JSON
          ? new MediaSetNodeJsonWriter(version, localeMap, locale, labelKey, publicMetaData, mediaSetRequest.getSetType(),
                                       netPath, brochureLimit)
          : new MediaSetNodeXmlWriter(version, localeMap, locale, labelKey, publicMetaData, mediaSetRequest.getSetType(),
                                      netPath, brochureLimit);
      // Nodes run in this order: missing-image filter, then nesting limiter, then writer; the
      // resolver made by the pipeline builder sits in front of all three.
      final FvctxNode node = new FvctxNodeFilter(missingImageChecker, new FvctxNodeNestingLimiter(nestingLimit, writer));
      final FvctxPipelineBuilder pipelineBuilder = new FvctxPipelineBuilderImpl(
          requestBuilder, new FvctxImagePropsBuilderImpl(imageServer, fxgServer), node, maxFrames);
      writeSet(pipelineBuilder, request);
      // Runs after the whole set has been walked and before the product is read.
      writer.postProcess();
      final Object product = writer.getProduct();
      // A DOM document is serialized as XML in the response encoding; any other product is turned
      // to text and encoded.
      if (product instanceof Document) {
        return XMLUtil.toXMLBytes((Document) product, encoding, false);
      }
      return product.toString().getBytes(encoding.toString());
    } catch (UnsupportedEncodingException e) {
      throw new IZoomException(IZoomException.XML_ENCODING_ERROR, encoding.toString(), e);
    } catch (IZoomException e) {
      throw e;
    } catch (ApplicationException e) {
      throw new IZoomException(IZoomException.INVALID_REQUEST, e.getMessage(), e);
    }
  }

  private void writeSet(@NotNull FvctxPipelineBuilder pipelineBuilder, @NotNull Request request)
      throws ApplicationException {
    final Catalog catalog = request.getRecord().getCatalog();
    // EMPTY walks nothing; IMG resolves only the request's own record; the video types write the
    // request's video entries; MEDIA_SET writes each entry; any other type walks the request's
    // image set.
    switch (mediaSetRequest.getSetType()) {
      case EMPTY:
        break;
      case IMG:
        FvctxPipelineProcessor.processSingleImageRequest(request, pipelineBuilder.createSingleImagePipeline());
        break;
      case VIDEO:
      case STATIC:
      case VIDEO_SET:
      case VIDEO_GROUP:
        writeVideos(pipelineBuilder.createImageSetPipeline(catalog), mediaSetRequest);
        break;
      case MEDIA_SET:
        // One resolver serves every entry, so the top-level frame count and the maxFrames cap run
        // across all entries.
        final FvctxNode pipeline = pipelineBuilder.createImageSetPipeline(catalog);
        for (MediaSetEntry entry : mediaSetRequest.getMediaSetEntries()) {
          writeEntry(pipeline, entry);
        }
        break;
      default:
        FvctxPipelineProcessor.processImageSet(mediaSetRequest.getImageSet(), pipelineBuilder.createImageSetPipeline(catalog));
    }
  }

  /**
   * An item of a media set: a video or a frame (with the swatch of the item), holding its set for a
   * set item.
   */
  private static void writeEntry(@NotNull FvctxNode pipeline, @NotNull MediaSetEntry entry) throws ApplicationException {
    final String asset = entry.item.asset;
    assert asset != null;
    // Video and static items write their videos directly as video frames, with no frame or swatch
    // around them.
    if (entry.itemType == MediaSetItemType.VIDEO || entry.itemType == MediaSetItemType.STATIC) {
      for (MediaSetVideoEntry video : entry.videoEntries) {
        writeVideo(pipeline, video);
      }
      return;
    }
    // Inline sets and video sets become a frame holding a set, named by the record path unless the
    // set is inline.
    final boolean videoSet = entry.itemType == MediaSetItemType.VIDEO_SET || entry.itemType == MediaSetItemType.VIDEO_GROUP;
    final boolean nested = entry.inLineSet || videoSet;
    if (nested) {
      // The outer frame has no path or props, so the resolver passes it on as nested and its
      // version comes out empty.
      pipeline.startFrame("", "", null, null, true, true);
      pipeline.startSet(entry.inLineSet ? "" : CatalogUtil.getRecordPath(entry.request.getRecord()),
                        MediaSetItemType.convertItemToSetType(entry.itemType));
      if (videoSet) {
        for (MediaSetVideoEntry video : entry.videoEntries) {
          writeVideo(pipeline, video);
        }
      } else {
        FvctxPipelineProcessor.processImageSet(entry.imageSet, pipeline);
      }
      pipeline.endSet(null);
    } else {
      // A plain item passes its prebuilt request, so the resolver does not build it again, though
      // it still builds the props.
      pipeline.startFrame(FvctxImagePath.preparePath(asset), FvctxImagePath.getQuery(asset), entry.request, null, false,
                          true);
    }
    // The swatch comes after the set or frame so it belongs to the item's frame; a missing or
    // empty swatch asset writes none.
    if (entry.swatch != null && entry.swatch.asset != null && !entry.swatch.asset.isEmpty()) {
      pipeline.swatch(FvctxImagePath.preparePath(entry.swatch.asset), FvctxImagePath.getQuery(entry.swatch.asset), null,
                      null, nested, true);
    }
    // Closes the item's frame in both cases, after its set and swatch.
    pipeline.endFrame(null, "", null, nested);
  }

  private static void writeVideos(@NotNull FvctxNode pipeline, @NotNull MediaSetRequest mediaSetRequest)
      throws ApplicationException {
    for (MediaSetVideoEntry video : mediaSetRequest.getVideoEntries()) {
      writeVideo(pipeline, video);
    }
  }

  private static void writeVideo(@NotNull FvctxNode pipeline, @NotNull MediaSetVideoEntry video)
      throws ApplicationException {
    final String netPath = video.getNetPath();
    // A leading slash is dropped from the net path, e.g. "/a/v.mp4" becomes "a/v.mp4".
    pipeline.startVideoFrame(netPath.startsWith("/") ? netPath.substring(1) : netPath, "", video);
    // The video's version is its version key in base 16.
    pipeline.endVideoFrame(video.getMetaData(), Base16Coder.base16Coder().encode(video.getVersionKey()),
                           video.getFileSuffix());
  }
}
