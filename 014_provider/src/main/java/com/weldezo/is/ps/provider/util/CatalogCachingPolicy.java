package com.weldezo.is.ps.provider.util;

import com.weldezo.is.sleng.CacheAction;
import com.weldezo.is.sleng.CacheEnum;

import org.jetbrains.annotations.NotNull;

/**
 * Catalog-based validation: an entry no older than the newest catalog time stamp of the request is
 * reused, an older one is validated against the version of its sources.
 */
public class CatalogCachingPolicy implements CachingPolicy {
    @NotNull
    private final CacheEnum cacheSetting;
    private final long catalogTimeStamp;
    private final long validationTime = System.currentTimeMillis();

    public CatalogCachingPolicy(@NotNull CacheEnum cacheSetting, long catalogTimeStamp) {
        this.cacheSetting = cacheSetting;
        this.catalogTimeStamp = catalogTimeStamp;
    }

    public boolean cacheEnabled() {
        return cacheSetting == CacheEnum.ON;
    }

    @NotNull
    public CacheAction getCacheHitAction(long timeStamp) {
        return timeStamp >= catalogTimeStamp ? CacheAction.REUSE : CacheAction.VALIDATE;
    }

    @NotNull
    public CacheAction getCacheMissAction() {
        return CacheAction.CREATE;
    }

    @NotNull
    public CacheEnum getCacheSetting() {
        return cacheSetting;
    }

    public long getValidationTime() {
        return validationTime;
    }
}
