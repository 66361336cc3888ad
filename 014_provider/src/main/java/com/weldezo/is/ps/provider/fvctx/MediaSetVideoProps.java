package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.UserData;
import com.weldezo.is.provider.ZoomTargets;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.ps.provider.RequestBuilderUtil;
import com.weldezo.is.sleng.HotSpot;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * A video (or other static content) of a media set: its file and what is known of its stream.
 */
public class MediaSetVideoProps {
  private final boolean inCatalog;
  @NotNull
  private final String filePath;
  @NotNull
  private final String fileSuffix;
  @NotNull
  private final Option<Long> bitRate;
  @NotNull
  private final Option<SizeInt> videoSize;
  @NotNull
  private final Option<String> videoFormat;

  public MediaSetVideoProps(boolean inCatalog, @NotNull String filePath, @NotNull String fileSuffix,
                            @NotNull Option<Long> bitRate, @NotNull Option<SizeInt> videoSize,
                            @NotNull Option<String> videoFormat) {
    this.inCatalog = inCatalog;
    this.filePath = filePath;
    this.fileSuffix = fileSuffix;
    this.bitRate = bitRate;
    this.videoSize = videoSize;
    this.videoFormat = videoFormat;
  }

  /**
   * The user data of the video's static content record at the net path (none when it has no
   * record).
   */
  @NotNull
  public static MediaSetMetaData buildVideoUserData(@NotNull Catalog catalog, @NotNull String videoNetPath,
                                                    @NotNull String locale) throws CatalogException {
    final ObjectRecord record = catalog.getRecord(RequestBuilderUtil.trimRootPath(videoNetPath, catalog.getRootId()),
                                                  ObjectTypeEnum.STATIC);
    return new MediaSetMetaData(ZoomTargets.zoomTargets(), CollectionUtil.<HotSpot>list(),
                                record.isSubstitute() ? CollectionUtil.<UserData>list()
                                                      : Collections.singletonList(record.getUserData()),
                                catalog.getLocaleStrMap(), locale);
  }

  public boolean isInCatalog() {
    return inCatalog;
  }

  /**
   * The file's path in the catalog; empty for a video outside it.
   */
  @NotNull
  public String getFilePath() {
    return filePath;
  }

  /**
   * The file's extension, lower case without the dot (mp4), or empty.
   */
  @NotNull
  public String getFileSuffix() {
    return fileSuffix;
  }

  @NotNull
  public Option<Long> getBitRate() {
    return bitRate;
  }

  @NotNull
  public Option<SizeInt> getVideoSize() {
    return videoSize;
  }

  @NotNull
  public Option<String> getVideoFormat() {
    return videoFormat;
  }
}
