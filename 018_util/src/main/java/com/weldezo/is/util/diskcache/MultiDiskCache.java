/*
 * Spreads cached entries over several DiskCache instances, one per root directory, and presents
 * them as a single Cache. The constructor splits the total size and entry limits evenly across the
 * roots. Each lookup hashes its key to choose one cache, so a given key keeps going to the same
 * directory for the life of the object. The limit setters split a new total the same way, while
 * the getters, counts and statistics add up or list the values of the individual caches.
 */
package com.weldezo.is.util.diskcache;

import com.weldezo.is.util.concurrent.ConcurrencyLimitingExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Creates multiple disk caches and distributes the data across all the caches.
 */
public class MultiDiskCache implements Cache {
  /**
   * Holds only the DiskCache instances added by the constructor, which is why every method can
   * cast its elements to DiskCache; the list order fixes the mapping from key to cache.
   */
  private final List<Cache> cacheList = new ArrayList<>();

  private static final Logger LOGGER = Logger.getLogger(MultiDiskCache.class.getName());

  /**
   * Delegates with directoryLevels 1, useHashCode true and cacheRawData false.
   */
  public MultiDiskCache(@NotNull Collection<File> rootList, long maxSize, int maxEntries, @NotNull ConcurrencyLimitingExecutor waitThrottler) throws CacheException {
    this(rootList, maxSize, maxEntries, 1, true, false, waitThrottler);
  }

  public MultiDiskCache(@NotNull Collection<File> rootList, long maxSize, int maxEntries,
                        int directoryLevels, boolean useHashCode, boolean cacheRawData,
                        @NotNull ConcurrencyLimitingExecutor waitThrottler) throws CacheException {
    LOGGER.config("Configuring Multiple Disk Caches");
    // Integer division drops the remainder: 1000 bytes over 3 roots gives 333 each, so the caches
    // together allow only 999. An empty root collection makes this division throw
    // ArithmeticException.
    long singleCacheSize = maxSize / rootList.size();
    int singleCacheMaxEntries = maxEntries / rootList.size();
    for (File root : rootList) {
      DiskCache cache = new DiskCache(root, singleCacheSize, singleCacheMaxEntries,
                                      directoryLevels, useHashCode, cacheRawData, waitThrottler);
      cacheList.add(cache);
    }
  }

  public CacheAccess lookup(CacheKey key) throws CacheException {
    int cacheIndex = getCacheIndex(key);
    DiskCache cache = (DiskCache)cacheList.get(cacheIndex);
    return cache.lookup(key);
  }

  public CacheAccess lookupSkipInUse(CacheKey key) throws CacheException {
    int cacheIndex = getCacheIndex(key);
    DiskCache cache = (DiskCache)cacheList.get(cacheIndex);
    return cache.lookupSkipInUse(key);
  }

  public synchronized void setSizeLimit(long sizeLimit) throws CacheException {
    // Truncates like the constructor does, so getSizeLimit can afterwards return less than the
    // value set here; setting 1000 on three caches reads back as 999.
    long individualSizeLimit = sizeLimit / cacheList.size();
    for (Cache aCacheList : cacheList) {
      DiskCache cache = (DiskCache) aCacheList;
      cache.setSizeLimit(individualSizeLimit);
    }
  }

  public long getSizeLimit() {
    long sizeLimit = 0;
    for (Cache aCacheList : cacheList) {
      DiskCache cache = (DiskCache) aCacheList;
      sizeLimit += cache.getSizeLimit();
    }
    return sizeLimit;
  }

  public synchronized void setMaxEntries(int maxEntries) throws CacheException {
    int individualMaxEntries = maxEntries / cacheList.size();
    for (Cache aCacheList : cacheList) {
      DiskCache cache = (DiskCache) aCacheList;
      cache.setMaxEntries(individualMaxEntries);
    }
  }

  public int getMaxEntries() {
    int maxEntries = 0;
    for (Cache aCacheList : cacheList) {
      DiskCache cache = (DiskCache) aCacheList;
      maxEntries += cache.getMaxEntries();
    }
    return maxEntries;
  }

  public long getCount() {
    long count = 0;
    for (Cache aCacheList : cacheList) {
      DiskCache cache = (DiskCache) aCacheList;
      count += cache.getCount();
    }
    return count;
  }

  public long getSize() {
    long size = 0;
    for (Cache aCacheList : cacheList) {
      DiskCache cache = (DiskCache) aCacheList;
      size += cache.getSize();
    }
    return size;
  }

  public void dispose() {
    for (Cache aCacheList : cacheList) {
      DiskCache cache = (DiskCache) aCacheList;
      cache.dispose();
    }
  }

  /**
   * Each key joins a cache's root path with a fixed suffix such as .cache.count, and every value
   * is stored as a String rather than a number.
   */
  public Map<String, Object> getStatisticsProps() {
    Map<String, Object> props = new HashMap<String, Object>();
    for (Cache aCacheList : cacheList) {
      DiskCache cache = (DiskCache) aCacheList;
      String root = cache.getRoot().toString();
      props.put(root + ".cache.count", String.valueOf(cache.getCount()));
      props.put(root + ".cache.size", String.valueOf(cache.getSize()));
      props.put(root + ".cache.maxSize", String.valueOf(cache.getSizeLimit()));
      props.put(root + ".cache.maxEntries", String.valueOf(cache.getMaxEntries()));
    }
    return props;
  }

  private int getCacheIndex(CacheKey key) {
    // The remainder of a negative hash code is negative but greater than minus the size, so
    // Math.abs gives an index from 0 to size-1; a hash of -7 over 3 caches gives -1, then index 1.
    return Math.abs(key.hashCode() % cacheList.size());
  }


}
