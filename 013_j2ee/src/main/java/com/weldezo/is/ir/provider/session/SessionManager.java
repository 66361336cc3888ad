package com.weldezo.is.ir.provider.session;

import com.weldezo.is.util.cache.MemoryCacheStore;
import com.weldezo.is.util.cache.TimeoutCache;

/**
 * The image rendering sessions by id, in memory; a session not used for the time to live (in
 * milliseconds) is disposed.
 */
public class SessionManager extends TimeoutCache {

  public SessionManager(long timeToLive) {
    super("ImageRenderingSessions", MemoryCacheStore.memoryCacheStore(), timeToLive);
  }

  public long getSessionCount() {
    return getSizeInternal();
  }
}
