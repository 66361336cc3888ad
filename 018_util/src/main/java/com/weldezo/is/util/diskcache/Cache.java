package com.weldezo.is.util.diskcache;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Cache of payloads by key. A lookup gives exclusive use of the key's entry until the access is
 * disposed.
 */
public interface Cache {

  CacheAccess lookup(CacheKey key) throws CacheException;

  /**
   * @return null when another thread is using the entry
   */
  @Nullable
  CacheAccess lookupSkipInUse(CacheKey key) throws CacheException;

  void setSizeLimit(long maxSize) throws CacheException;

  long getSizeLimit();

  void setMaxEntries(int maxEntries) throws CacheException;

  int getMaxEntries();

  long getCount();

  long getSize();

  void dispose();

  Map<String, Object> getStatisticsProps();
}
