/*
 * Expires entries by idle time. A background thread wakes every tenth of the time-to-live and
 * disposes payloads whose last access is older than the time-to-live. It takes candidates from the
 * eviction list one at a time until it meets a fresh one. dispose() stops that thread, waits for
 * it, purges with a zero TTL and then disposes the base cache.
 */
package com.weldezo.is.util.cache;

import com.weldezo.is.util.diskcache.CacheException;
import com.weldezo.is.util.error.Scaffold;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeoutCache extends CacheAbstract {

  private static final Logger LOGGER = Logger.getLogger(TimeoutCache.class.getName());

  private final String name;
  private final Thread autoCleanup;

  /**
   * Volatile so the cleanup thread sees setTimeToLive changes on its next cycle.
   */
  private volatile long timeToLive;

  public TimeoutCache(String name, CacheStore store, long timeToLive) {
    super(store);
    assert name != null && name.length() > 0;
    assert timeToLive >= 0;
    this.name = name;
    this.timeToLive = timeToLive;
    autoCleanup = new AutoCleanupThread(name);
    autoCleanup.start();
  }

  public void setTimeToLive(long ttl) {
    if (isDisposed()) {
      throw new IllegalStateException("Cache disposed");
    }
    assert ttl >= 0;
    timeToLive = ttl;
  }

  public long getTimeToLive() {
    if (isDisposed()) {
      throw new IllegalStateException("Cache disposed");
    }
    return timeToLive;
  }

  @Override
  void adjustSize() {
  }

  @Override
  public void dispose() {
    autoCleanup.interrupt();
    try {
      autoCleanup.join();
    }
    catch (InterruptedException e) {
      Scaffold.error(e);
    }
    try {
      cleanup(0);
    }
    catch (CacheException e) {
      Scaffold.error(e);
    }
    super.dispose();
  }
  
  // -- private --------------------------------------------------------------

  class AutoCleanupThread extends Thread {

    public AutoCleanupThread(String name) {
      super(name);
    }

    public void run() {
      LOGGER.log(Level.INFO, "{0} cleanup thread started", TimeoutCache.this.name);
      try {
        while (!isInterrupted() && !isDisposed()) {
          try {
            // Example: a TTL of 60000 ms sleeps 6000 ms per cycle, and any TTL under 10 gives a
            // zero sleep.
            sleep(timeToLive /10);
            cleanup(timeToLive);
          }
          catch (InterruptedException e) {
            return;
          }
          catch (ThreadDeath e) {
            throw e;
          }
          catch (Throwable e) {
            // note that we must not fail the thread under all circumstances
            LOGGER.log(Level.SEVERE, "{0} cleanup thread caught an unexpected error (ignored)", new Object[]{TimeoutCache.this.name, e});
          }
        }

      }
      finally {
        LOGGER.log(Level.INFO, "{0} cleanup thread exited", TimeoutCache.this.name);
      }
    }
  }

  /**
   * Each candidate is looked up under this cache's lock and checked outside it, and payloads must
   * be TimeoutCacheable. With a TTL of 60000, an entry idle 70000 ms is disposed and cleared,
   * while one idle 50000 ms ends the scan. The release in finally keeps an entry from being left
   * held.
   */
  private void cleanup(long ttl) throws CacheException {
    long numEntries = getSizeInternal();
    if (numEntries > 0 && !isDisposed()) {
      LOGGER.log(Level.FINEST, "{0} cleanup: scanning {1} entries", new Object[]{name, numEntries});
      long count = 0;
      while (getSizeInternal() > 0 && !isDisposed()) {
        CacheAccess entry;
        synchronized (this) {
          Object key = evictionList.getEvictionCandidate();
          entry = lookup(key);
        }
        try {
          TimeoutCacheable payload = (TimeoutCacheable) entry.getPayload();
          long lastAccessed = payload.getLastAccessed();
          if (System.currentTimeMillis() - lastAccessed <= ttl) {
            // entry's too fresh, bail out
            break;
          }
          payload.dispose();
          entry.setPayload(null);
          count++;
        } finally {
          entry.release();
        }
      }
      LOGGER.log(Level.FINEST, "{0} cleanup: {1} entries removed", new Object[]{name, count});
    }
  }
}
