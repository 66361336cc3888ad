/*
 * Writes a CachePacketError as its cache key alone and reads it back the same way, delegating each
 * step to the shared cache key serializer. An error packet therefore has the key serializer's
 * fixed length.
 */
package com.weldezo.is.cache.clustering.impl;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import static com.weldezo.is.util.diskcache.CacheKeySerializer.cacheKeySerializer;

/**
 * The key's digest.
 */
public final class CachePacketErrorSerializer implements Serializer<CachePacketError> {
    /**
     * Holds no state, so one shared instance serves all callers; the private constructor keeps it
     * the only one.
     */
    public static final CachePacketErrorSerializer CACHE_ERROR_SERIALIZER = new CachePacketErrorSerializer();

    private CachePacketErrorSerializer() {
    }

    @Override
    public CachePacketError load(DataInput in) throws IOException {
        return new CachePacketError(cacheKeySerializer().load(in));
    }

    @Override
    public void store(CachePacketError value, DataOutput out) throws IOException {
        cacheKeySerializer().store(value.key, out);
    }

    @Override
    public int dataLength() {
        // Equal to the key's length, since the key is all that store writes.
        return cacheKeySerializer().dataLength();
    }
}
