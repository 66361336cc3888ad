package com.weldezo.is.cache.clustering.impl;

import com.weldezo.is.util.diskcache.CacheKey;

import org.jetbrains.annotations.NotNull;

/**
 * Answer to a {@link CachePacketQuery}: the sender failed to look the key up.
 */
public final class CachePacketError implements ClusterPacket {
    @NotNull
    public final CacheKey key;

    public CachePacketError(@NotNull CacheKey key) {
        this.key = key;
    }
}
