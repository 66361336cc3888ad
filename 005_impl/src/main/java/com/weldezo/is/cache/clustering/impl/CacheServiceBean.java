package com.weldezo.is.cache.clustering.impl;

import com.weldezo.is.cache.CacheClientHttp;
import com.weldezo.is.cache.CacheServerEntry;
import com.weldezo.is.cache.UseCacheEnum;
import com.weldezo.is.cache.clustering.CacheService;
import com.weldezo.is.util.diskcache.Cache;
import com.weldezo.is.util.diskcache.CacheAccess;
import com.weldezo.is.util.diskcache.CacheException;
import com.weldezo.is.util.diskcache.CacheKey;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cache service implementation.
 * <p/>
 * Attempts to return cache entries from the local cache first. If not available
 * locally, it sends a broadcast to find the first peer node that can serve
 * the entry. Once it finds a peer, it issues an HTTP fetch request to the peer
 * for that cache entry.
 */
public class CacheServiceBean
        implements CacheService {
    @NotNull
    private final ClusterNetwork network;
    @NotNull
    private final Cache cache;
    @NotNull
    private final CacheServiceListener listener;
    @NotNull
    private final CacheClientHttp fetchClient;
    @NotNull
    private final CacheServiceClientStatistics clientStatistics;
    // whether or not to insert a remote cache value into the local cache
    private boolean updateLocalCache;
    // query request timeout, governs how long will wait for responses to the broadcast
    private long queryTimeout;
    // once a cluster query result appears, how many additional packets will wait for
    private int maxOverlap;
    private static final Logger LOGGER = Logger.getLogger(CacheServiceBean.class.getName());

    /**
     * Constructs a <code>CacheServiceBean</code> on the given cluster network,
     * cache, and configuration parameters.
     *
     * @param network           cluster network this node is a part of
     * @param cache             cache for local hits
     * @param listener          listener for the cluster network that we should
     *                          register packet waiters with
     * @param clientStatistics  cache service client statistics to be recorded to
     * @param updateLocalCache  whether or not to insert remote cache hits into
     *                          the local cache
     * @param queryTimeout      query timeout, in milliseconds
     * @param maxOverlap        number of additional response packets to wait for
     * @param fetchPath         base fetch request path
     * @param fetchConnectTimeout  fetch request connect timeout
     * @param fetchTimeout      fetch request data timeout
     */
    public CacheServiceBean(@NotNull ClusterNetwork network,
                            @NotNull Cache cache,
                            @NotNull CacheServiceListener listener,
                            @NotNull CacheServiceClientStatistics clientStatistics,
                            boolean updateLocalCache,
                            long queryTimeout,
                            int maxOverlap,
                            @NotNull String fetchPath,
                            int fetchConnectTimeout,
                            int fetchTimeout) {
        this.network = network;
        this.cache = cache;
        this.listener = listener;
        this.fetchClient =
                new CacheClientHttp(fetchPath, fetchConnectTimeout, fetchTimeout);
        this.clientStatistics = clientStatistics;
        this.updateLocalCache = updateLocalCache;
        this.queryTimeout = queryTimeout;
        this.maxOverlap = maxOverlap;
    }

    /**
     * Destroys this cache service client.
     */
    public void destroy() {
        fetchClient.destroy();
    }

    /**
     * Whether or not to insert remote cache hits into the local cache, so that
     * they become local cache hits.
     *
     * @return true if updating, false otherwise
     */
    @Override
    public boolean getUpdateLocalCache() {
        return updateLocalCache;
    }

    /**
     * Sets whether or not to insert remote cache hits into the local cache, so
     * that they become local cache hits.
     *
     * @param cacheValue whether to update the local cache
     */
    @Override
    public void setUpdateLocalCache(boolean cacheValue) {
        updateLocalCache = cacheValue;
    }

    @Override
    public String getUpdateLocalCacheAsString() {
        return Boolean.toString(updateLocalCache);
    }

    @Override
    public void setUpdateLocalCacheAsString(String cacheValue) {
        updateLocalCache = Boolean.parseBoolean(cacheValue);
    }

    /**
     * Returns the query timeout, in milliseconds. This determines the maximum
     * amount of time the system will wait for query responses after sending out
     * a broadcast request.
     *
     * @return query timeout, in milliseconds
     */
    public long getQueryTimeout() {
        return queryTimeout;
    }

    /**
     * Sets the query timeout, in milliseconds.
     *
     * @param queryTimeout query timeout, in milliseconds
     */
    public void setQueryTimeout(long queryTimeout) {
        this.queryTimeout = queryTimeout;
    }

    /**
     * Returns the number of additional response packets the query waiter is
     * configured with.
     *
     * @return the maximum overlap of additional packets we'll queue up
     */
    public int getMaxOverlap() {
        return maxOverlap;
    }

    /**
     * See {@link #getMaxOverlap()} for details on this value.
     *
     * @param maxOverlap the maximum overlap of additional packets to queue up
     */
    public void setMaxOverlap(int maxOverlap) {
        this.maxOverlap = maxOverlap;
    }

    @NotNull
    public String getFetchPath() {
        return fetchClient.getServletPath();
    }

    public void setFetchPath(@NotNull String path) {
        fetchClient.setServletPath(path);
    }

    public int getFetchConnectTimeout() {
        return fetchClient.getConnectionTimeout();
    }

    public void setFetchConnectTimeout(int connectTimeout) {
        fetchClient.setConnectionTimeout(connectTimeout);
    }

    public int getFetchTimeout() {
        return fetchClient.getDataTimeout();
    }

    public void setFetchTimeout(int timeout) {
        fetchClient.setDataTimeout(timeout);
    }

    @Override
    @NotNull
    public CacheServerEntry getRemote(@NotNull String clientId, @NotNull CacheKey key) {
        SocketAddress peer;
        CacheServerEntry payload;

        // With no peers there is nobody to broadcast to, so this is an immediate miss. It also
        // avoids a zero-count latch, which would return from await at once.
        if (network.getNumPeers() == 0) {
            return new CacheServerEntry();
        }

        // The status object collects this request's query and fetch statistics. The finally block
        // always hands it to clientStatistics, whether the lookup was a miss, a hit or threw.
        CacheServiceClientRequestStatus status =
                new CacheServiceClientRequestStatus();
        try {
            peer = find(status, clientId, key);
            // No peer claimed the key within the timeout, or the broadcast was not sent. Either
            // way this is reported as an empty, non-hit entry.
            if (peer == null) {
                return new CacheServerEntry();
            }
            payload = fetch(status, peer, clientId, key);
            payload.setPeerServer(peer.toString());
            return payload;
        } finally {
            clientStatistics.leave(status);
        }
    }

    @Override
    @NotNull
    public CacheServerEntry get(@NotNull String clientId,
                                @NotNull CacheKey key,
                                @NotNull UseCacheEnum useCache)
            throws CacheException {
        // REMOTE skips the local cache entirely: no lookup is taken and nothing is written
        // locally.
        if (useCache == UseCacheEnum.REMOTE) {
            return getRemote(clientId, key);
        }
        // The lookup must be disposed on every path, including when getRemote or setPayload
        // throws, hence the try/finally.
        CacheAccess access = cache.lookup(key);
        try {
            // This is the default result. With LOCAL, a local miss returns this empty entry
            // without asking peers.
            CacheServerEntry result = new CacheServerEntry();
            if (access.isCacheHit()) {
                result = CacheServerEntry.cacheServerEntry(access.getPayload(),
                                          access.getLastModified());
            } else if (useCache == UseCacheEnum.ALL) {
                result = getRemote(clientId, key);
                // The remote hit is copied in while the lookup is still held and before dispose,
                // so the write goes through this access.
                if (result.isCacheHit() && updateLocalCache) {
                    access.setPayload(result.getPayload());
                    access.setLastModified(result.getLastModified());
                }
            }
            return result;
        } finally {
            access.dispose();
        }
    }

    @Override
    @NotNull
    public PutResult putLocal(@NotNull String clientId,
                              @NotNull CacheKey key,
                              @NotNull Object payload,
                              long lastModified)
            throws CacheException {
        CacheAccess access = cache.lookup(key);
        try {
            // Record whether the key existed before the payload is overwritten. After setPayload
            // the entry would always look present.
            boolean isCacheHit = access.isCacheHit();
            access.setPayload(payload);
            access.setLastModified(lastModified);
            return buildPutResult(isCacheHit);
        } finally {
            access.dispose();
        }
    }

    @Override
    public void deleteLocal(@NotNull String clientId,
                            @NotNull CacheKey key)
            throws CacheException {
        CacheAccess access = cache.lookup(key);
        try {
            access.clear();
        } finally {
            access.dispose();
        }
    }

    /**
     * Sends out a broadcast query and waits for response packets from peers.
     *
     * @param status   request status to populate with statistics
     * @param clientId requesting thread's client id
     * @param key      key we're searching peers for
     * @return first peer who notified they have the key, or null if absent
     */
    @Nullable
    private SocketAddress find(@NotNull CacheServiceClientRequestStatus status,
                               @NotNull String clientId,
                               @NotNull CacheKey key) {
        // The latch starts at the current peer count. await returns early only once it has been
        // counted down to zero, otherwise it waits the full queryTimeout.
        CountDownLatch latch = new CountDownLatch(network.getNumPeers());
        CacheServicePacketWaiter waiter =
                new CacheServicePacketWaiter(status, latch, maxOverlap);
        // The same status object is reused for each query, so the flag is reset before each one.
        status.setTimedOut(false);
        // The waiter is registered before the broadcast, so a reply that arrives before await
        // starts is still captured.
        listener.addWaiter(key, waiter);
        try {
            status.notifyQueryBroadcast();
            boolean packetSent =
                    network.broadcastPacket(ClusterPacketType.CACHE_QUERY,
                                            new CachePacketQuery(clientId,
                                                                 key));

            // If the broadcast was not sent there is nothing to wait for. The finally block still
            // removes the waiter.
            if (!packetSent) {
                return null;
            }

            boolean succeeded =
                    latch.await(queryTimeout, TimeUnit.MILLISECONDS);
            // Timed out means the latch did not reach zero within queryTimeout milliseconds. A
            // peer may still have been recorded.
            status.setTimedOut(!succeeded);
        } catch (InterruptedException e) {
            LOGGER.log(Level.WARNING,
                       "Interrupted while waiting for peer responses", e);
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // The waiter is removed on every path so later responses for this key are not
            // delivered to it.
            listener.removeWaiter(key);
        }
        // May be null when no peer answered.
        return waiter.getPeer();
    }

    /**
     * Contacts the given peer to fetch a cache entry for the given client id
     * and cache entry key.
     *
     * @param status   request status to populate with statistics
     * @param address  peer socket address to fetch the cache entry from
     * @param clientId requesting thread's client id
     * @param key      key for the cache entry we're fetching
     * @return the entry returned by the peer fetch
     */
    @NotNull
    private CacheServerEntry fetch(
            @NotNull CacheServiceClientRequestStatus status,
            @NotNull SocketAddress address,
            @NotNull String clientId,
            @NotNull CacheKey key) {
        status.notifyFetch();
        // The cast requires the peer address to be an InetSocketAddress; any other SocketAddress
        // throws ClassCastException.
        InetSocketAddress inetAddress = (InetSocketAddress) address;
        CacheServerEntry entry =
                fetchClient.get(inetAddress.getAddress().getHostAddress(),
                                inetAddress.getPort(),
                                clientId, key, UseCacheEnum.LOCAL);
        // A failed fetch is counted as an error but is still returned to the caller as the entry.
        if (entry.isFailed()) {
            status.notifyFetchError();
        } else {
            status.notifyFetchResponse(entry);
        }
        return entry;
    }

    /**
     * If a hit existed before the put, the entry was replaced (UPDATED); otherwise it was newly
     * CREATED.
     */
    private static PutResult buildPutResult(boolean cacheHit) {
        if (cacheHit) {
            return PutResult.UPDATED;
        }
        return PutResult.CREATED;
    }
}
