package com.weldezo.is.cache;

/**
 * Which caches a cache service lookup may use: the local disk cache, the peers, or the local cache
 * first and then the peers.
 */
public enum UseCacheEnum {
    LOCAL,
    REMOTE,
    ALL
}
