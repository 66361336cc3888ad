/*
 * Drives one CacheAgent through a sequence of requests for the same entry. After each request it
 * checks which ServerCacheUseEnum the response reports and which render its bytes came from. A
 * counting requester produces the data, and a version string that the test changes gives the
 * version key. The disk cache in a temporary folder is the only store, as the peer and cache
 * server doubles report nothing. The steps share that cache, so their order matters: each
 * expectation depends on what the steps before it left stored.
 */
package com.weldezo.is.ps.provider.util;

import com.weldezo.is.cache.CacheServerEntry;
import com.weldezo.is.cache.UseCacheEnum;
import com.weldezo.is.cache.clustering.CacheService;
import com.weldezo.is.cacheserver.shared.CacheServerAccess;
import com.weldezo.is.cacheserver.shared.CacheServerCacheEntry;
import com.weldezo.is.cacheserver.shared.CacheServerConnection;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.ServerCacheUseEnum;
import com.weldezo.is.util.diskcache.CacheKey;
import com.weldezo.is.util.diskcache.DiskCache;
import com.weldezo.is.util.diskcache.DigestKey;

import java.security.MessageDigest;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The caching policies' decisions through the disk cache, with no peer and no cache server entry:
 * what is rendered and what is served from the cache.
 */
public class CacheAgentTest {

    @Rule
    public final TemporaryFolder root = new TemporaryFolder();

    /**
     * Counts getPixels calls; each render's bytes carry the count, so the expected data shows
     * which render a response came from.
     */
    private int renders;
    /**
     * Returned as the version key; changing it from v1 to v2 makes the stored entry's version
     * differ from the one the requester now gives.
     */
    private String version = "v1";

    /**
     * Every assertion expects to reach the entry the previous one left, so getCacheKey must give
     * an equal key on each call.
     */
    private final Requester requester = new Requester() {
        public CacheKey getCacheKey() {
            try {
                return DigestKey.createDigestKey(MessageDigest.getInstance("MD5"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        public byte[] getPixels(CacheEnum cacheSetting) {
            return ("render " + ++renders).getBytes();
        }

        public byte[] getVersionKey(CacheEnum cacheSetting) {
            return version.getBytes();
        }

        public ResponseData createResponseData(byte[] data) {
            return ResponseData.createResponseData(data, MimeTypeEnum.TEXT_PLAIN);
        }
    };

    @Test
    public void policiesDecideBetweenTheCachedAndANewRender() throws Exception {
        // The cache lives in the rule's folder, which is new for each test run, so the first
        // request finds nothing and creates the entry.
        final CacheAgent agent = new CacheAgent(new DiskCache(root.getRoot(), 1 << 20, 10), new NoPeers(), new NoCacheServer(), 0);
        // A catalog time one minute ahead of now, so it falls after the entry made by the first
        // request.
        final long later = System.currentTimeMillis() + 60000;

        assertUse(agent, new CatalogCachingPolicy(CacheEnum.ON, 0), ServerCacheUseEnum.CREATED, "render 1");
        assertUse(agent, new CatalogCachingPolicy(CacheEnum.ON, 0), ServerCacheUseEnum.REUSED, "render 1");
        // the catalog changed after the entry was made: the sources are the same
        assertUse(agent, new CatalogCachingPolicy(CacheEnum.ON, later), ServerCacheUseEnum.VALIDATED, "render 1");
        // ... or an image changed
        version = "v2";
        assertUse(agent, new CatalogCachingPolicy(CacheEnum.ON, later), ServerCacheUseEnum.UPDATED, "render 2");

        assertUse(agent, new ExpirationPolicy(CacheEnum.ON, 60000), ServerCacheUseEnum.REUSED, "render 2");
        assertUse(agent, new ExpirationPolicy(CacheEnum.ON, 0), ServerCacheUseEnum.UPDATED, "render 3");
        // With caching off the request renders (render 4) and reports IGNORED; the next line still
        // gets render 3, so this render was not stored.
        assertUse(agent, new ExpirationPolicy(CacheEnum.OFF, -1), ServerCacheUseEnum.IGNORED, "render 4");
        assertUse(agent, new ExpirationPolicy(CacheEnum.ON, -1), ServerCacheUseEnum.REUSED, "render 3");
    }

    /**
     * Requests the same key with the given policy and checks both the reported cache use and the
     * bytes returned.
     */
    private void assertUse(CacheAgent agent, CachingPolicy policy, ServerCacheUseEnum use, String data) throws Exception {
        final Response response = agent.getResponse("company", requester, policy);
        assertEquals(use, response.getServerCacheUse());
        assertArrayEquals(data.getBytes(), response.getData().getData());
    }

    private static class NoPeers implements CacheService {
        public boolean getUpdateLocalCache() {
            return false;
        }

        public void setUpdateLocalCache(boolean cacheValue) {
        }

        public String getUpdateLocalCacheAsString() {
            return "false";
        }

        public void setUpdateLocalCacheAsString(String cacheValue) {
        }

        public CacheServerEntry getRemote(String clientId, CacheKey key) {
            return new CacheServerEntry();
        }

        public CacheServerEntry get(String clientId, CacheKey key, UseCacheEnum useCache) {
            return new CacheServerEntry();
        }

        public PutResult putLocal(String clientId, CacheKey key, Object payload, long lastModified) {
            return PutResult.CREATED;
        }

        public void deleteLocal(String clientId, CacheKey key) {
        }
    }

    private static class NoCacheServer implements CacheServerAccess {
        public List<CacheServerConnection> getCacheServerList() {
            return null;
        }

        public void put(String client, String company, CacheKey key, byte[] data, long lastModified) {
        }

        public CacheServerCacheEntry get(String client, String company, CacheKey key) {
            return new CacheServerCacheEntry(null, 0);
        }

        public void setLastModified(String client, String company, CacheKey key, long lastModified) {
        }
    }
}
