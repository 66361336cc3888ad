package com.weldezo.is.util.diskcache;

import com.weldezo.is.util.callbacks.Funx0;
import com.weldezo.is.util.concurrent.ConcurrencyLimitingExecutor;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives out one access per key at a time. Callers hold this object's monitor while calling
 * getEntryAccess and dispose. A thread asking for a key in use waits until its access is disposed;
 * waitThrottler limits how many threads may wait at once, and a thread beyond that limit gets an
 * ACCESS_CONFLICT.
 */
public abstract class CacheAccessFactory {
  private final ConcurrencyLimitingExecutor waitThrottler;
  private final Set<CacheKey> inUse = new HashSet<CacheKey>();
  private boolean disposed;

  protected CacheAccessFactory(@NotNull ConcurrencyLimitingExecutor waitThrottler) {
    this.waitThrottler = waitThrottler;
  }

  protected abstract CacheAccess createCacheAccess(CacheKey key);

  /**
   * @return null when skipInUse is set and the entry is in use
   */
  @Nullable
  public CacheAccess getEntryAccess(@NotNull CacheKey key, boolean skipInUse) throws CacheException {
    assert Thread.holdsLock(this);
    if (inUse.contains(key)) {
      if (skipInUse)
        return null;
      waitForRelease(key);
    }
    if (disposed)
      throw new CacheException(CacheException.ACCESS_CONFLICT, "Cache disposed", null);
    inUse.add(key);
    return new EntryAccess(key, createCacheAccess(key));
  }

  public void dispose() {
    assert Thread.holdsLock(this);
    disposed = true;
    notifyAll();
  }

  private void waitForRelease(@NotNull final CacheKey key) throws CacheException {
    try {
      waitThrottler.execute(new Funx0<Void, InterruptedException>() {
        public Void call() throws InterruptedException {
          while (inUse.contains(key) && !disposed)
            CacheAccessFactory.this.wait();
          return null;
        }
      });
    }
    catch (RejectedExecutionException e) {
      throw new CacheException(CacheException.ACCESS_CONFLICT, "Too many threads waiting for cache entries", e);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new CacheException(CacheException.ACCESS_CONFLICT, "Interrupted waiting for entry " + key, e);
    }
  }

  private synchronized void release(@NotNull CacheKey key) {
    inUse.remove(key);
    notifyAll();
  }

  /**
   * Hands every call to the created access; dispose also frees the key for the next thread.
   */
  private class EntryAccess implements CacheAccess {
    private final CacheKey key;
    private final CacheAccess access;

    EntryAccess(@NotNull CacheKey key, @NotNull CacheAccess access) {
      this.key = key;
      this.access = access;
    }

    public boolean isCacheHit() throws CacheException {
      return access.isCacheHit();
    }

    public Object getPayload() throws CacheException {
      return access.getPayload();
    }

    public void setPayload(Object payload) throws CacheException {
      access.setPayload(payload);
    }

    public long getLastModified() throws CacheException {
      return access.getLastModified();
    }

    public void setLastModified(long time) throws CacheException {
      access.setLastModified(time);
    }

    public void clear() throws CacheException {
      access.clear();
    }

    public void dispose() {
      try {
        access.dispose();
      }
      finally {
        release(key);
      }
    }

    public long getSize() {
      return access.getSize();
    }

    @Override
    public String toString() {
      return access.toString();
    }
  }
}
