/*
 * Checks that a TimeoutCache disposes an entry left untouched while keeping one whose last-access
 * time the test keeps renewing. Afterwards the idle key must miss, while the used key still yields
 * the same payload object.
 */
package com.weldezo.is.util.cache;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TimeoutCacheTest {

  private static class Payload implements TimeoutCacheable {
    /**
     * Volatile because the cache may read lastAccessed and set disposed from a different thread
     * than the test's.
     */
    volatile long lastAccessed = System.currentTimeMillis();
    volatile boolean disposed;

    public int getSize() {
      return 1;
    }

    public long getLastAccessed() {
      return lastAccessed;
    }

    public void dispose() {
      disposed = true;
    }
  }

  private static void put(TimeoutCache cache, String key, Payload payload) throws Exception {
    CacheAccess access = cache.lookup(key);
    access.setPayload(payload);
    access.release();
  }

  @Test
  public void threadDisposesIdleEntriesAndKeepsUsedOnes() throws Exception {
    TimeoutCache cache = new TimeoutCache("test", MemoryCacheStore.memoryCacheStore(), 1000);
    try {
      Payload idle = new Payload();
      Payload used = new Payload();
      put(cache, "idle", idle);
      put(cache, "used", used);

      // Polls for up to five seconds, renewing the used entry about every 20 ms, and stops as soon
      // as the idle one is disposed; if the deadline passes first, the next assertion fails.
      long deadline = System.currentTimeMillis() + 5000;
      while (!idle.disposed && System.currentTimeMillis() < deadline) {
        CacheAccess access = cache.lookup("used");
        ((Payload) access.getPayload()).lastAccessed = System.currentTimeMillis();
        access.release();
        Thread.sleep(20);
      }
      assertTrue(idle.disposed);
      assertFalse(used.disposed);

      CacheAccess access = cache.lookup("idle");
      assertFalse(access.isCacheHit());
      access.release();
      access = cache.lookup("used");
      assertSame(used, access.getPayload());
      access.release();
    }
    finally {
      cache.dispose();
    }
  }
}
