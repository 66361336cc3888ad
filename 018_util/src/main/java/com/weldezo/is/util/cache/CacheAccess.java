package com.weldezo.is.util.cache;

import com.weldezo.is.util.diskcache.CacheException;

import org.jetbrains.annotations.Nullable;

/**
 * Exclusive use of one cache entry, ended by release(). A null payload removes the entry.
 */
public interface CacheAccess {

  boolean isCacheHit() throws CacheException;

  @Nullable
  Cacheable getPayload() throws CacheException;

  void setPayload(@Nullable Cacheable payload) throws CacheException;

  void release();
}
