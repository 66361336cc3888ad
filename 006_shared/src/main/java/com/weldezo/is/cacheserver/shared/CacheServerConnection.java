/*
 * Holds one server's mutable state, shared between request threads and the blacklist handler. Its
 * fields are volatile so each read sees the latest write, and open requests are kept in an atomic
 * counter.
 */
package com.weldezo.is.cacheserver.shared;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * One cache server: its URL, whether it is in use (see {@link CacheServerBlacklistHandler}), the
 * part of the key space it holds (0..1) and the requests open to it.
 */
public class CacheServerConnection {
    @NotNull
    private final String serverUrl;
    /**
     * A new connection starts active with the full range 0..1, so before any check it can take
     * every key.
     */
    private volatile boolean active = true;
    private volatile double shardRangeLow = 0.0;
    private volatile double shardRangeHigh = 1.0;
    /**
     * Raised by connectionOpened and lowered by connectionClosed; CacheServerAccessBean calls this
     * pair around each request.
     */
    private final AtomicInteger numConnections = new AtomicInteger();

    public CacheServerConnection(@NotNull String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @NotNull
    public String getServerUrl() {
        return serverUrl;
    }

    public boolean isActive() {
        return active;
    }

    public void setIsActive(boolean active) {
        this.active = active;
    }

    public double getShardRangeLow() {
        return shardRangeLow;
    }

    public void setShardRangeLow(double shardRangeLow) {
        this.shardRangeLow = shardRangeLow;
    }

    public double getShardRangeHigh() {
        return shardRangeHigh;
    }

    public void setShardRangeHigh(double shardRangeHigh) {
        this.shardRangeHigh = shardRangeHigh;
    }

    public int getNumConnections() {
        return numConnections.get();
    }

    public void connectionOpened() {
        numConnections.incrementAndGet();
    }

    public void connectionClosed() {
        numConnections.decrementAndGet();
    }
}
