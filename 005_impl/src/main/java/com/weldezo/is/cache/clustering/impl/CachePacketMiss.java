package com.weldezo.is.cache.clustering.impl;

import com.weldezo.is.util.diskcache.CacheKey;

import org.jetbrains.annotations.NotNull;

/**
 * Answer to a {@link CachePacketQuery}: the sender does not hold the key.
 */
public final class CachePacketMiss implements ClusterPacket {
    @NotNull
    public final CacheKey key;

    public CachePacketMiss(@NotNull CacheKey key) {
        this.key = key;
    }
}
