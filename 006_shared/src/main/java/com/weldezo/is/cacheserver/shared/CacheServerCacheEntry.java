package com.weldezo.is.cacheserver.shared;

import org.jetbrains.annotations.Nullable;

/**
 * An entry read from a cache server; null data is a miss.
 */
public class CacheServerCacheEntry {
    @Nullable
    private final byte[] data;
    private final long lastModified;

    public CacheServerCacheEntry(@Nullable byte[] data, long lastModified) {
        this.data = data;
        this.lastModified = lastModified;
    }

    @Nullable
    public byte[] getData() {
        return data;
    }

    public long getLastModified() {
        return lastModified;
    }
}
