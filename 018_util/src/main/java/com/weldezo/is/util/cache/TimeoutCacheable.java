package com.weldezo.is.util.cache;

/**
 * A TimeoutCache payload. The cache disposes it once it has not been accessed for the cache's
 * time to live.
 */
public interface TimeoutCacheable extends Cacheable {

  long getLastAccessed();

  void dispose();
}
