package com.weldezo.is.util.cache;

/**
 * A cache payload.
 */
public interface Cacheable {

  /**
   * Its share of the cache's size.
   */
  int getSize();
}
