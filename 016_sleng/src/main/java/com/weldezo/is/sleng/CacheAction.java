package com.weldezo.is.sleng;

/**
 * What a caching policy does with a cached response: on a hit REUSE it, UPDATE it with a new
 * render, VALIDATE it against the sources' version or DELETE it; on a miss CREATE it or IGNORE the
 * cache.
 */
public enum CacheAction {
    REUSE,
    UPDATE,
    VALIDATE,
    DELETE,
    CREATE,
    IGNORE
}
