/*
 * Builds the first stage of a frame pipeline: each create call returns a new FrameResolver placed
 * in front of the one downstream node this builder holds, so both kinds of pipeline write into the
 * same writer chain. The resolver fills in the request and image props of frames that arrive named
 * only by path, then passes fully described frames on. Its stacks of open frames, catalogs and
 * per-set counts must stay balanced, so every startFrame needs its endFrame and every startSet its
 * endSet. When a resolved record is itself a set, the resolver calls
 * FvctxPipelineProcessor.processImageSet with itself as the pipeline, so the recursion runs back
 * through these same methods.
 */
package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.provider.ImageSet;
import com.weldezo.is.provider.ImageSetColorLabel;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogUtil;
import com.weldezo.is.ps.provider.Request;
import com.weldezo.is.ps.provider.Util;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.error.ApplicationException;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.Adler32;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The first node of a pipeline resolves each frame and swatch named by its asset: it builds the
 * asset's request and image props, and ends the frame with the image's size, version (the hex
 * Adler-32 of its code and version key) and metadata. In an image set, a frame whose record is a
 * set (not a media set, and not one being expanded already) becomes a frame holding that set's
 * frames. Each set keeps its first maxFrames frames.
 */
public class FvctxPipelineBuilderImpl implements FvctxPipelineBuilder {
  /**
   * Builds the request of a frame named only by path, relative to the catalog on top of the
   * resolver's catalog stack.
   */
  @NotNull
  private final FvctxRequestBuilder requestBuilder;
  /**
   * Used only when a frame or swatch arrives without props; its output supplies the frame's size,
   * version and metadata.
   */
  @NotNull
  private final FvctxImagePropsBuilder imagePropsBuilder;
  /**
   * The downstream node every resolver delegates to.
   */
  @NotNull
  private final FvctxNode node;
  /**
   * Per-set cap checked in startFrame: with 3, the fourth and later frames of each open set go to
   * drop(); with 0, every frame is dropped.
   */
  private final int maxFrames;

  public FvctxPipelineBuilderImpl(@NotNull FvctxRequestBuilder requestBuilder,
                                  @NotNull FvctxImagePropsBuilder imagePropsBuilder, @NotNull FvctxNode node,
                                  int maxFrames) {
    this.requestBuilder = requestBuilder;
    this.imagePropsBuilder = imagePropsBuilder;
    this.node = node;
    this.maxFrames = maxFrames;
  }

  @NotNull
  public FvctxNode createSingleImagePipeline() {
    // No catalog is pushed, so catalogs stays empty and no frame is ever expanded as a set.
    return new FrameResolver(null);
  }

  @NotNull
  public FvctxNode createImageSetPipeline(@NotNull Catalog catalog) {
    return new FrameResolver(catalog);
  }

  @NotNull
  static String getVersion(@Nullable FvctxImageProps props) {
    // A frame without props gets an empty version; otherwise the version is the Adler-32 value of
    // what updateImageDigest feeds it, in lowercase hex without leading zeros.
    return props == null ? "" : Long.toHexString(FvctxImageProps.updateImageDigest(new Adler32(), props).getValue());
  }

  /**
   * The metadata of the asset's record, in the locale of its request.
   */
  @NotNull
  static MediaSetMetaData getMetaData(@NotNull Request request, @NotNull FvctxImageProps props) {
    // Without a locale map or locale in the request, both fall back to empty; the props supply the
    // targets, the hot-spot maps and the single user-data entry.
    return new MediaSetMetaData(props.getTargets(), props.getMaps(), Collections.singletonList(props.getUserData()),
                                request.getCatalogValue(ModifierEnum.I_LOCALE_STR_MAP, LocaleMap.EMPTY_LOCALE_MAP),
                                request.getGlobalAttributes().get(ModifierEnum.LOCALE, ""));
  }

