package com.weldezo.is.cache.clustering.impl;

import com.weldezo.is.util.diskcache.CacheKey;

import org.jetbrains.annotations.NotNull;

/**
 * Answer to a {@link CachePacketQuery}: the sender holds the key.
 */
public final class CachePacketHit implements ClusterPacket {
    @NotNull
    public final CacheKey key;

    public CachePacketHit(@NotNull CacheKey key) {
        this.key = key;
    }
}
