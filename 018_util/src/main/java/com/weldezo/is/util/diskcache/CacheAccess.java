package com.weldezo.is.util.diskcache;

/**
 * Exclusive use of one cache entry, ended by dispose().
 */
public interface CacheAccess {

  boolean isCacheHit() throws CacheException;

  Object getPayload() throws CacheException;

  void setPayload(Object payload) throws CacheException;

  long getLastModified() throws CacheException;

  void setLastModified(long time) throws CacheException;

  /**
   * Removes the entry's payload.
   */
  void clear() throws CacheException;

  void dispose();

  /**
   * Bytes the entry takes in the cache.
   */
  long getSize();
}
