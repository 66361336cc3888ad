/*
 * Holds a client id and a cache key for a query to peers; both fields are public and final, and
 * CachePacketQuerySerializer writes the id before the key.
 */
package com.weldezo.is.cache.clustering.impl;

import com.weldezo.is.util.diskcache.CacheKey;

import org.jetbrains.annotations.NotNull;

/**
 * Asks the peers whether they hold a key.
 */
public final class CachePacketQuery implements ClusterPacket {
    @NotNull
    public final String clientId;
    @NotNull
    public final CacheKey key;

    public CachePacketQuery(@NotNull String clientId, @NotNull CacheKey key) {
        this.clientId = clientId;
        this.key = key;
    }
}
