package com.weldezo.is.ps.provider.util;

import com.weldezo.is.sleng.CacheAction;
import com.weldezo.is.sleng.CacheEnum;

import org.jetbrains.annotations.NotNull;

/**
 * Decides what the server cache does with a response.
 */
public interface CachingPolicy {

    boolean cacheEnabled();

    /**
     * The action for a cached entry last modified (or validated) at timeStamp: REUSE, UPDATE,
     * VALIDATE or DELETE.
     */
    @NotNull
    CacheAction getCacheHitAction(long timeStamp);

    /**
     * CREATE or IGNORE.
     */
    @NotNull
    CacheAction getCacheMissAction();

    /**
     * The cache setting the image server renders with.
     */
    @NotNull
    CacheEnum getCacheSetting();

    /**
     * The time stamp a created, updated or validated entry takes.
     */
    long getValidationTime();
}
