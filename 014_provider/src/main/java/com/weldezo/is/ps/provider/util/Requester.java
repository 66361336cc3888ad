package com.weldezo.is.ps.provider.util;

import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.util.diskcache.CacheKey;

import org.jetbrains.annotations.NotNull;

/**
 * Produces the bytes of a cacheable response, with the key they are cached under and the version
 * of their sources.
 */
public interface Requester {

    @NotNull
    CacheKey getCacheKey();

    @NotNull
    byte[] getPixels(CacheEnum cacheSetting) throws ImageAccessException, IZoomException;

    @NotNull
    byte[] getVersionKey(CacheEnum cacheSetting) throws ImageAccessException;

    @NotNull
    ResponseData createResponseData(@NotNull byte[] data);
}
