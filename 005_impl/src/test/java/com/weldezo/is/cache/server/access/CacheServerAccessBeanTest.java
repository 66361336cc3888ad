/*
 * The first test stores, re-times and reads back an entry on one local server that covers the
 * whole key range, checking for a miss before the put and a miss for another company. The second
 * points the bean at a port where nothing listens and waits up to 5 s for the blacklist check, run
 * every 50 ms, to mark it inactive. It then starts a server on that port and waits for it to turn
 * active with that server's shard range.
 */
package com.weldezo.is.cache.server.access;

import com.weldezo.is.cacheserver.shared.CacheServerCacheEntry;
import com.weldezo.is.cacheserver.shared.CacheServerConnection;
import com.weldezo.is.ps.j2ee.WebApplication;
import com.weldezo.is.stubs.CacheServerStandIn;
import com.weldezo.is.util.diskcache.CacheKey;
import com.weldezo.is.util.diskcache.DigestKey;

import java.security.MessageDigest;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CacheServerAccessBeanTest {

  private static CacheKey key(String text) throws Exception {
    final MessageDigest digest = MessageDigest.getInstance("MD5");
    digest.update(text.getBytes("UTF-8"));
    return DigestKey.createDigestKey(digest);
  }

  @Test
  public void putsAnEntryIntoTheServerAndGetsItBack() throws Exception {
    final CacheServerStandIn server = new CacheServerStandIn(0, 0.0, 1.0);
    // With a 60000 ms interval, the first blacklist check runs only after 60000 ms.
    final CacheServerAccessBean access =
        new CacheServerAccessBean("http://127.0.0.1:" + server.getPort(), 1000, 5000, 10, 60000);
    try {
      assertNull(access.get("IsOrIr", "acme", key("a")).getData());
      access.put("IsOrIr", "acme", key("a"), new byte[]{1, 2, 3}, 1234L);
      access.setLastModified("IsOrIr", "acme", key("a"), 5678L);
      final CacheServerCacheEntry entry = access.get("IsOrIr", "acme", key("a"));
      assertArrayEquals(new byte[]{1, 2, 3}, entry.getData());
      assertEquals(5678L, entry.getLastModified());
      // Company is part of the request, so the same key under another company is a miss.
      assertNull(access.get("IsOrIr", "other", key("a")).getData());
    } finally {
      access.destroy();
      server.stop();
    }
  }

  @Test
  public void blacklistsAServerThatDoesNotAnswerPingAndReenablesItOnceItAnswers() throws Exception {
    final int port = WebApplication.freePort();
    final CacheServerAccessBean access = new CacheServerAccessBean("http://127.0.0.1:" + port, 500, 500, 10, 50);
    final CacheServerConnection connection = access.getCacheServerList().get(0);
    CacheServerStandIn server = null;
    try {
      // Polls every 20 ms until the connection turns inactive or 5 s pass.
      for (long end = System.currentTimeMillis() + 5000; connection.isActive() && System.currentTimeMillis() < end; ) {
        Thread.sleep(20);
      }
      assertFalse(connection.isActive());
      server = new CacheServerStandIn(port, 0.25, 0.75);
      for (long end = System.currentTimeMillis() + 5000; !connection.isActive() && System.currentTimeMillis() < end; ) {
        Thread.sleep(20);
      }
      assertTrue(connection.isActive());
      // A delta of 0.0 demands the exact range the server was started with.
      assertEquals(0.25, connection.getShardRangeLow(), 0.0);
      assertEquals(0.75, connection.getShardRangeHigh(), 0.0);
    } finally {
      access.destroy();
      if (server != null) {
        server.stop();
      }
    }
  }
}
