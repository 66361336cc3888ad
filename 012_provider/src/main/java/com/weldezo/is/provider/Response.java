/*
 * Gathers what the serving path decides about one reply in a single mutable object. Status starts
 * at 200, client caching on and server cache use undefined, while expiration and last-modified
 * start at -1, meaning unset. The flags record how the object was reached and whether a missing,
 * default or error image was served, with the exception and default record kept beside them.
 */
package com.weldezo.is.provider;

import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.util.ServerCacheUseEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A response of the platform server: the body, the HTTP status, the caching of client and server
 * and what the request met on its way. The setters return the response.
 */
public class Response {
  /**
   * A 365-day cap in milliseconds that ignores leap days.
   */
  private static final long ONE_YEAR = TimeUnit.DAYS.toMillis(365L);

  /**
   * Null until setData is called; getData returns it without a check.
   */
  @Nullable
  private ResponseData data;
  private int status = 200;
  @Nullable
  private RequestTypeEnum requestType;
  @NotNull
  private ServerCacheUseEnum serverCacheUse = ServerCacheUseEnum.UNDEFINED;
  @NotNull
  private CacheEnum clientCacheUse = CacheEnum.ON;
  /**
   * Both time fields use -1 for unset, so a caller must test for -1 before treating them as
   * timestamps.
   */
  private long expiration = -1;
  private long lastModified = -1;
  @Nullable
  private String cacheKey;
  @Nullable
  private String peerServer;
  /**
   * Final and handed out directly by getCustomHeaders, so headers added through that list or
   * through addCustomHeader end up in the same list, in insertion order.
   */
  @NotNull
  private final List<HTTPHeader> customHeaders = new ArrayList<HTTPHeader>();
  /**
   * Each flag is independent and starts false; the setters never clear one another, so
   * missingImage, defaultImage and errorImage can all be true at once.
   */
  private boolean trial;
  private boolean pathBasedAccess;
  private boolean virtualPathAccess;
  private boolean missingImage;
  private boolean defaultImage;
  private boolean errorImage;
  private boolean missingImageHasCatalogEntry;
  @Nullable
  private ObjectRecord defaultImageRecord;
  @Nullable
  private Throwable exception;

  /**
   * The expiration time of a time to live in milliseconds from now, at most one year; -1 (unset)
   * stays -1.
   */
  public static long ttl2Expiration(long ttl) {
    // E.g. a ttl of 60000 gives now plus one minute, a ttl of two years is cut to now plus 365
    // days, and a ttl of 0 gives the current time. Any negative ttl, not only -1, gives -1.
    return ttl < 0 ? -1 : System.currentTimeMillis() + Math.min(ttl, ONE_YEAR);
  }

  @NotNull
  public Response setData(@NotNull ResponseData data) {
    this.data = data;
    return this;
  }

  public ResponseData getData() {
    return data;
  }

  @NotNull
  public Response setStatus(int status) {
    this.status = status;
    return this;
  }

  public int getStatus() {
    return status;
  }

  @NotNull
  public Response setRequestType(@Nullable RequestTypeEnum requestType) {
    this.requestType = requestType;
    return this;
  }

  @Nullable
  public RequestTypeEnum getRequestType() {
    return requestType;
  }

  @NotNull
  public Response setServerCacheUse(@NotNull ServerCacheUseEnum serverCacheUse) {
    this.serverCacheUse = serverCacheUse;
    return this;
  }

  @NotNull
  public ServerCacheUseEnum getServerCacheUse() {
    return serverCacheUse;
  }

  @NotNull
  public Response setClientCacheUse(@NotNull CacheEnum clientCacheUse) {
    this.clientCacheUse = clientCacheUse;
    return this;
  }

  public boolean isClientCacheEnabled() {
    // Only ON enables client caching; every other CacheEnum value counts as disabled.
    return clientCacheUse == CacheEnum.ON;
  }

  /**
   * The time the response expires in milliseconds, -1 for none.
   */
  @NotNull
  public Response setExpiration(long expiration) {
    this.expiration = expiration;
    return this;
  }

  public long getExpiration() {
    return expiration;
  }

  /**
   * -1 when the response has no last-modified time.
   */
  @NotNull
  public Response setLastModified(long lastModified) {
    this.lastModified = lastModified;
    return this;
  }

  public long getLastModified() {
    return lastModified;
  }

  @NotNull
  public Response setCacheKey(@Nullable String cacheKey) {
    this.cacheKey = cacheKey;
    return this;
  }

  @Nullable
  public String getCacheKey() {
    return cacheKey;
  }

  /**
   * The peer of the cache cluster the response came from.
   */
  @NotNull
  public Response setPeerServer(@Nullable String peerServer) {
    this.peerServer = peerServer;
    return this;
  }

  @Nullable
  public String getPeerServer() {
    return peerServer;
  }

  @NotNull
  public Response addCustomHeader(@NotNull HTTPHeader header) {
    customHeaders.add(header);
    return this;
  }

  @NotNull
  public List<HTTPHeader> getCustomHeaders() {
    return customHeaders;
  }

  @NotNull
  public Response setTrial(boolean trial) {
    this.trial = trial;
    return this;
  }

  public boolean isTrial() {
    return trial;
  }

  @NotNull
  public Response setPathBasedAccess(boolean pathBasedAccess) {
    this.pathBasedAccess = pathBasedAccess;
    return this;
  }

  public boolean getPathBasedAccess() {
    return pathBasedAccess;
  }

  @NotNull
  public Response setVirtualPathAccess(boolean virtualPathAccess) {
    this.virtualPathAccess = virtualPathAccess;
    return this;
  }

  public boolean getVirtualPathAccess() {
    return virtualPathAccess;
  }

  @NotNull
  public Response setMissingImage(boolean missingImage) {
    this.missingImage = missingImage;
    return this;
  }

  public boolean isMissingImage() {
    return missingImage;
  }

  @NotNull
  public Response setDefaultImage(boolean defaultImage) {
    this.defaultImage = defaultImage;
    return this;
  }

  public boolean isDefaultImage() {
    return defaultImage;
  }

  @NotNull
  public Response setErrorImage(boolean errorImage) {
    this.errorImage = errorImage;
    return this;
  }

  public boolean isErrorImage() {
    return errorImage;
  }

  @NotNull
  public Response setMissingImageHasCatalogEntry(boolean missingImageHasCatalogEntry) {
    this.missingImageHasCatalogEntry = missingImageHasCatalogEntry;
    return this;
  }

  public boolean isMissingImageHasCatalogEntry() {
    return missingImageHasCatalogEntry;
  }

  @NotNull
  public Response setDefaultImageRecord(@Nullable ObjectRecord defaultImageRecord) {
    this.defaultImageRecord = defaultImageRecord;
    return this;
  }

  @Nullable
  public ObjectRecord getDefaultImageRecord() {
    return defaultImageRecord;
  }

  /**
   * The error a default or error image stands in for.
   */
  @NotNull
  public Response setException(@Nullable Throwable exception) {
    this.exception = exception;
    return this;
  }

  @Nullable
  public Throwable getException() {
    return exception;
  }
}
