package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.provider.ImageSet;
import com.weldezo.is.provider.ImageSetItem;
import com.weldezo.is.ps.provider.Request;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One item of a media set ("asset;swatch;type"): its asset, swatch and type, the request of its
 * frame, its image set (its record's, or the braced set written in place) and its videos.
 */
public class MediaSetEntry {
  @NotNull
  public final ImageSetItem item;
  @Nullable
  public final ImageSetItem swatch;
  @NotNull
  public final MediaSetItemType itemType;
  @NotNull
  public final Request request;
  @NotNull
  public final ImageSet imageSet;
  public final boolean inLineSet;
  @NotNull
  public final List<MediaSetVideoEntry> videoEntries;

  public MediaSetEntry(@NotNull ImageSetItem item, @Nullable ImageSetItem swatch, @NotNull MediaSetItemType itemType,
                       @NotNull Request request, @NotNull ImageSet imageSet, boolean inLineSet,
                       @NotNull List<MediaSetVideoEntry> videoEntries) {
    this.item = item;
    this.swatch = swatch;
    this.itemType = itemType;
    this.request = request;
    this.imageSet = imageSet;
    this.inLineSet = inLineSet;
    this.videoEntries = videoEntries;
  }
}
