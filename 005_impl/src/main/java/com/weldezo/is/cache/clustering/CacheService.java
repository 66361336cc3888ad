package com.weldezo.is.cache.clustering;

import com.weldezo.is.cache.CacheServerEntry;
import com.weldezo.is.cache.UseCacheEnum;
import com.weldezo.is.util.diskcache.CacheException;
import com.weldezo.is.util.diskcache.CacheKey;

import org.jetbrains.annotations.NotNull;

/**
 * Cache of one node of a cluster: its local cache, and the caches of its peers.
 */
public interface CacheService {

    enum PutResult {
        CREATED,
        UPDATED
    }

    boolean getUpdateLocalCache();

    void setUpdateLocalCache(boolean cacheValue);

    String getUpdateLocalCacheAsString();

    void setUpdateLocalCacheAsString(String cacheValue);

    /**
     * Looks the key up on the peers only.
     */
    @NotNull
    CacheServerEntry getRemote(@NotNull String clientId, @NotNull CacheKey key);

    @NotNull
    CacheServerEntry get(@NotNull String clientId, @NotNull CacheKey key, @NotNull UseCacheEnum useCache)
            throws CacheException;

    @NotNull
    PutResult putLocal(@NotNull String clientId, @NotNull CacheKey key, @NotNull Object payload, long lastModified)
            throws CacheException;

    void deleteLocal(@NotNull String clientId, @NotNull CacheKey key) throws CacheException;
}
