package com.weldezo.is.cacheserver.shared;

import com.weldezo.is.util.diskcache.CacheKey;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The central cache servers: entries of bytes with their last-modified times, by client, company
 * and key.
 */
public interface CacheServerAccess {

    @NotNull
    List<CacheServerConnection> getCacheServerList();

    void put(@NotNull String client, @NotNull String company, @NotNull CacheKey key, @NotNull byte[] data,
             long lastModified);

    /**
     * @return the entry; its data is null when no server holds it
     */
    @NotNull
    CacheServerCacheEntry get(@NotNull String client, @NotNull String company, @NotNull CacheKey key);

    void setLastModified(@NotNull String client, @NotNull String company, @NotNull CacheKey key, long lastModified);
}