  /**
   * What startFrame recorded for an open frame; the matching endFrame pops it, so the size and
   * version written come from the start of the frame and not from endFrame's arguments.
   */
  private static final class Frame {
    @Nullable
    final FvctxImageProps props;
    @Nullable
    final MediaSetMetaData metaData;
    /**
     * Whether the frame holds a set; endFrame passes it on, and isNested gives it to swatches
     * inside the frame.
     */
    final boolean nested;

    Frame(@Nullable FvctxImageProps props, @Nullable MediaSetMetaData metaData, boolean nested) {
      this.props = props;
      this.metaData = metaData;
      this.nested = nested;
    }
  }

  /**
   * Keeps state between the calls of one walk in its stacks, so each walk needs its own resolver.
   */
  private final class FrameResolver extends FvctxNodeDelegate {
    /**
     * The catalog of the set being expanded (the assets' names are relative to it); none for a
     * single image.
     */
    private final Deque<Catalog> catalogs = new ArrayDeque<Catalog>();
    /**
     * One entry per open frame that was not dropped; the top is the innermost.
     */
    private final Deque<Frame> frames = new ArrayDeque<Frame>();
    /**
     * The number of frames in each open set, the response's top level first.
     */
    private final Deque<Integer> frameCounts = new ArrayDeque<Integer>(Collections.singleton(0));
    /**
     * Record paths of the sets being expanded now; a frame naming one of them is written as a
     * plain frame, so a set that contains itself, directly or through other sets, does not recurse
     * without end.
     */
    private final Set<String> expanding = new HashSet<String>();

    FrameResolver(@Nullable Catalog catalog) {
      super(node);
      if (catalog != null) {
        catalogs.push(catalog);
      }
    }

    @NotNull
    private Request buildRequest(@NotNull String asset, @NotNull String query) throws ApplicationException {
      // The query is added back after '?' only when there is one, e.g. "a/b" with "wid=200" gives
      // "a/b?wid=200"; the catalog is that of the innermost set being expanded, or null when the
      // stack is empty.
      return requestBuilder.buildRequest(catalogs.peek(), query.isEmpty() ? asset : asset + '?' + query);
    }

    @Override
    public void startFrame(@NotNull String netPath, @NotNull String query, Request parsedRequest,
                           FvctxImageProps imageProps, boolean hasNestedFrame, boolean isMediaSetItem)
        throws ApplicationException {
      // While dropping, frames pass straight through without being counted or pushed, so the
      // matching endFrame also passes straight through.
      if (isDropping()) {
        super.startFrame(netPath, query, parsedRequest, imageProps, hasNestedFrame, isMediaSetItem);
        return;
      }
      // The frame is counted before the check: with maxFrames 2, counts 0 and 1 pass and the third
      // frame, seen at count 2, is dropped.
      final int count = frameCounts.pop();
      frameCounts.push(count + 1);
      if (count >= maxFrames) {
        drop();
        return;
      }
      // A frame that already holds an inline set gets no request; its props, possibly null, are
      // kept for endFrame, and a null gives an empty version.
      if (hasNestedFrame) {
        frames.push(new Frame(imageProps, null, true));
        super.startFrame(netPath, query, parsedRequest, imageProps, true, isMediaSetItem);
        return;
      }
      // Frames sent by the processor arrive without a request or props, so both are built here.
      final Request request = parsedRequest != null ? parsedRequest : buildRequest(netPath, query);
      final FvctxImageProps props = imageProps != null ? imageProps
                                                       : imagePropsBuilder.buildImageProps(request, Util.doOptimize(request));
      final MediaSetMetaData metaData = getMetaData(request, props);
      final String path = CatalogUtil.getRecordPath(request.getRecord());
      // Sets are expanded only in an image set pipeline, and never a set already being expanded;
      // in the other cases the set is empty.
      final ImageSet set = catalogs.isEmpty() || expanding.contains(path) ? ImageSet.imageSet()
                                                                          : FvctxUtil.filterEmptyFrames(request.getImageSet());
      final Catalog catalog = request.getRecord().getCatalog();
      // An empty set gives no type; otherwise the type is judged from the set, the requests of its
      // frames and the request's asset type.
      final MediaSetSetType setType = set.isEmpty() ? null : MediaSetRequest.determineSetTypeFromImageSet(
          set, FvctxImageSetRequest.getFrameRequests(catalog, set, requestBuilder), request.getAssetType());
      // Plain records and media sets are passed on as single frames and not expanded.
      if (setType == null || setType == MediaSetSetType.MEDIA_SET) {
        frames.push(new Frame(props, metaData, false));
        super.startFrame(path, query, request, props, false, isMediaSetItem);
        return;
      }
      // The frame is passed on as nested and its set starts right after it; the set's catalog
      // becomes the base for its asset names, and its path is marked before the walk calls back
      // into this resolver.
      frames.push(new Frame(props, metaData, true));
      super.startFrame(path, query, request, props, true, isMediaSetItem);
      startSet(path, setType);
      catalogs.push(catalog);
      expanding.add(path);
      // The finally block restores the catalog stack and the expanding set even when the walk
      // throws, so the outer set's names keep resolving against its own catalog.
      try {
        FvctxPipelineProcessor.processImageSet(set, this);
      } finally {
        expanding.remove(path);
        catalogs.pop();
      }
      // The set is closed only after a successful walk; the frame holding it is closed later, by
      // the caller's endFrame.
      endSet(metaData);
    }

