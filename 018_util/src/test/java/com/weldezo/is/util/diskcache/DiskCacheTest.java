/*
 * Exercises DiskCache on a temporary folder: storing, least-recently-used eviction by count and by
 * size limit, and reopening with and without the status file. It also checks that everything is
 * dropped when the version file names another major version. A second test spreads six entries
 * over a MultiDiskCache with two roots. Entries are keyed by the MD5 of their name and hold the
 * name in upper case.
 */
package com.weldezo.is.util.diskcache;

import com.weldezo.is.util.concurrent.ConcurrencyLimitingExecutor;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

public class DiskCacheTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The same name always gives the same digest, so a reopened cache finds entries that an earlier
   * instance wrote.
   */
  private static CacheKey key(String name) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("MD5");
    digest.update(name.getBytes("UTF-8"));
    return DigestKey.createDigestKey(digest);
  }

  private static void put(Cache cache, String name) throws Exception {
    CacheAccess access = cache.lookup(key(name));
    try {
      access.setPayload(name.toUpperCase());
    }
    finally {
      // Disposed in finally, so a failing setPayload still ends the access.
      access.dispose();
    }
  }

  private static Object get(Cache cache, String name) throws Exception {
    CacheAccess access = cache.lookup(key(name));
    try {
      return access.isCacheHit() ? access.getPayload() : null;
    }
    finally {
      access.dispose();
    }
  }

  @Test
  public void storesEvictsAndSurvivesRestarts() throws Exception {
    File root = tmp.newFolder("cache");
    DiskCache cache = new DiskCache(root, 1 << 20, 2);
    put(cache, "a");
    put(cache, "b");
    // Reading a here is what leaves b, not a, as the least recently used entry.
    assertEquals("A", get(cache, "a"));
    // a third entry evicts the least recently used one, b
    put(cache, "c");
    assertNull(get(cache, "b"));
    assertEquals(2, cache.getCount());
    // Kept to check that both reopened caches report the same total.
    long size = cache.getSize();
    cache.dispose();

    // restarts from the status file
    cache = new DiskCache(root, 1 << 20, 2);
    assertEquals(2, cache.getCount());
    assertEquals(size, cache.getSize());
    assertEquals("A", get(cache, "a"));

    // the status file is gone while the cache runs: a restart rescans the entries
    cache = new DiskCache(root, 1 << 20, 2);
    // Count and size are compared as one list, so a failure shows both values.
    assertEquals(Arrays.asList(2L, size), Arrays.asList(cache.getCount(), cache.getSize()));
    // This read leaves c as the least recently used entry.
    assertEquals("A", get(cache, "a"));
    // a size limit below both entries evicts the least recently used one, c
    cache.setSizeLimit(size - 1);
    assertNull(get(cache, "c"));
    assertEquals(1, cache.getCount());
    cache.dispose();

    // another major version in the version file drops the whole cache
    FileUtils.writeStringToFile(new File(root, "version"), "version.major=5\nversion.minor=0\n", "ISO-8859-1");
    cache = new DiskCache(root, 1 << 20, 2);
    assertEquals(0, cache.getCount());
    assertNull(get(cache, "a"));
    cache.dispose();
  }

  @Test
  public void multiDiskCacheSpreadsEntriesOverItsRoots() throws Exception {
    MultiDiskCache cache = new MultiDiskCache(Arrays.asList(tmp.newFolder("1"), tmp.newFolder("2")), 1 << 20, 100,
                                              new ConcurrencyLimitingExecutor("test", 1));
    for (String name : Arrays.asList("a", "b", "c", "d", "e", "f"))
      put(cache, name);
    assertEquals(6, cache.getCount());
    assertEquals("E", get(cache, "e"));
    // each root holds a part of the entries
    Map<String, Object> stats = cache.getStatisticsProps();
    // Statistics keys are the root's path followed by ".cache.count", with the count held as a
    // string.
    assertNotEquals("0", stats.get(new File(tmp.getRoot(), "1") + ".cache.count"));
    assertNotEquals("0", stats.get(new File(tmp.getRoot(), "2") + ".cache.count"));
    cache.dispose();
  }
}
