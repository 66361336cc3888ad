/*
 * Holds a compiled SLENG byte array with the cache settings of its own request. injectSleng hands
 * the bytes, the storage choice and the pyramid-level flag to the adapter's embed. Time to live
 * and last-modified are not used there and are only exposed through getters for callers to apply.
 */
package com.weldezo.is.provider;

import com.weldezo.is.ps.provider.RequestSlengAdapter;
import com.weldezo.is.sleng.CacheStorageEnum;
import com.weldezo.is.sleng.ImageAccessException;

import org.jetbrains.annotations.NotNull;

/**
 * A nested request compiled ahead into SLENG, embedded as a unit into the request that uses it,
 * with the caching facts of its own request.
 */
public class EmbeddedRequest implements ImageSource {
  @NotNull
  private final byte[] sleng;
  @NotNull
  private final CacheStorageEnum cacheStorage;
  private final boolean cachePyramidLevels;
  private final long timeToLive;
  private final boolean useLastModified;
  private final long lastModified;

  public EmbeddedRequest(@NotNull byte[] sleng, @NotNull CacheStorageEnum cacheStorage, boolean cachePyramidLevels,
                         long timeToLive, boolean useLastModified, long lastModified) {
    this.sleng = sleng;
    this.cacheStorage = cacheStorage;
    this.cachePyramidLevels = cachePyramidLevels;
    this.timeToLive = timeToLive;
    this.useLastModified = useLastModified;
    this.lastModified = lastModified;
  }

  @Override
  public void injectSleng(@NotNull RequestSlengAdapter sleng) throws ImageAccessException {
    // The parameter sleng is the adapter, which shadows the field, so this.sleng is needed to pass
    // the stored bytes.
    sleng.embed(this.sleng, cacheStorage, cachePyramidLevels);
  }

  public long getTimeToLive() {
    return timeToLive;
  }

  public boolean getUseLastModified() {
    return useLastModified;
  }

  public long getLastModified() {
    return lastModified;
  }
}