    @Override
    public void endFrame(SizeInt size, @NotNull String imageVersion, MediaSetMetaData metaData, boolean hasNestedFrames)
        throws ApplicationException {
      if (isDropping()) {
        super.endFrame(size, imageVersion, metaData, hasNestedFrames);
        return;
      }
      // The caller's size and version are ignored; its metadata is used only when the frame
      // recorded none, as for nested frames.
      final Frame frame = frames.pop();
      super.endFrame(frame.props == null ? null : frame.props.getSize(), getVersion(frame.props),
                     frame.metaData != null ? frame.metaData : metaData, frame.nested);
    }

    @Override
    public void startSet(@NotNull String recordName, @NotNull MediaSetSetType setType) throws ApplicationException {
      // Each new set counts its frames from zero; while dropping nothing is pushed, and the
      // matching endSet then pops nothing.
      if (!isDropping()) {
        frameCounts.push(0);
      }
      super.startSet(recordName, setType);
    }

    @Override
    public void endSet(MediaSetMetaData metaData) throws ApplicationException {
      if (!isDropping()) {
        frameCounts.pop();
      }
      // A null metadata, which the processor and writeEntry send, becomes empty metadata with an
      // empty locale map and locale.
      super.endSet(metaData != null ? metaData : MediaSetMetaData.mediaSetMetaData(LocaleMap.EMPTY_LOCALE_MAP, ""));
    }

    @Override
    public void swatch(@NotNull String netPath, @NotNull String query, Request parsedRequest,
                       FvctxImageProps imageProps, boolean hasNestedFrame, boolean isMediaItemSwatch)
        throws ApplicationException {
      // Swatches are discarded while dropping, not passed on.
      if (isDropping()) {
        return;
      }
      final Request request = parsedRequest != null ? parsedRequest : buildRequest(netPath, query);
      final FvctxImageProps props = imageProps != null ? imageProps
                                                       : imagePropsBuilder.buildImageProps(request, Util.doOptimize(request));
      // The swatch is passed on under its record's path, not under the path it arrived with.
      super.swatch(CatalogUtil.getRecordPath(request.getRecord()), query, request, props, isNested(hasNestedFrame),
                   isMediaItemSwatch);
    }

    @Override
    public void swatch(@NotNull ImageSetColorLabel data, @NotNull LocaleMap localeMap, @NotNull String locale,
                       boolean hasNestedFrame) throws ApplicationException {
      super.swatch(data, localeMap, locale, isNested(hasNestedFrame));
    }

    /**
     * Inside an open frame, a swatch takes that frame's nesting; the caller's flag counts only
     * when no frame is open.
     */
    private boolean isNested(boolean hasNestedFrame) {
      return frames.isEmpty() ? hasNestedFrame : frames.peek().nested;
    }
  }
}
