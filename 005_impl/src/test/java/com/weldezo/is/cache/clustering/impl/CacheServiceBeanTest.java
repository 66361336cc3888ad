/*
 * Runs two nodes on free loopback ports, each the other's only peer, with Jetty serving
 * CacheServerHttp at /cache on the same port number as the node's UDP socket. An entry put only
 * into A's local cache is read by B through the cluster, with A named as the peer, and is then
 * read again from B's local cache. A list value put on A is not a hit for B, and a key that
 * neither node holds misses before the query timeout.
 */
package com.weldezo.is.cache.clustering.impl;

import com.weldezo.is.cache.CacheServerEntry;
import com.weldezo.is.cache.CacheServerHttp;
import com.weldezo.is.cache.UseCacheEnum;
import com.weldezo.is.cache.clustering.CacheService.PutResult;
import com.weldezo.is.util.diskcache.CacheKey;
import com.weldezo.is.util.diskcache.DigestKey;
import com.weldezo.is.util.diskcache.DiskCache;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.weldezo.is.ps.j2ee.WebApplication.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CacheServiceBeanTest {
  /**
   * Passed to each CacheServiceBean; the last check needs a miss to come back faster than this.
   */
  private static final long QUERY_TIMEOUT = 3000;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * A node: disk cache, cluster network and cache service, with the fetch path served by Jetty on the cluster port.
   */
  private final class Node implements AutoCloseable {
    final DiskCache cache;
    final ClusterNetwork network;
    final CacheServiceBean service;
    final Server jetty;

    Node(int port, int peerPort, boolean updateLocalCache) throws Exception {
      cache = new DiskCache(folder.newFolder(), 1 << 20, 100);
      network = new ClusterNetwork("127.0.0.1:" + port, "127.0.0.1:" + peerPort);
      // Only B gets true for updateLocalCache, and the test relies on B's LOCAL get finding the
      // copied entry.
      service = new CacheServiceBean(network, cache, new CacheServiceListener(network, cache),
          new CacheServiceClientStatistics(), updateLocalCache, QUERY_TIMEOUT, 0, "/cache", 1000, 5000);
      final CacheServerHttp handler = new CacheServerHttp(service);
      final ServletContextHandler context = new ServletContextHandler();
      context.addServlet(new ServletHolder(new HttpServlet() {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
          try {
            handler.handleRequest(request, response);
          } catch (javax.servlet.ServletException e) {
            // This service override declares only IOException, so a ServletException is wrapped in
            // one.
            throw new IOException(e);
          }
        }
      }), "/cache");
      // TCP and UDP ports are separate, so Jetty can bind the number that the cluster socket
      // already holds.
      jetty = new Server(new InetSocketAddress("127.0.0.1", port));
      jetty.setHandler(context);
      jetty.start();
    }

    /**
     * HTTP stops first, then the service, the UDP socket and the disk cache.
     */
    public void close() throws Exception {
      jetty.stop();
      service.destroy();
      network.destroy();
      cache.dispose();
    }
  }

  /**
   * Takes the MD5 of the UTF-8 text, so the same text gives the same key on both nodes.
   */
  private static CacheKey key(String text) throws Exception {
    final MessageDigest digest = MessageDigest.getInstance("MD5");
    digest.update(text.getBytes("UTF-8"));
    return DigestKey.createDigestKey(digest);
  }

  @Test
  public void findsAPeersEntryAndCopiesItAndMissesAKeyNoPeerHolds() throws Exception {
    final int portA = freePort();
    final int portB = freePort();
    // try-with-resources closes b before a.
    try (Node a = new Node(portA, portB, false); Node b = new Node(portB, portA, true)) {
      assertEquals(PutResult.CREATED, a.service.putLocal("response", key("held"), "pixels", 1234L));

      final CacheServerEntry remote = b.service.get("response", key("held"), UseCacheEnum.ALL);
      assertEquals("pixels", remote.getPayload());
      assertEquals(1234L, remote.getLastModified());
      // The peer address ends with A's address, which shows the entry was fetched from A.
      assertTrue(remote.getPeerServer().endsWith("127.0.0.1:" + portA));
      final CacheServerEntry copy = b.service.get("response", key("held"), UseCacheEnum.LOCAL);
      assertEquals("pixels", copy.getPayload());
      assertEquals(1234L, copy.getLastModified());

      assertEquals(PutResult.CREATED, a.service.putLocal("response", key("list"), new ArrayList<String>(), 1234L));
      assertFalse(b.service.get("response", key("list"), UseCacheEnum.ALL).isCacheHit());

      final long start = System.currentTimeMillis();
      assertFalse(b.service.get("response", key("nobody"), UseCacheEnum.ALL).isCacheHit());
      assertTrue(System.currentTimeMillis() - start < QUERY_TIMEOUT);
    }
  }
}
