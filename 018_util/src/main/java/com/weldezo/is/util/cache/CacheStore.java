/*
 * Interface through which a cache loads, saves and removes payloads by key; MemoryCacheStore
 * implements it with a synchronized in-memory map.
 */
package com.weldezo.is.util.cache;

import com.weldezo.is.util.diskcache.CacheException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a CacheAbstract keeps its payloads, by key.
 */
public interface CacheStore {

  @Nullable
  Cacheable load(@NotNull Object key) throws CacheException;

  void save(@NotNull Object key, @NotNull Cacheable payload) throws CacheException;

  void remove(@NotNull Object key) throws CacheException;
}
