/*
 * Keeps payloads in a synchronized HashMap, so single load, save and remove calls from several
 * threads can share it; a save of an existing key replaces its payload.
 */
package com.weldezo.is.util.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * CacheStore that keeps the payloads in memory.
 */
public class MemoryCacheStore implements CacheStore {
  /**
   * Keys are matched by equals and hashCode; load of an absent key gives null.
   */
  private final Map<Object, Cacheable> payloads = Collections.synchronizedMap(new HashMap<Object, Cacheable>());

  @NotNull
  public static MemoryCacheStore memoryCacheStore() {
    return new MemoryCacheStore();
  }

  @Nullable
  public Cacheable load(@NotNull Object key) {
    return payloads.get(key);
  }

  public void save(@NotNull Object key, @NotNull Cacheable payload) {
    payloads.put(key, payload);
  }

  public void remove(@NotNull Object key) {
    payloads.remove(key);
  }
}
