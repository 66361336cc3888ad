package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.provider.ImageSetColorLabel;
import com.weldezo.is.ps.provider.Request;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Takes the walk through a set as events: items, sets, framesets and frames are started and ended
 * in matching pairs, and images and swatches come inside a frame. The nodes of a pipeline hand the
 * events on, each changing or leaving out some, to a writer of the response. The first node of a
 * pipeline (FvctxPipelineBuilder) takes frames and swatches by name alone (no request, image props,
 * size, version or metadata) and resolves them.
 */
public interface FvctxNode {

  void startItem(@NotNull MediaSetItemType type) throws ApplicationException;

  void endItem(@NotNull String imageVersion) throws ApplicationException;

  void startSet(@NotNull String recordName, @NotNull MediaSetSetType setType) throws ApplicationException;

  void endSet(@Nullable MediaSetMetaData metaData) throws ApplicationException;

  void startFrameset() throws ApplicationException;

  void endFrameset(@NotNull SizeInt size, @NotNull String imageVersion, @NotNull String metaVersion,
                   boolean anonymousFrames) throws ApplicationException;

  /**
   * A frame of one image, or of a nested set (hasNestedFrame) that follows as a set.
   */
  void startFrame(@NotNull String netPath, @NotNull String query, @Nullable Request parsedRequest,
                  @Nullable FvctxImageProps imageProps, boolean hasNestedFrame, boolean isMediaSetItem)
      throws ApplicationException;

  void endFrame(@Nullable SizeInt size, @NotNull String imageVersion, @Nullable MediaSetMetaData metaData,
                boolean hasNestedFrames) throws ApplicationException;

  void startVideoFrame(@NotNull String netPath, @NotNull String query, @NotNull MediaSetVideoProps videoProps)
      throws ApplicationException;

  void endVideoFrame(@NotNull MediaSetMetaData metaData, @NotNull String version, @NotNull String suffix)
      throws ApplicationException;

  void startAnonymousFrame() throws ApplicationException;

  void endAnonymousFrame() throws ApplicationException;

  void image(@NotNull String netPath, @NotNull String query, @Nullable Request parsedRequest,
             @Nullable FvctxImageProps imageProps) throws ApplicationException;

  void swatch(@NotNull String netPath, @NotNull String query, @Nullable Request parsedRequest,
              @Nullable FvctxImageProps imageProps, boolean hasNestedFrame, boolean isMediaItemSwatch)
      throws ApplicationException;

  void swatch(@NotNull ImageSetColorLabel data, @NotNull LocaleMap localeMap, @NotNull String locale,
              boolean hasNestedFrame) throws ApplicationException;

  void defaultSwatch() throws ApplicationException;
}
