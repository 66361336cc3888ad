/*
 * Accumulates the counters of finished remote lookups and reports them as strings. Each lookup
 * adds its status through leave, which counts booleans as 0 or 1 and adds the time since the
 * status was created. Both methods lock this object, so a report never shows half of a lookup.
 */
package com.weldezo.is.cache.clustering.impl;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Totals of the remote lookups of a {@link CacheServiceBean}.
 */
public class CacheServiceClientStatistics {
    private long requests;
    private long queries;
    private long timeouts;
    private long responses;
    private long hits;
    private long fetches;
    private long fetchErrors;
    private long fetchHits;
    private long totalTime;

    /**
     * Adds a finished lookup.
     */
    public synchronized void leave(@NotNull CacheServiceClientRequestStatus status) {
        // For example, two lookups with one query each, one of them timed out, give requests 2,
        // queries 2 and timeouts 1.
        requests++;
        queries += status.getQueries();
        timeouts += status.isTimedOut() ? 1 : 0;
        responses += status.getResponses();
        hits += status.getHits();
        fetches += status.isFetched() ? 1 : 0;
        fetchErrors += status.isFetchError() ? 1 : 0;
        fetchHits += status.isFetchHit() ? 1 : 0;
        // Measured when leave runs, so calling it before the lookup ends undercounts the time, and
        // calling it twice counts the lookup twice.
        totalTime += System.currentTimeMillis() - status.getStartTime();
    }

    @NotNull
    public synchronized Map<String, Object> getStatisticsProps() {
        // A fresh map per call, so callers may change it without touching the counters.
        final Map<String, Object> props = new HashMap<String, Object>();
        props.put("cacheService.requests", String.valueOf(requests));
        props.put("cacheService.queries", String.valueOf(queries));
        props.put("cacheService.timeouts", String.valueOf(timeouts));
        props.put("cacheService.responses", String.valueOf(responses));
        props.put("cacheService.hits", String.valueOf(hits));
        props.put("cacheService.fetches", String.valueOf(fetches));
        props.put("cacheService.fetchErrors", String.valueOf(fetchErrors));
        props.put("cacheService.fetchHits", String.valueOf(fetchHits));
        props.put("cacheService.totalTime", String.valueOf(totalTime));
        return props;
    }
}
