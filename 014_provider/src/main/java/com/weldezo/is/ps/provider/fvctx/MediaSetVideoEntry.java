/*
 * Holds one video of a media set or MBR set as a bundle of final fields. The constructor hands the
 * file and stream properties to MediaSetVideoProps and keeps the catalog, record id, net path,
 * metadata, version key, poster image and the two streaming base URLs here. Every getter returns
 * the value the constructor was given, with nothing computed on the way. The version key array is
 * stored as passed, and the same array is returned to every caller.
 */
package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.callbacks.Option;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A video of a media set or MBR set, with its catalog, record, user data, version, poster image
 * and the streaming contexts (base URLs) its catalog serves videos from.
 */
public class MediaSetVideoEntry extends MediaSetVideoProps {
  @NotNull
  private final Catalog catalog;
  @NotNull
  private final String recordId;
  @NotNull
  private final String netPath;
  @NotNull
  private final MediaSetMetaData metaData;
  @NotNull
  private final byte[] versionKey;
  @Nullable
  private final String posterImage;
  /**
   * Absence is an empty Option, not null, for this context and for the Apple one below, so callers
   * must test the Option before reading it.
   */
  @NotNull
  private final Option<String> httpFlashStreamingContext;
  @NotNull
  private final Option<String> httpAppleStreamingContext;

  /**
   * The parameter order differs from the superclass: fileSuffix comes before filePath here, and
   * the super call swaps them back to (filePath, fileSuffix). inCatalog, bitRate, videoSize and
   * videoFormat go up unchanged, so the inherited getters answer for them.
   */
  public MediaSetVideoEntry(@NotNull Catalog catalog, @NotNull String recordId, @NotNull String netPath,
                            @NotNull String fileSuffix, @NotNull String filePath, @NotNull MediaSetMetaData metaData,
                            @NotNull byte[] versionKey, boolean inCatalog, @Nullable String posterImage,
                            @NotNull Option<Long> bitRate, @NotNull Option<SizeInt> videoSize,
                            @NotNull Option<String> videoFormat, @NotNull Option<String> httpFlashStreamingContext,
                            @NotNull Option<String> httpAppleStreamingContext) {
    super(inCatalog, filePath, fileSuffix, bitRate, videoSize, videoFormat);
    this.catalog = catalog;
    this.recordId = recordId;
    this.netPath = netPath;
    this.metaData = metaData;
    this.versionKey = versionKey;
    this.posterImage = posterImage;
    this.httpFlashStreamingContext = httpFlashStreamingContext;
    this.httpAppleStreamingContext = httpAppleStreamingContext;
  }

  @NotNull
  public Catalog getCatalog() {
    return catalog;
  }

  @NotNull
  public String getRecordId() {
    return recordId;
  }

  /**
   * The video's net path, /rootId/name.
   */
  @NotNull
  public String getNetPath() {
    return netPath;
  }

  @NotNull
  public MediaSetMetaData getMetaData() {
    return metaData;
  }

  @NotNull
  public byte[] getVersionKey() {
    return versionKey;
  }

  /**
   * The image record shown before the video plays, if there is one.
   */
  @Nullable
  public String getPosterImage() {
    return posterImage;
  }

  @NotNull
  public Option<String> getHttpFlashStreamingContext() {
    return httpFlashStreamingContext;
  }

  @NotNull
  public Option<String> getHttpAppleStreamingContext() {
    return httpAppleStreamingContext;
  }
}
