package com.weldezo.is.provider;

import org.jetbrains.annotations.NotNull;

/**
 * Timing and identity of one request as it is served: created, parsed, fetched and sent times in
 * milliseconds, the number of requests it overlapped, and the catalog, image id and image path.
 */
public class ProcessingStatus {
  private final long createdTime = System.currentTimeMillis();
  private long parsedTime;
  private long fetchedTime;
  private long sentTime;
  private int overlap;
  @NotNull
  private String catalogId = "";
  @NotNull
  private String imageId = "";
  @NotNull
  private String originalPath = "";

  public void notifyParsed() {
    parsedTime = System.currentTimeMillis();
  }

  public void notifyFetched() {
    fetchedTime = System.currentTimeMillis();
  }

  public void notifySent() {
    sentTime = System.currentTimeMillis();
  }

  public long getCreatedTime() {
    return createdTime;
  }

  public long getParsedTime() {
    return parsedTime;
  }

  public long getFetchedTime() {
    return fetchedTime;
  }

  public long getSentTime() {
    return sentTime;
  }

  public int getOverlap() {
    return overlap;
  }

  public void setOverlap(int overlap) {
    this.overlap = overlap;
  }

  @NotNull
  public String getCatalogId() {
    return catalogId;
  }

  public void setCatalogId(@NotNull String catalogId) {
    this.catalogId = catalogId;
  }

  @NotNull
  public String getImageId() {
    return imageId;
  }

  public void setImageId(@NotNull String imageId) {
    this.imageId = imageId;
  }

  @NotNull
  public String getOriginalPath() {
    return originalPath;
  }

  public void setOriginalPath(@NotNull String originalPath) {
    this.originalPath = originalPath;
  }
}
