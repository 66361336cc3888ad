package com.weldezo.is.cache;

import org.jetbrains.annotations.Nullable;

/**
 * Result of a cache service lookup: a hit with its payload and last-modified time, a miss, or a
 * failed fetch from a peer.
 */
public class CacheServerEntry {
    @Nullable
    private final Object payload;
    private final long lastModified;
    private final boolean cacheHit;
    private final boolean failed;
    @Nullable
    private String peerServer;

    /**
     * A miss.
     */
    public CacheServerEntry() {
        this(null, 0, false, false);
    }

    private CacheServerEntry(@Nullable Object payload, long lastModified, boolean cacheHit, boolean failed) {
        this.payload = payload;
        this.lastModified = lastModified;
        this.cacheHit = cacheHit;
        this.failed = failed;
    }

    public static CacheServerEntry cacheServerEntry(Object payload, long lastModified) {
        return new CacheServerEntry(payload, lastModified, true, false);
    }

    public static CacheServerEntry failedCacheServerEntry() {
        return new CacheServerEntry(null, 0, false, true);
    }

    public boolean isCacheHit() {
        return cacheHit;
    }

    public boolean isFailed() {
        return failed;
    }

    @Nullable
    public Object getPayload() {
        return payload;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * @return the peer the entry was fetched from, or null for a local entry
     */
    @Nullable
    public String getPeerServer() {
        return peerServer;
    }

    public void setPeerServer(@Nullable String peerServer) {
        this.peerServer = peerServer;
    }
}
