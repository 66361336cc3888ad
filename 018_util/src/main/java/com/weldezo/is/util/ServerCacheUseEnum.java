package com.weldezo.is.util;

/**
 * How the server's caches gave a response: the local disk cache, a peer of the cluster (REMOTE*),
 * the cache server (CACHE_SERVER*), another server's proxied answer (REMOTE), or none.
 */
public enum ServerCacheUseEnum {
    UNDEFINED,
    IGNORED,
    CREATED,
    REUSED,
    VALIDATED,
    UPDATED,
    DELETED,
    REMOTE,
    REMOTE_CACHE,
    REMOTE_CREATED,
    REMOTE_UPDATED,
    CACHE_SERVER_CREATED,
    CACHE_SERVER_VALIDATED,
    CACHE_SERVER_UPDATED
}
