package com.weldezo.is.ps.provider.util;

import com.weldezo.is.sleng.CacheAction;
import com.weldezo.is.sleng.CacheEnum;

import org.jetbrains.annotations.NotNull;

/**
 * Expiration by time to live: an entry is reused until it is older than the time to live in
 * milliseconds, then rendered anew; a negative time to live never expires, zero always does.
 */
public class ExpirationPolicy implements CachingPolicy {
    @NotNull
    private final CacheEnum cacheSetting;
    private final long timeToLive;
    private final long validationTime = System.currentTimeMillis();

    public ExpirationPolicy(@NotNull CacheEnum cacheSetting, long timeToLive) {
        this.cacheSetting = cacheSetting;
        this.timeToLive = timeToLive;
    }

    public boolean cacheEnabled() {
        return cacheSetting == CacheEnum.ON;
    }

    @NotNull
    public CacheAction getCacheHitAction(long timeStamp) {
        return timeToLive < 0 || validationTime - timeStamp < timeToLive ? CacheAction.REUSE : CacheAction.UPDATE;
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
