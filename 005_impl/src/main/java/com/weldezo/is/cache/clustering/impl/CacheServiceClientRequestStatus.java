/*
 * Records the progress of one remote lookup while it runs: when it began, how many queries went
 * out, how many peers answered and how many of them hit, whether it timed out, and whether a fetch
 * was made, failed or hit. Writers may be on different threads, so the fields are volatile and
 * response counting is synchronized. CacheServiceClientStatistics.leave reads the getters once the
 * lookup is done.
 */
package com.weldezo.is.cache.clustering.impl;

import com.weldezo.is.cache.CacheServerEntry;

import org.jetbrains.annotations.NotNull;

/**
 * What happened to one remote lookup, for {@link CacheServiceClientStatistics}.
 */
public class CacheServiceClientRequestStatus {
    /**
     * Taken at construction, so create the status when the lookup begins; the elapsed time added
     * to the statistics is measured from here.
     */
    private final long startTime = System.currentTimeMillis();
    private volatile boolean timedOut;
    private volatile int queries;
    private volatile int responses;
    private volatile int hits;
    private volatile boolean fetched;
    private volatile boolean fetchError;
    private volatile boolean fetchHit;

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    public void notifyQueryBroadcast() {
        queries++;
    }

    synchronized void notifyQueryResponse(boolean hit) {
        // Each call counts one response, and a hit also raises hits, so hits never exceeds
        // responses.
        responses++;
        if (hit) {
            hits++;
        }
    }

    public void notifyFetch() {
        fetched = true;
    }

    public void notifyFetchError() {
        fetchError = true;
    }

    public void notifyFetchResponse(@NotNull CacheServerEntry entry) {
        // Overwritten on each call, so the last fetch response decides the flag.
        fetchHit = entry.isCacheHit();
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public int getQueries() {
        return queries;
    }

    public int getResponses() {
        return responses;
    }

    public int getHits() {
        return hits;
    }

    public boolean isFetched() {
        return fetched;
    }

    public boolean isFetchError() {
        return fetchError;
    }

    public boolean isFetchHit() {
        return fetchHit;
    }
}
